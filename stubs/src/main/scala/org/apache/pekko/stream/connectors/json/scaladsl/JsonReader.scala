// Stands in for pekko-connectors-json-streaming (JsonReader), which no registry serves: the JSON
// values at a path of the document, read once the whole document has arrived.
package org.apache.pekko.stream.connectors.json.scaladsl

import org.apache.pekko.NotUsed
import org.apache.pekko.stream.scaladsl.{Flow, Source}
import org.apache.pekko.util.ByteString
import play.api.libs.json.{JsArray, JsLookupResult, JsValue, Json}

object JsonReader {

  /** The values at path: `$` (the document), `$.a.b` (a field), `$.a[*]` (the elements of an array) */
  def select(path: String): Flow[ByteString, ByteString, NotUsed] =
    Flow[ByteString].fold(ByteString.empty)(_ ++ _).flatMapConcat { document =>
      val json = Json.parse(document.toArray)
      val selected = path.stripPrefix("$").split('.').filter(_.nonEmpty).foldLeft(Seq(json)) {
        case (values, step) if step.endsWith("[*]") =>
          values.flatMap(v => (v \ step.dropRight(3)).asOpt[JsArray].fold(Seq.empty[JsValue])(_.value.toSeq))
        case (values, step) => values.flatMap(v => (v \ step: JsLookupResult).toOption)
      }
      Source(selected.map(v => ByteString(Json.stringify(v))).toList)
    }
}
