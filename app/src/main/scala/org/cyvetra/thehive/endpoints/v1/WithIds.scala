/*
 * Pairs a value with a list of target entity identifiers and keeps both in one flat JSON object.
 * The schema, reader and writer all treat "ids" as an extra field beside the value's own fields
 * rather than nesting the value.
 */
package org.cyvetra.thehive.endpoints.v1

import org.cyvetra.scalligraph.EntityIdOrName
import org.cyvetra.thehive.dto.v1.entityIdOrNameSchema
import play.api.libs.json.{Json, Reads}
import play.api.libs.json.Reads.StringReads
import play.api.libs.json.Writes.StringWrites
import sttp.tapir.SchemaType.SProduct
import sttp.tapir.{FieldName, Schema, SchemaType}

case class WithIds[A](ids: Seq[EntityIdOrName], value: A) {
  def tupled: (Seq[EntityIdOrName], A) = (ids, value)
}

object WithIds {
  // Reuses the product schema of the value and prepends an "ids" field
  implicit def schema[A: Schema]: Schema[WithIds[A]] = {
    val schemaAsOutput = implicitly[Schema[A]].as[WithIds[A]]
    // Assumes A's schema is a product; any other schema type makes this cast throw
    // ClassCastException.
    val tpe            = schemaAsOutput.schemaType.asInstanceOf[SProduct[WithIds[A]]]
    val idsSchema = SchemaType.SProductField(
      FieldName("ids"),
      entityIdOrNameSchema.asIterable[Seq].copy(
        isOptional = false,
        description =
          Some("Identifiers of the entities to target. IDs must be prefixed with `~`. Case numbers and names are passed as plain strings without a prefix."),
        encodedExample = Some(List("~128458762", "~216513541"))
      ),
      (v: WithIds[A]) => Some(v.ids)
    )
    val newFields = idsSchema +: tpe.fields
    // Renames the schema so it does not clash with A's own, e.g. Foo becomes FooWithIds; an
    // unnamed schema stays unnamed.
    schemaAsOutput.copy(schemaType = tpe.copy(fields = newFields), name = implicitly[Schema[A]].name.map(n => n.copy(s"${n.fullName}WithIds")))
  }

  implicit def reads[A](implicit reader: Reads[A]): Reads[WithIds[A]] =
    Reads { json =>
      for {
        // The value is read from the whole object, the same one that holds ids. If the value fails
        // to read, the ids are never checked. A missing or non-string ids field fails the read.
        a   <- reader.reads(json)
        ids <- (json \ "ids").validate[Seq[String]]
      } yield WithIds(ids.map(EntityIdOrName(_)), a)
    }

  /**
   * Needs an OWrites so the value becomes an object that the ids field can be added to.
   */
  implicit def writes[A](implicit writes: play.api.libs.json.OWrites[A]): play.api.libs.json.Writes[WithIds[A]] =
    play.api.libs.json.Writes[WithIds[A]] { v: WithIds[A] =>
      writes.writes(v.value) ++ Json.obj("ids" -> v.ids.map(_.toString))
    }

  /**
   * Reading Unit always succeeds, so only the ids array is checked.
   */
  implicit val readsUnit: Reads[WithIds[Unit]] = reads(Reads.pure(()))

  /**
   * Produces an object with only the ids field.
   */
  implicit val writesUnit: play.api.libs.json.Writes[WithIds[Unit]] = writes(play.api.libs.json.OWrites[Unit](_ => Json.obj()))
}
