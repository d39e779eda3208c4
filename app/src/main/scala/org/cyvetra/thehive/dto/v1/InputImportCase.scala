/*
 * Describes the request for importing a previously exported case archive: the archive password,
 * the uploaded archive part, optional per-organization sharing entries and optional task and
 * observable sharing rules. The companion supplies a Tapir schema and a Play JSON format. The file
 * part is left out of JSON through a placeholder format, so reading JSON never yields a real
 * upload.
 */
package org.cyvetra.thehive.dto.v1

import org.cyvetra.thehive.dto.{String512, formatString512, schemaString512}
import play.api.libs.json._
import sttp.model.Part
import sttp.tapir.Schema.annotations.{description, encodedExample}
import sttp.tapir.{Schema, TapirFile, Validator}

/**
 * The task and observable rules accept only absence, "autoShare" or "manual" under schema
 * validation; the JSON format itself reads any string for them.
 */
case class InputImportCase(
    @description("Archive password that was set when the case was exported.")
    @encodedExample("Arch1ve-P@ss2025")
    password: String512,
    @description("The THAR archive file to import. Use `GET /api/v1/case/{caseId}/export` to export a case as a THAR archive.")
    file: Part[TapirFile] = InputImportCase.nullPart,
    @description(
      "Per-organization sharing configuration for the imported case. Overrides the " +
        "[organization-level sharing rules](https://docs.example/thehive/administration/organizations/about-organizations-sharing-rules/) for specific linked organizations."
    )
    sharingParameters: Seq[InputShare] = Nil,
    @description(
      "Enum: `autoShare` `manual`<br>Task-sharing rule for the owner organization: `autoShare` shares new tasks with every sharing " +
        "organization automatically, `manual` requires explicit sharing per task. Overrides the [organization-level sharing rules](https://docs.example/thehive/administration/organizations/about-organizations-sharing-rules/)."
    )
    @Schema.annotations.validate(Validator.enumeration(List(None, Some("autoShare"), Some("manual"))))
    @encodedExample("manual")
    taskRule: Option[String] = None,
    @description(
      "Enum: `autoShare` `manual`<br>Observable-sharing rule for the owner organization: `autoShare` shares new observables with every " +
        "sharing organization automatically, `manual` requires explicit sharing per observable. Overrides the [organization-level sharing rules](https://docs.example/thehive/administration/organizations/about-organizations-sharing-rules/)."
    )
    @Schema.annotations.validate(Validator.enumeration(List(None, Some("autoShare"), Some("manual"))))
    @encodedExample("manual")
    observableRule: Option[String] = None
)

object InputImportCase {
  /**
   * This placeholder has an empty name and a null body, so code that uses the body of this part
   * would fail.
   */
  val nullPart: Part[TapirFile] = Part[TapirFile]("", null)

  // The file is not carried in JSON: reading yields the placeholder part, writing yields a marker string
  implicit val formatDummyFile: Format[Part[TapirFile]] =
    // Reads.pure ignores its input, so whether the file key is missing or present, reading always
    // gives nullPart.
    Format[Part[TapirFile]](Reads.pure(nullPart), Writes(_ => JsString("< file>")))
  /**
   * Derivation takes descriptions, examples and validators from the field annotations.
   */
  implicit val schema: Schema[InputImportCase]  = Schema.derived
  /**
   * With default values, a missing sharingParameters becomes Nil and a missing rule becomes None;
   * password has no default and is required. formatDummyFile is declared above, so it is already
   * initialized when this format captures it.
   */
  implicit val format: OFormat[InputImportCase] = Json.using[Json.WithDefaultValues].format[InputImportCase]
}
