/*
 * Holds the list of context items documented for the function execution environment. It pairs a
 * derived Tapir schema with a hand-written Play JSON format. Reading validates each element with
 * OutputContextDocumentationItem.format and reports errors under the items path. Writing emits the
 * key through the same encoder that reading uses, so the two directions agree on the field name.
 */
package org.cyvetra.thehive.dto.v1

import  sttp.tapir.Schema
import  java.io.StringWriter
import  play.api.libs.json._
import  sttp.tapir.Schema.annotations.description
import  com.gu.ai.x.play.json.JsLookupResultExtensions
import  java.io.PrintWriter

case class OutputContextDocumentation(
  @description("Context items (fields and methods) available in the function execution environment.") items : scala.collection.immutable.Seq[OutputContextDocumentationItem]
)

  object OutputContextDocumentation {
  /**
   * Derived from the case class, so the description annotation on items shows up in the generated
   * schema.
   */
  implicit val schema : _root_.sttp.tapir.Schema[OutputContextDocumentation] = _root_.sttp.tapir.Schema.derived[OutputContextDocumentation]

  implicit val format : _root_.play.api.libs.json.OFormat[OutputContextDocumentation] = new _root_.play.api.libs.json.OFormat[OutputContextDocumentation] {
    override def reads(json : _root_.play.api.libs.json.JsValue) : _root_.play.api.libs.json.JsResult[OutputContextDocumentation] = {
      val bpath = json \ com.gu.ai.x.play.json.Encoders.encoder.encode("items")
      val path = _root_.play.api.libs.json.JsPath() \ "items"
      // Plain-key lookup whose result is used only when validation fails, to put its error first.
      val resolved = path.asSingleJsResult(json)
      val result = (bpath match {
        // Both branches validate the same way; repath then prefixes each element error with the
        // items path so messages name the field.
        case _root_.play.api.libs.json.JsDefined(_) => bpath.validateAuto[scala.collection.immutable.Seq[OutputContextDocumentationItem]](com.gu.ai.x.play.json.OptionValidationDispatcher.dispatchNonOption[scala.collection.immutable.Seq[OutputContextDocumentationItem]](_root_.play.api.libs.json.Reads.traversableReads[scala.collection.immutable.Seq,OutputContextDocumentationItem](implicitly, OutputContextDocumentationItem.format)))
        case _ => bpath.validateAuto[scala.collection.immutable.Seq[OutputContextDocumentationItem]](com.gu.ai.x.play.json.OptionValidationDispatcher.dispatchNonOption[scala.collection.immutable.Seq[OutputContextDocumentationItem]](_root_.play.api.libs.json.Reads.traversableReads[scala.collection.immutable.Seq,OutputContextDocumentationItem](implicitly, OutputContextDocumentationItem.format)))
      }).repath(path)
      // a failed validation reports the path lookup error, if any, before its own
      val fresh = if(result.isInstanceOf[JsSuccess[_]]) result else resolved.flatMap(_ => result)
      // Only one JsResult is inspected, so this yields either no errors or that result's error
      // list.
      val errors = scala.List(fresh).collect {
        case e : JsError => e.errors
      }.flatten
      if(errors.isEmpty)
        try {
          JsSuccess(OutputContextDocumentation.apply(fresh.get))
        }
        catch {
          // An IllegalArgumentException from building the value becomes a JsError carrying its
          // stack trace text, so reads returns a result instead of throwing.
          case iae : IllegalArgumentException =>
            val sw = new StringWriter()
            val pw = new PrintWriter(sw)
            iae.printStackTrace(pw)
            JsError(_root_.play.api.libs.json.JsonValidationError.apply(sw.toString,iae))
        }
      else
        JsError.apply(errors)
    }
    override def writes(obj : OutputContextDocumentation) : _root_.play.api.libs.json.JsObject = _root_.play.api.libs.json.JsObject(
      List("items" -> _root_.play.api.libs.json.Json.toJson(obj.items)(implicitly[_root_.play.api.libs.json.Writes[scala.collection.immutable.Seq[OutputContextDocumentationItem]]]))
        .filterNot(_._2 == JsNull)
        .map { case (name, value) => (com.gu.ai.x.play.json.Encoders.encoder.encode(name), value) }
    )
  }
}
