/*
 * Describes, for the API, which entity types can carry SLA rules: a map from entity type name to
 * its label, the fields usable in conditions and its supported metric types, plus every reachable
 * SLA status. SlaEntityDescription.fromEntityDesc narrows a full EntityDescription to the allowed
 * fields and converts each one with SlaPropertyDescription.fromPropertyDesc. Hand-written writers
 * sort fields by name and omit absent enumeration data, while readers are macro-derived. Tapir
 * schemas sit next to each JSON format so the documented shape matches the serialized one.
 */
package org.cyvetra.thehive.dto.v1

import org.cyvetra.thehive.dto.{String128, String64}
import play.api.libs.json._
import sttp.tapir.Schema.annotations.{description, encodedExample}
import sttp.tapir.codec.enumeratum._
import sttp.tapir.generic.auto._
import sttp.tapir.{Schema, SchemaType}

case class OutputSlaDescribe(
    @description(
      "Entity types that support SLA rules, keyed by entity type name, each describing the fields available for `conditions` and the metric types it supports."
    )
    entities: Map[String, SlaEntityDescription],
    @description("Every SLA status a target can reach on an entity.")
    @encodedExample("""["OnTrack", "AtRisk", "Overdue", "Breached", "Respected"]""")
    possibleStatuses: Seq[SlaStatus]
)

object OutputSlaDescribe {
  import ValidationSchemas._
  import sttp.tapir.json.play._

  /**
   * The map values are serialized through the implicit format in the SlaEntityDescription
   * companion, so they get its sorted, hand-written output.
   */
  implicit val format: OFormat[OutputSlaDescribe] = Json.format[OutputSlaDescribe]
  // Open product: any entity type name maps to its description
  implicit private val entitiesSchema: Schema[Map[String, SlaEntityDescription]] = Schema(
    SchemaType.SOpenProduct[Map[String, SlaEntityDescription], SlaEntityDescription](Nil, SlaEntityDescription.schema)(identity)
  )
    .encodedExample(
      Json.obj(
        "case" -> Json.obj(
          "label"       -> "Case",
          "attributes"  -> Json.arr(Json.obj("name" -> "severity", "type" -> "integer"), Json.obj("name" -> "tlp", "type" -> "integer")),
          "metricTypes" -> Json.arr("timeToDetect", "timeToTriage", "timeToAcknowledge", "timeToResolve", "timeToQualify")
        ),
        "alert" -> Json.obj(
          "label"       -> "Alert",
          "attributes"  -> Json.arr(Json.obj("name" -> "severity", "type" -> "integer")),
          "metricTypes" -> Json.arr("timeToDetect", "timeToTriage", "timeToAcknowledge", "timeToQualify")
        ),
        "task" -> Json.obj(
          "label"       -> "Task",
          "attributes"  -> Json.arr(Json.obj("name" -> "mandatory", "type" -> "boolean")),
          "metricTypes" -> Json.arr("timeToHandle")
        )
      )
    )
  /**
   * The private entitiesSchema must be declared above this line: object vals initialize in order,
   * and a later declaration would still be unset when this derivation reads it.
   */
  implicit val schema: Schema[OutputSlaDescribe] = Schema.derived
}

case class SlaEntityDescription(
    @description("Human-readable label of the entity type.")
    @encodedExample("Case")
    label: String64,
    @description("""Fields of this entity type available in a target's `conditions`. Each item describes one field,
        |its data type and, for enumeration fields, the values it accepts.""".stripMargin)
    attributes: Seq[SlaPropertyDescription],
    @description("Metric types supported for SLA rules on this entity type.")
    @encodedExample("""["timeToDetect", "timeToTriage", "timeToAcknowledge", "timeToResolve", "timeToQualify"]""")
    metricTypes: Seq[String64]
)

object SlaEntityDescription {
  import org.cyvetra.thehive.dto.{formatString64, schemaString64}

  /**
   * Keeps the entity's attribute order here; sorting happens only when the result is written.
   */
  def fromEntityDesc(
      entityDescription: EntityDescription,
      supportedAttributes: Seq[String],
      supportedMetrics: Seq[String]
  ): SlaEntityDescription = {
    // An attribute passes if its name is listed in supportedAttributes, or if it starts with
    // "customFields." whether listed or not. For example, with supportedAttributes =
    // Seq("severity") and attributes severity, title and customFields.score, only severity and
    // customFields.score remain.
    val attributesDescriptions =
      entityDescription
        .attributes
        .filter(att => supportedAttributes.contains(att.name) || att.name.startsWith("customFields."))
        .map(SlaPropertyDescription.fromPropertyDesc)
    // Each supported metric name is wrapped on its own in a String64 tagged "metricType", keeping
    // the given order.
    SlaEntityDescription(String64("label", entityDescription.label), attributesDescriptions, supportedMetrics.map(String64("metricType", _)))
  }

  implicit val writes: OWrites[SlaEntityDescription] = OWrites { e =>
    // Attributes are sorted by name value, so output order does not depend on input order, and the
    // label is written as a plain string.
    Json.obj("label" -> e.label.value, "attributes" -> e.attributes.sortBy(_.name.value), "metricTypes" -> e.metricTypes)
  }
  /**
   * The macro reader does not re-sort, so a read followed by a write can reorder attributes.
   */
  implicit val reads: Reads[SlaEntityDescription] = Json.reads[SlaEntityDescription]
  implicit val format: OFormat[SlaEntityDescription] = OFormat(reads,writes)

  implicit val schema: Schema[SlaEntityDescription] = Schema.derived
}

case class SlaPropertyDescription(
    @description("""Name of the field, usable in a target's `conditions`. Fields prefixed with `customFields.`
        |refer to custom field values. Use `GET /api/v1/customField` to list available custom fields.""".stripMargin)
    @encodedExample("severity")
    name: String128,
    @description("Data type of the field.")
    @encodedExample("integer")
    `type`: PropertyType,
    @description("Possible values for this field, present only when `type` is `enumeration`.")
    @encodedExample("""["New", "InProgress", "Closed"]""")
    values: Option[Seq[JsValue]] = None,
    @description("Human-readable labels matching `values`, in the same order, present only when `type` is `enumeration`.")
    @encodedExample("""["New", "In progress", "Closed"]""")
    labels: Option[Seq[String]] = None
)

object SlaPropertyDescription {
  import OutputCustomField.jsValueSchema
  import org.cyvetra.thehive.dto.{formatString128, schemaString128}

  def fromPropertyDesc(propertyDesc: PropertyDescription): SlaPropertyDescription =
    // Enumeration values and labels are copied for real enumeration descriptions, and for legacy
    // ones only when their type is enumeration. Every other case leaves both as None.
    propertyDesc match {
      case d: PropertyDescription.EnumerationPropertyDescription =>
        SlaPropertyDescription(String128("name", d.name), d.`type`, Some(d.values), Some(d.labels))
      case d: PropertyDescription.LegacyPropertyDescription if d.`type` == PropertyType.enumeration =>
        SlaPropertyDescription(String128("name", d.name), d.`type`, Some(d.values), Some(d.labels))
      case _ => SlaPropertyDescription(String128("name", propertyDesc.name), propertyDesc.`type`)
    }

  /**
   * Each fold adds its key only when the option is Some, so absent values or labels are left out
   * of the object instead of being written as null.
   */
  implicit val writes: OWrites[SlaPropertyDescription] = OWrites { p =>
    Json.obj("name" -> p.name.value, "type" -> p.`type`) ++
      p.values.fold(Json.obj())(v => Json.obj("values" -> v)) ++
      p.labels.fold(Json.obj())(l => Json.obj("labels" -> l))
  }
  implicit val reads: Reads[SlaPropertyDescription] = Json.reads[SlaPropertyDescription]
  implicit val format: OFormat[SlaPropertyDescription] = OFormat(reads,writes)

  /**
   * The values field uses the imported jsValueSchema, and name uses the String128 schema.
   */
  implicit val schema: Schema[SlaPropertyDescription] = Schema.derived
}
