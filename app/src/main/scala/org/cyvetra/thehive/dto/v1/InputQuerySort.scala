/*
 * Models a query's sort order as an ordered list of field and direction pairs, with a JSON format
 * and a Tapir schema. Input pairs are read from several shapes, but output always uses the
 * single-key object form such as {"name": "desc"}. The InputQuerySort format and schema depend on
 * the FieldDirection implicits declared before them.
 */
package org.cyvetra.thehive.dto.v1

case class InputQuerySort(_fields: Seq[InputQuerySort.FieldDirection])

object InputQuerySort {
  import enumeratum._
  import play.api.libs.json._
  import sttp.tapir.codec.enumeratum.TapirCodecEnumeratum
  import sttp.tapir.{Schema, SchemaType}

  sealed trait Direction extends EnumEntry with EnumEntry.Lowercase
  /**
   * Entries serialize in lowercase ("asc", "desc"), and the object reader below uses this enum's
   * jsonFormat.
   */
  case object Direction extends Enum[Direction] with TapirCodecEnumeratum with PlayInsensitiveJsonEnum[Direction] {
    case object Asc  extends Direction
    case object Desc extends Direction

    override def values: IndexedSeq[Direction] = findValues
  }

  case class FieldDirection(field: String, direction: Direction)
  object FieldDirection {
    val writes: OWrites[FieldDirection] = OWrites[FieldDirection] { fd =>
      Json.obj(fd.field -> fd.direction)
    }
    // Accepts "+field" / "-field" / "field", {"field": "asc|desc"} or {"field": ..., "direction": ...}
    val reads: Reads[FieldDirection] = {
      val fromString = Reads
        .StringReads
        .flatMapResult[FieldDirection] { str =>
          // Only the first character is stripped, so "-name" gives name Desc and "--name" gives
          // "-name" Desc.
          if (str.startsWith("-"))
            JsSuccess(FieldDirection(str.drop(1), Direction.Desc))
          else if (str.startsWith("+"))
            JsSuccess(FieldDirection(str.drop(1), Direction.Asc))
          else
            JsSuccess(FieldDirection(str, Direction.Asc))
        }
      val fromObject = Reads
        .JsObjectReads
        .flatMapResult[FieldDirection] { obj =>
          // Exactly one key means field to direction; {"field": "x", "direction": "desc"} has two
          // keys, so it fails here and reaches fromCaseClass.
          if (obj.fields.lengthIs == 1) {
            val (field, value) = obj.fields.head
            Direction.jsonFormat.reads(value).map(dir => FieldDirection(field, dir))
          } else JsError("Invalid object for field direction, expected an object with only one field")
        }
      val fromCaseClass = Json.reads[FieldDirection]
      // fromObject goes first so single-key objects take that reading; strings fail it and fall to
      // fromString.
      fromObject.orElse(fromString).orElse(fromCaseClass)
    }
    implicit val format: OFormat[FieldDirection] = OFormat(reads, writes)

    // Documents every accepted input form as alternatives
    implicit val schema: Schema[FieldDirection] = {
      val fromString    = Schema.string[String].encodedExample("+_createdAt")
      val fromObject    = Schema.schemaForMap[Direction].as[FieldDirection]
      val fromCaseClass = Schema.derived[FieldDirection]
      Schema(
        SchemaType.SCoproduct[FieldDirection](List(fromString, fromObject, fromCaseClass), None)(fd =>
          Some(SchemaType.SchemaWithValue(fromObject, fd))
        )
      ).encodedExample("+_createdAt")
    }
  }

  /**
   * Uses FieldDirection.format, so _fields is a JSON array that may mix the accepted shapes.
   */
  implicit val format: OFormat[InputQuerySort] = Json.format[InputQuerySort]
  implicit val schema: Schema[InputQuerySort]  = Schema.derived
}
