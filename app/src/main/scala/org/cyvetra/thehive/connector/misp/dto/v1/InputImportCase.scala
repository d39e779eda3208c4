/*
 * Describes the request body for importing a MISP event as a case, with the event file plus case
 * settings such as template, assignee, tasks, pages, custom fields and sharing rules. The
 * companion object supplies the Play JSON format and the tapir schema, and the refined imports let
 * String128 fields be both parsed and documented. JSON never carries the file itself: reading
 * always yields the placeholder part, so the real file has to come from the multipart part. Every
 * field has a default, so a body may leave any of them out.
 */
package org.cyvetra.thehive.connector.misp.dto.v1

import be.venneborg.refined.play.RefinedJsonFormats._
import org.cyvetra.thehive.dto.String128
import org.cyvetra.thehive.dto.v1.{InputCreatePage, InputCreateTask, InputCustomFieldValue, InputShare}
import play.api.libs.json.{Format, JsString, Json, Reads, Writes}
import sttp.model.Part
import sttp.tapir.Schema.annotations.{description, encodedExample, validate}
import sttp.tapir.codec.refined._
import sttp.tapir.{Schema, TapirFile, Validator}

/**
 * Holds the implicits for the case class, and their order matters: nullPart and formatDummyFile
 * are declared before format so the macro finds them already set.
 */
object InputImportCase {
  // Placeholder part used when no file is provided in the JSON body
  val nullPart: Part[TapirFile] = Part("", null)
  /**
   * Reads.pure ignores the JSON value and always returns nullPart, whatever the body puts under
   * file. Writes renders a fixed string in place of the file content, so serialized bodies never
   * include file data.
   */
  implicit val formatDummyFile: Format[Part[TapirFile]] = Format(Reads.pure(nullPart), Writes(_ => JsString("< file>")))
  /**
   * With WithDefaultValues, a missing field takes its constructor default. For example,
   * {"caseTemplate":"MISP Import"} decodes with file = nullPart, assignee = None, tasks = None and
   * customFields = Nil.
   */
  implicit val format: Format[InputImportCase]          = Json.using[Json.WithDefaultValues].format[InputImportCase]
  /**
   * The derived schema reads the description, encodedExample and validate annotations on the
   * fields, so the API docs and validation follow them.
   */
  implicit val schema: Schema[InputImportCase]          = Schema.derived
}

/**
 * The taskRule and observableRule validators list None next to "manual" and "autoShare", so
 * leaving either out passes validation, while any other string is rejected.
 */
case class InputImportCase(
    @description(
      "MISP event JSON file to import. Refer to the [MISP documentation](https://github.com/MISP/misp-book) for how to export an event from MISP."
    )
    file: Part[TapirFile] = InputImportCase.nullPart,
    @description("""Name of the case template to apply to the created case. Must match an existing case template.
        |Use `POST /api/v1/query` with `listCaseTemplate` to list available case templates.""".stripMargin)
    @encodedExample("MISP Import")
    caseTemplate: Option[String128] = None,
    @description(
      "Login of the user to assign as owner of the case. Typically an email address. If a default domain is configured in the [authentication settings](https://docs.vendor.example/thehive/administration/authentication/configure-authentication), a plain username is also accepted."
    )
    @encodedExample("analyst@company.example")
    assignee: Option[String128] = None,
    @description(
      "Tasks to create in the case. A task represents one or more actions, called task logs, that must be completed during the investigation. If omitted and a case template is provided, the template's tasks are applied instead."
    )
    tasks: Option[Seq[InputCreateTask]] = None,
    @description("""Pages to create in the case for structured documentation such as lessons learned, investigation reports, or meeting notes. [Case pages are temporary](https://docs.vendor.example/thehive/user-guides/knowledge-base/about-case-pages/#permanent-vs-temporary-documentation): they're scoped to the active investigation and can't be searched.
        |If omitted and a case template is provided, the template's pages are applied instead.""".stripMargin)
    pages: Option[Seq[InputCreatePage]] = None,
    @description("""|Custom field values to set on the case. Must match existing custom fields.
         |Use `GET /api/v1/customField` to list available custom fields.
         |
         |Two formats are accepted:
         |- Object format — display order can't be specified: `{"threat-type": "Malware", "severity-level": 3}`
         |- Array format — supports display ordering: `[{"name": "threat-type", "value": "Malware", "order": 0}, {"name": "severity-level", "value": 3, "order": 1}]`""".stripMargin)
    customFields: Seq[InputCustomFieldValue] = Nil,
    @description(
      "Per-organization sharing configuration for this case. Overrides the [organization-level sharing rules](https://docs.vendor.example/thehive/administration/organizations/about-organizations-sharing-rules/) for specific linked organizations."
    )
    sharingParameters: Seq[InputShare] = Nil,
    @description(
      "Enum: `autoShare` `manual`<br>Task-sharing rule for the owner organization: `autoShare` shares new tasks with every sharing organization automatically, `manual` requires explicit sharing per task. Overrides the [organization-level sharing rules](https://docs.vendor.example/thehive/administration/organizations/about-organizations-sharing-rules/)."
    )
    @validate(Validator.enumeration(List(None, Some("manual"), Some("autoShare"))))
    @encodedExample("manual")
    taskRule: Option[String] = None,
    @description(
      "Enum: `autoShare` `manual`<br>Observable-sharing rule for the owner organization: `autoShare` shares new observables with every sharing organization automatically, `manual` requires explicit sharing per observable. Overrides the [organization-level sharing rules](https://docs.vendor.example/thehive/administration/organizations/about-organizations-sharing-rules/)."
    )
    @validate(Validator.enumeration(List(None, Some("manual"), Some("autoShare"))))
    @encodedExample("manual")
    observableRule: Option[String] = None
)
