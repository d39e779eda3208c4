/*
 * Describes one entity model for the API: its label, path, initial list query and attribute
 * descriptions. The companion supplies Play JSON reading and writing. It also supplies two tapir
 * schemas, one for a single description and one for a map keyed by model name, as in its example.
 */
package org.cyvetra.thehive.dto.v1

import org.cyvetra.thehive.dto.v1.CustomSchemaImplicits._
import play.api.libs.json._
import sttp.tapir.Schema.SName
import sttp.tapir.Schema.annotations.{description, encodedExample}
import sttp.tapir.{Schema, SchemaType}

case class EntityDescription(
    @description("Name of the entity model.")
    @encodedExample("case")
    label: String,
    @description("Reserved for future use. Currently always empty.")
    @encodedExample("")
    path: String,
    @description(
      "Name of the primary `list` operation to use with `POST /api/v1/query` to list entities of this model. Empty if the model isn't queryable. Names only this single `list` operation. It doesn't include the corresponding `get` operation, or any related object operations available for the model."
    )
    @encodedExample("listCase")
    initialQuery: String,
    @description("Properties available on this model, including computed metadata fields such as `_createdBy` and `_createdAt`.")
    attributes: Seq[PropertyDescription]
)

object EntityDescription {
  /**
   * Fields are written by hand so that attributes come out sorted by name, whatever order the
   * sequence holds; reading keeps the order as given.
   */
  implicit val writes: OWrites[EntityDescription] = OWrites[EntityDescription] { e =>
    Json.obj(
      "label"        -> e.label,
      "path"         -> e.path,
      "initialQuery" -> e.initialQuery,
      "attributes"   -> e.attributes.sortBy(_.name)
    )
  }
  implicit val reads: Reads[EntityDescription] =
    Json.reads[EntityDescription]
  /**
   * Pairs the macro-derived reader with the sorting writer, so reading and then writing a
   * description may reorder its attributes.
   */
  implicit val format: OFormat[EntityDescription] = OFormat(reads, writes)
  implicit val schema: Schema[EntityDescription]  = Schema.derived

  /**
   * Describes a JSON object with arbitrary keys, each holding an EntityDescription. Nil means
   * there are no fixed fields, and identity exposes the map itself as its key-value pairs. The
   * example shows a case model with two attributes.
   */
  implicit val mapSchema: Schema[Map[String, EntityDescription]] =
    Schema(SchemaType.SOpenProduct[Map[String, EntityDescription], EntityDescription](Nil, schema)(identity))
      .copy(name = Some(SName("modelDescriptions")))
      .encodedExample(
        Json.obj(
          "case" -> Json.obj(
            "label"        -> "case",
            "path"         -> "",
            "initialQuery" -> "listCase",
            "attributes" -> Json.arr(
              Json.obj(
                "name"        -> "customFields.threat-type",
                "cardinality" -> "list",
                "aggregable"  -> true,
                "indexType"   -> "fulltext",
                "type"        -> "string"
              ),
              Json.obj(
                "name"        -> "severity",
                "cardinality" -> "single",
                "values"      -> Json.arr(1, 2, 3, 4),
                "labels"      -> Json.arr("low", "medium", "high", "critical"),
                "aggregable"  -> true,
                "indexType"   -> "standard",
                "type"        -> "enumeration"
              )
            )
          )
        )
      )
}
