package org.cyvetra.misp.dto

import play.api.libs.functional.syntax._
import play.api.libs.json._

import java.text.SimpleDateFormat
import java.util.Date
import scala.util.Try

case class Tag(name: String)

object Tag {
  implicit val reads: Reads[Tag] = (JsPath \ "name").read[String].map(Tag(_))
}

/** An attribute of a MISP event: `type` is the MISP attribute type (ip-dst, domain, md5…), `toIds` its IDS flag */
case class Attribute(`type`: String, category: String, value: String, comment: Option[String], toIds: Boolean, tags: Seq[Tag])

object Attribute {
  implicit val reads: Reads[Attribute] =
    ((JsPath \ "type").read[String] and
      (JsPath \ "category").readWithDefault[String]("Other") and
      (JsPath \ "value").read[String] and
      (JsPath \ "comment").readNullable[String].map(_.filter(_.nonEmpty)) and
      (JsPath \ "to_ids").readWithDefault[Boolean](false) and
      (JsPath \ "Tag").readWithDefault[Seq[Tag]](Nil))(Attribute.apply _)
}

/**
 * A MISP event as the MISP API exports it. MISP writes numbers as strings ("threat_level_id": "1");
 * both forms are read. `threatLevel`: 1 high, 2 medium, 3 low, 4 undefined.
 */
case class Event(id: String, info: String, date: Date, threatLevel: Int, analysis: Int, tags: Seq[Tag], attributes: Seq[Attribute])

object Event {
  private val intReads: Reads[Int] = Reads {
    case JsNumber(n) => JsSuccess(n.toInt)
    case JsString(s) => s.toIntOption.fold[JsResult[Int]](JsError(s"not a number: $s"))(JsSuccess(_))
    case other       => JsError(s"not a number: $other")
  }
  private val idReads: Reads[String] = Reads.StringReads.orElse(Reads.JsNumberReads.map(_.value.toString))
  private val dateReads: Reads[Date] = Reads.StringReads.flatMap { s =>
    Reads(_ => Try(new SimpleDateFormat("yyyy-MM-dd").parse(s)).fold(_ => JsError(s"not a date: $s"), JsSuccess(_)))
  }

  implicit val reads: Reads[Event] =
    ((JsPath \ "id").read(idReads) and
      (JsPath \ "info").read[String] and
      (JsPath \ "date").read(dateReads) and
      (JsPath \ "threat_level_id").readWithDefault(4)(intReads) and
      (JsPath \ "analysis").readWithDefault(0)(intReads) and
      (JsPath \ "Tag").readWithDefault[Seq[Tag]](Nil) and
      (JsPath \ "Attribute").readWithDefault[Seq[Attribute]](Nil))(Event.apply _)
}
