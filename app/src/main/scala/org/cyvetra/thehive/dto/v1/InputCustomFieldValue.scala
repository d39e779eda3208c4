/*
 * Reads custom field values from two JSON shapes into one list and writes that list back as an
 * array. A per-entry reader handles the array shape, the object shape is folded key by key, and
 * the format joins the reader and the writer.
 */
package org.cyvetra.thehive.dto.v1

import org.cyvetra.thehive.dto.String64
import play.api.libs.json._
import sttp.tapir.Schema
import sttp.tapir.Schema.annotations.{description, encodedExample}
import sttp.tapir.json.play._

case class InputCustomFieldValue(
    @description("Name of the custom field. Use `GET /api/v1/customField` to list available custom fields.")
    @encodedExample("threat-type")
    name: String64,
    @description("Value of the custom field; its JSON type must match the type of the custom field. `null` clears the value.")
    @encodedExample("Malware")
    value: JsValue,
    @description("Display order of the value.")
    @encodedExample(0)
    order: Option[Int] = None
)

/**
 * Custom field values come as an object (`{"threat-type": "Malware", "detection-source": ["EDR",
 * "SIEM"]}`: an array value gives one value per element, without order) or as an array of
 * `{"name", "value", "order"}` objects. They are written as the array.
 */
object InputCustomFieldValue {
  private val valueReads: Reads[InputCustomFieldValue] = Reads { json =>
    for {
      name  <- (json \ "name").validate[String64]
      // An absent value key reads as JsNull, the same as an explicit null.
      value <- (json \ "value").validateOpt[JsValue]
      order <- (json \ "order").validateOpt[Int]
    } yield InputCustomFieldValue(name, value.getOrElse(JsNull), order)
  }

  val reads: Reads[Seq[InputCustomFieldValue]] = Reads {
    case JsObject(fields) =>
      // Keys are folded in object order; once a key fails, later keys are skipped and that first
      // error is returned.
      fields.toSeq.foldLeft[JsResult[Seq[InputCustomFieldValue]]](JsSuccess(Vector.empty)) {
        case (result, (name, value)) =>
          for {
            values    <- result
            // Errors point at the key itself rather than at the object root.
            fieldName <- JsString(name).validate[String64].repath(JsPath \ name)
          } yield value match {
            // For example, {"a": ["x", "y"], "b": 1} gives a=x, a=y, b=1; expanded elements have
            // no order, and an empty array adds nothing.
            case JsArray(elements) => values ++ elements.map(InputCustomFieldValue(fieldName, _))
            case _                 => values :+ InputCustomFieldValue(fieldName, value)
          }
      }
    // Any other JSON must be an array of entry objects.
    case json => Reads.seq(valueReads).reads(json)
  }

  val writes: Writes[Seq[InputCustomFieldValue]] = Writes { values =>
    // Repeated names stay separate entries; order is left out when None.
    JsArray(values.map(v => Json.obj("name" -> v.name.value, "value" -> v.value) ++ v.order.fold(Json.obj())(o => Json.obj("order" -> o))))
  }

  implicit val format: Format[Seq[InputCustomFieldValue]] = Format(reads, writes)

  implicit val schemaList: Schema[Seq[InputCustomFieldValue]] =
    Schema.derived[InputCustomFieldValue].asIterable[Seq].description("Custom field values, as an array or as an object of name and value pairs.")
}
