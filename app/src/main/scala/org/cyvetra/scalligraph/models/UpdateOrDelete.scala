/*
 * Reads and writes partial-update values in JSON. JSON null reads as Delete, and any other value
 * is read with A's Reads as Update; writing reverses this, and the tapir schemas reuse A's schema.
 * ReplaceSeq is read and written as a plain JSON array.
 */
package org.cyvetra.scalligraph.models

import play.api.libs.json._
import sttp.tapir.Schema

/** A new value of a field, or its removal (JSON null). */
sealed trait UpdateOrDelete[+A]

object UpdateOrDelete {
  final case class Update[A](value: A) extends UpdateOrDelete[A]
  case object Delete                   extends UpdateOrDelete[Nothing]

  implicit def reads[A: Reads]: Reads[UpdateOrDelete[A]] =
    Reads {
      // Only a top-level null means Delete; a value that A can't read gives its JsError.
      case JsNull => JsSuccess(Delete)
      case json   => json.validate[A].map(Update(_))
    }

  implicit def writes[A: Writes]: Writes[UpdateOrDelete[A]] =
    Writes {
      case Update(value) => Json.toJson(value)
      case Delete        => JsNull
    }

  implicit def schema[A](implicit schema: Schema[A]): Schema[UpdateOrDelete[A]] = schema.as[UpdateOrDelete[A]]
}

/** A list that replaces the whole list of a field. */
final case class ReplaceSeq[A](values: Seq[A])

object ReplaceSeq {
  implicit def format[A: Format]: Format[ReplaceSeq[A]] = Format(Reads.seq[A].map(ReplaceSeq(_)), Writes(r => Json.toJson(r.values)))
  implicit def schema[A](implicit schema: Schema[A]): Schema[ReplaceSeq[A]] = Schema.schemaForIterable[A, Seq](schema).as[ReplaceSeq[A]]
}
