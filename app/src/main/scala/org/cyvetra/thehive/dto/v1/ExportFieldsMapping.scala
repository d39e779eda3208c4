/*
 * Builds a fixed, in-memory catalogue of the fields that can be exported for each model, and wraps
 * it in a response object that Play JSON can serialise and Tapir can document.
 * ExportFieldsMapping.fieldsByModel is the single source table, keyed by model name. Each entry
 * pairs a field path with a logical type string and a flag that marks it as a default CSV column.
 * ExportFieldsMapping.mapping wraps that same table in OutputExportFieldsMapping, and its implicit
 * format and schema handle the JSON output and the API description. All state is immutable vals,
 * built once when ExportFieldsMapping is first accessed.
 */
package org.cyvetra.thehive.dto.v1

import play.api.libs.json.{Json, OFormat}
import sttp.tapir.Schema
import sttp.tapir.Schema.annotations.description
import sttp.tapir.generic.auto._

case class OutputExportFieldsMapping(
    @description(
      "Map of supported model name (`Case`, `Alert`, `User`, `Organisation`, `Procedure`, `Task`, `Observable`) " +
        "to the list of fields available for export on that model"
    )
    fieldsByModel: Map[String, Seq[ExportFieldDescription]]
)

/**
 * Json.format for this class needs an OFormat for ExportFieldDescription, and Schema.derived needs
 * its Schema. Both are found in ExportFieldDescription's companion, because implicit search
 * includes companions of the type arguments of Map and Seq.
 */
object OutputExportFieldsMapping {
  /**
   * The macro writes the Map as a JSON object keyed by model name, and each Seq as an array in the
   * order the entries were built. For example:
   * {"fieldsByModel":{"Procedure":[{"fieldPath":"_id","fieldType":"string","selectedByDefault":false},…]}}.
   * The order of the model keys follows the Map's iteration order, not the order in which they
   * were written below.
   */
  implicit val format: OFormat[OutputExportFieldsMapping] = Json.format[OutputExportFieldsMapping]
  implicit val schema: Schema[OutputExportFieldsMapping]  = Schema.derived
}

/**
 * Describes one exportable field. fieldType is a free string: the values listed in its annotation
 * are documentation only and are not checked. Adding a new logical type therefore needs no change
 * here, but it does need a matching description update. selectedByDefault defaults to false, so
 * table entries that omit it are opt-in columns.
 */
case class ExportFieldDescription(
    @description(
      "Path of the field as it should be referenced in the `fields` parameter of the Export API endpoint. " +
        "Nested fields use a dotted notation (for example, `attachment.name`)"
    )
    fieldPath: String,
    @description(
      "Logical type of the field. Possible values are `string`, `string[]`, `number`, `boolean`, `date`, " +
        "`user`, `customFields`, `organisationLink[]`, and `organisationProfile[]`"
    )
    fieldType: String,
    @description("Whether the field is part of the default selection when the `fields` parameter is omitted in a CSV export")
    selectedByDefault: Boolean = false
)

/**
 * Companion holding the implicits that OutputExportFieldsMapping's format and schema derivation
 * pick up.
 */
object ExportFieldDescription {
  /**
   * The plain Json.format macro ignores Scala default values when reading. A JSON object without
   * selectedByDefault is therefore rejected on parse rather than defaulting to false. Writing
   * always emits all three keys.
   */
  implicit val format: OFormat[ExportFieldDescription] = Json.format[ExportFieldDescription]
  implicit val schema: Schema[ExportFieldDescription]  = Schema.derived
}

/**
 * Static data holder, initialised on first access. Its vals are evaluated top to bottom, which is
 * why fieldsByModel has to be declared before mapping.
 */
object ExportFieldsMapping {

  /**
   * Per-model list of exportable fields. An entry with selectedByDefault = true is one of the
   * columns used when a CSV export omits the fields parameter. For example, Procedure has 11
   * entries, of which 5 are defaults: _createdAt, occurDate, patternId, patternName and
   * tacticLabel. Coded values come in pairs: the raw number (severity, tlp, pap) is not a default,
   * while its Label string is. If two entries share a model key in this Map(...) call, the later
   * one silently replaces the earlier one.
   */
  val fieldsByModel: Map[String, Seq[ExportFieldDescription]] = Map(
    "Case" -> Seq(
      ExportFieldDescription("_id", "string"),
      ExportFieldDescription("_createdBy", "user"),
      ExportFieldDescription("_updatedBy", "user"),
      ExportFieldDescription("_createdAt", "date", selectedByDefault = true),
      ExportFieldDescription("_updatedAt", "date"),
      ExportFieldDescription("number", "number", selectedByDefault = true),
      ExportFieldDescription("title", "string", selectedByDefault = true),
      ExportFieldDescription("description", "string", selectedByDefault = true),
      ExportFieldDescription("severity", "number"),
      ExportFieldDescription("severityLabel", "string", selectedByDefault = true),
      ExportFieldDescription("startDate", "date", selectedByDefault = true),
      ExportFieldDescription("endDate", "date", selectedByDefault = true),
      ExportFieldDescription("tags", "string[]", selectedByDefault = true),
      ExportFieldDescription("flag", "boolean", selectedByDefault = true),
      ExportFieldDescription("tlp", "number"),
      ExportFieldDescription("tlpLabel", "string", selectedByDefault = true),
      ExportFieldDescription("pap", "number"),
      ExportFieldDescription("papLabel", "string", selectedByDefault = true),
      ExportFieldDescription("status", "string", selectedByDefault = true),
      ExportFieldDescription("stage", "string"),
      ExportFieldDescription("summary", "string", selectedByDefault = true),
      ExportFieldDescription("impactStatus", "string"),
      ExportFieldDescription("assignee", "user", selectedByDefault = true),
      ExportFieldDescription("newDate", "date"),
      ExportFieldDescription("inProgressDate", "date"),
      ExportFieldDescription("closedDate", "date"),
      ExportFieldDescription("alertDate", "date"),
      ExportFieldDescription("alertNewDate", "date"),
      ExportFieldDescription("alertInProgressDate", "date"),
      ExportFieldDescription("alertImportedDate", "date"),
      ExportFieldDescription("timeToDetect", "number", selectedByDefault = true),
      ExportFieldDescription("timeToTriage", "number", selectedByDefault = true),
      ExportFieldDescription("timeToQualify", "number", selectedByDefault = true),
      ExportFieldDescription("timeToAcknowledge", "number", selectedByDefault = true),
      ExportFieldDescription("timeToResolve", "number"),
      ExportFieldDescription("handlingDuration", "number"),
      ExportFieldDescription("customFields", "customFields")
    ),
    "Alert" -> Seq(
      ExportFieldDescription("_id", "string"),
      ExportFieldDescription("_createdBy", "user"),
      ExportFieldDescription("_updatedBy", "user"),
      ExportFieldDescription("_createdAt", "date"),
      ExportFieldDescription("_updatedAt", "date"),
      ExportFieldDescription("type", "string", selectedByDefault = true),
      ExportFieldDescription("source", "string", selectedByDefault = true),
      ExportFieldDescription("sourceRef", "string", selectedByDefault = true),
      ExportFieldDescription("externalLink", "string"),
      ExportFieldDescription("title", "string", selectedByDefault = true),
      ExportFieldDescription("description", "string", selectedByDefault = true),
      ExportFieldDescription("severity", "number"),
      ExportFieldDescription("severityLabel", "string", selectedByDefault = true),
      ExportFieldDescription("date", "date"),
      ExportFieldDescription("tags", "string[]", selectedByDefault = true),
      ExportFieldDescription("tlp", "number"),
      ExportFieldDescription("tlpLabel", "string", selectedByDefault = true),
      ExportFieldDescription("pap", "number"),
      ExportFieldDescription("papLabel", "string", selectedByDefault = true),
      ExportFieldDescription("follow", "boolean"),
      ExportFieldDescription("caseTemplate", "string"),
      ExportFieldDescription("observableCount", "number"),
      ExportFieldDescription("caseId", "string"),
      ExportFieldDescription("status", "string", selectedByDefault = true),
      ExportFieldDescription("stage", "string"),
      ExportFieldDescription("assignee", "user", selectedByDefault = true),
      ExportFieldDescription("summary", "string", selectedByDefault = true),
      ExportFieldDescription("newDate", "date"),
      ExportFieldDescription("inProgressDate", "date"),
      ExportFieldDescription("closedDate", "date"),
      ExportFieldDescription("importedDate", "date"),
      ExportFieldDescription("timeToDetect", "number", selectedByDefault = true),
      ExportFieldDescription("timeToTriage", "number", selectedByDefault = true),
      ExportFieldDescription("timeToQualify", "number", selectedByDefault = true),
      ExportFieldDescription("timeToAcknowledge", "number", selectedByDefault = true),
      ExportFieldDescription("customFields", "customFields")
    ),
    "User" -> Seq(
      ExportFieldDescription("_id", "string"),
      ExportFieldDescription("_createdBy", "user"),
      ExportFieldDescription("_updatedBy", "user"),
      ExportFieldDescription("_createdAt", "date"),
      ExportFieldDescription("_updatedAt", "date"),
      ExportFieldDescription("login", "string", selectedByDefault = true),
      ExportFieldDescription("name", "string", selectedByDefault = true),
      ExportFieldDescription("email", "string"),
      ExportFieldDescription("hasKey", "boolean", selectedByDefault = true),
      ExportFieldDescription("hasPassword", "boolean"),
      ExportFieldDescription("hasMFA", "boolean", selectedByDefault = true),
      ExportFieldDescription("locked", "boolean", selectedByDefault = true),
      ExportFieldDescription("profile", "string"),
      ExportFieldDescription("permissions", "string[]"),
      ExportFieldDescription("organisation", "string", selectedByDefault = true),
      ExportFieldDescription("avatar", "string"),
      ExportFieldDescription("organisations", "organisationProfile[]"),
      ExportFieldDescription("type", "string", selectedByDefault = true),
      ExportFieldDescription("defaultOrganisation", "string")
    ),
    "Organisation" -> Seq(
      ExportFieldDescription("_id", "string"),
      ExportFieldDescription("_createdBy", "user"),
      ExportFieldDescription("_updatedBy", "user"),
      ExportFieldDescription("_createdAt", "date"),
      ExportFieldDescription("_updatedAt", "date"),
      ExportFieldDescription("name", "string", selectedByDefault = true),
      ExportFieldDescription("description", "string", selectedByDefault = true),
      ExportFieldDescription("taskRule", "string", selectedByDefault = true),
      ExportFieldDescription("observableRule", "string", selectedByDefault = true),
      ExportFieldDescription("links", "organisationLink[]", selectedByDefault = true),
      ExportFieldDescription("avatar", "string"),
      ExportFieldDescription("locked", "boolean", selectedByDefault = true)
    ),
    "Procedure" -> Seq(
      ExportFieldDescription("_id", "string"),
      ExportFieldDescription("_createdBy", "user"),
      ExportFieldDescription("_updatedBy", "user"),
      ExportFieldDescription("_createdAt", "date", selectedByDefault = true),
      ExportFieldDescription("_updatedAt", "date"),
      ExportFieldDescription("description", "string"),
      ExportFieldDescription("occurDate", "date", selectedByDefault = true),
      ExportFieldDescription("patternId", "string", selectedByDefault = true),
      ExportFieldDescription("patternName", "string", selectedByDefault = true),
      ExportFieldDescription("tactic", "string"),
      ExportFieldDescription("tacticLabel", "string", selectedByDefault = true)
    ),
    "Task" -> Seq(
      ExportFieldDescription("_id", "string"),
      ExportFieldDescription("_createdBy", "user"),
      ExportFieldDescription("_updatedBy", "user"),
      ExportFieldDescription("_createdAt", "date", selectedByDefault = true),
      ExportFieldDescription("_updatedAt", "date"),
      ExportFieldDescription("title", "string", selectedByDefault = true),
      ExportFieldDescription("group", "string", selectedByDefault = true),
      ExportFieldDescription("description", "string", selectedByDefault = true),
      ExportFieldDescription("status", "string", selectedByDefault = true),
      ExportFieldDescription("flag", "boolean", selectedByDefault = true),
      ExportFieldDescription("startDate", "date", selectedByDefault = true),
      ExportFieldDescription("endDate", "date"),
      ExportFieldDescription("assignee", "user", selectedByDefault = true),
      ExportFieldDescription("order", "number"),
      ExportFieldDescription("dueDate", "date"),
      ExportFieldDescription("mandatory", "boolean", selectedByDefault = true)
    ),
    "Observable" -> Seq(
      ExportFieldDescription("dataType", "string", selectedByDefault = true),
      ExportFieldDescription("data", "string", selectedByDefault = true),
      ExportFieldDescription("attachment.name", "string"),
      ExportFieldDescription("tlp", "number"),
      ExportFieldDescription("tlpLabel", "string", selectedByDefault = true),
      ExportFieldDescription("pap", "number"),
      ExportFieldDescription("papLabel", "string", selectedByDefault = true),
      ExportFieldDescription("ioc", "boolean", selectedByDefault = true),
      ExportFieldDescription("sighted", "boolean", selectedByDefault = true),
      ExportFieldDescription("sightedAt", "date"),
      ExportFieldDescription("tags", "string[]", selectedByDefault = true),
      ExportFieldDescription("message", "string", selectedByDefault = true),
      ExportFieldDescription("_createdAt", "date", selectedByDefault = true),
      ExportFieldDescription("_createdBy", "user"),
      ExportFieldDescription("_updatedAt", "date"),
      ExportFieldDescription("_updatedBy", "user"),
      ExportFieldDescription("startDate", "date", selectedByDefault = true),
      ExportFieldDescription("ignoreSimilarity", "boolean"),
      ExportFieldDescription("attachment.contentType", "string"),
      ExportFieldDescription("attachment.hashes", "string[]"),
      ExportFieldDescription("attachment.id", "string"),
      ExportFieldDescription("attachment.size", "number")
    )
  )

  /**
   * Wraps the same Map instance rather than a copy, so the response always matches fieldsByModel.
   * If this val were moved above fieldsByModel, object initialisation would pass null instead of
   * the table.
   */
  val mapping: OutputExportFieldsMapping = OutputExportFieldsMapping(fieldsByModel)
}
