/*
 * Defines the JSON view of a case, and of a case shown together with the observables it shares
 * with another case. `OutputCase` uses a Jsonx-built format with defaults and a derived tapir
 * Schema, like the other output types. `OutputCaseWithLinks` holds the case and its link data as
 * two values but treats them as one flat object. Its Reads decodes the same JSON twice, its Writes
 * merges two objects, and its Schema concatenates the fields of both component schemas. A field
 * added to `OutputCase` or `OutputObservableLinks` thus reaches the flat form with no change here.
 */
package org.cyvetra.thehive.dto.v1

import com.gu.ai.x.play.json.Encoders.encoder
import com.gu.ai.x.play.json.Jsonx
import play.api.libs.json.{JsObject, Json, OFormat, OWrites, Reads}
import sttp.tapir.Schema.annotations.{description, encodedExample}
import sttp.tapir.SchemaType.{SProduct, SProductField}
import sttp.tapir.json.play._
import sttp.tapir.Schema

import java.util.Date

/**
 * The 40 fields split into required case data and optional lifecycle data. The `alert*` dates and
 * all six durations are Options, so JSON lacking them reads as None, while the case's own
 * `newDate` is required. Per its description, `handlingDuration` is end minus start: a `startDate`
 * of 1748476800000 and an `endDate` of 1748563200000 give 86400000, one day.
 */
case class OutputCase(
    @description("Internal unique identifier of the case.")
    @encodedExample("~4123456789")
    _id: String,
    @description("Entity type, always `Case`.")
    @encodedExample("Case")
    _type: String,
    @description("Login of the user who created the case.")
    @encodedExample("lucas@example.com")
    _createdBy: String,
    @description("Login of the user who last updated the case.")
    @encodedExample("emma@example.com")
    _updatedBy: Option[String] = None,
    @description("Date and time when the case was created. Returned as a Unix timestamp in milliseconds.")
    @encodedExample(1748476800000L)
    _createdAt: Date,
    @description("Date and time when the case was last updated. Returned as a Unix timestamp in milliseconds.")
    @encodedExample(1748563200000L)
    _updatedAt: Option[Date] = None,
    @description("Incremental number of the case; the API takes it in place of `_id`.")
    @encodedExample(42)
    number: Int,
    @description("Title of the case.")
    @encodedExample("Ransomware attack on finance department")
    title: String,
    @description("Description of the case.")
    @encodedExample("File encryption via PowerShell script on multiple workstations.")
    description: String,
    @description("Severity: 1 (low), 2 (medium), 3 (high) or 4 (critical).")
    @encodedExample(3)
    severity: Int,
    @description("Label of the severity.")
    @encodedExample("HIGH")
    severityLabel: String,
    @description("Date and time when the case started. Returned as a Unix timestamp in milliseconds.")
    @encodedExample(1748476800000L)
    startDate: Date,
    @description("Date and time when the case was closed. Returned as a Unix timestamp in milliseconds.")
    endDate: Option[Date] = None,
    @description("Tags of the case.")
    @encodedExample("[\"ransomware\", \"finance\"]")
    tags: Set[String] = Set.empty,
    @description("Whether the case is flagged as important.")
    @encodedExample(false)
    flag: Boolean,
    @description("Traffic Light Protocol level: 0 (clear), 1 (green), 2 (amber), 3 (amber+strict) or 4 (red).")
    @encodedExample(2)
    tlp: Int,
    @description("Label of the TLP level.")
    @encodedExample("AMBER")
    tlpLabel: String,
    @description("Permissible Actions Protocol level: 0 (clear), 1 (green), 2 (amber) or 3 (red).")
    @encodedExample(2)
    pap: Int,
    @description("Label of the PAP level.")
    @encodedExample("AMBER")
    papLabel: String,
    @description("Status of the case.")
    @encodedExample("InProgress")
    status: String,
    @description("Stage of the status: `New`, `InProgress` or `Closed`.")
    @encodedExample("InProgress")
    stage: String,
    @description("Summary of the case, written when it's closed.")
    summary: Option[String] = None,
    @description("Impact status of the case.")
    @encodedExample("WithImpact")
    impactStatus: Option[String] = None,
    @description("Login of the user assigned to the case.")
    @encodedExample("lucas@example.com")
    assignee: Option[String] = None,
    @description("Custom field values of the case.")
    customFields: Seq[OutputCustomFieldValue] = Nil,
    @description("Permissions of the current user on the case.")
    @encodedExample("[\"manageCase/update\", \"manageTask\"]")
    userPermissions: Set[String] = Set.empty,
    @description("Extra data fields populated when specific keys are requested in the `extraData` query parameter.")
    extraData: JsObject = JsObject.empty,
    @description("Date and time when the case got the `New` stage. Returned as a Unix timestamp in milliseconds.")
    @encodedExample(1748476800000L)
    newDate: Date,
    @description("Date and time when the case got the `InProgress` stage. Returned as a Unix timestamp in milliseconds.")
    inProgressDate: Option[Date] = None,
    @description("Date and time when the case was closed. Returned as a Unix timestamp in milliseconds.")
    closedDate: Option[Date] = None,
    @description("Date of the alert the case was created from. Returned as a Unix timestamp in milliseconds.")
    alertDate: Option[Date] = None,
    @description("Date and time when that alert was created. Returned as a Unix timestamp in milliseconds.")
    alertNewDate: Option[Date] = None,
    @description("Date and time when that alert got the `InProgress` stage. Returned as a Unix timestamp in milliseconds.")
    alertInProgressDate: Option[Date] = None,
    @description("Date and time when that alert was imported. Returned as a Unix timestamp in milliseconds.")
    alertImportedDate: Option[Date] = None,
    @description("Time between the date of the alert and its creation, in milliseconds.")
    timeToDetect: Option[Long] = None,
    @description("Time between the creation of the alert and its `InProgress` stage, in milliseconds.")
    timeToTriage: Option[Long] = None,
    @description("Time between the creation of the alert and its import, in milliseconds.")
    timeToQualify: Option[Long] = None,
    @description("Time between the creation of the case and its `InProgress` stage, in milliseconds.")
    timeToAcknowledge: Option[Long] = None,
    @description("Time between the creation of the case and its closure, in milliseconds.")
    timeToResolve: Option[Long] = None,
    @description("Time between the start and the end of the case, in milliseconds.")
    handlingDuration: Option[Long] = None
)

object OutputCase {
  /**
   * Jsonx fills absent keys from the declared defaults; for example, a missing `userPermissions`
   * becomes an empty set.
   */
  implicit val format: OFormat[OutputCase] = Jsonx.formatCaseClassUseDefaults[OutputCase]
  implicit val schema: Schema[OutputCase]  = Schema.derived
}

/**
 * A case similar to another one, with the observables they share: the fields of the case and
 * those of [[OutputObservableLinks]] in one object.
 */
case class OutputCaseWithLinks(`case`: OutputCase, linkedWith: Seq[OutputObservable], linksCount: Int)

object OutputCaseWithLinks {
  /**
   * The JSON has no `case` key: case fields and link fields sit side by side in one object. In the
   * Writes, `++` keeps the right-hand value when a key appears in both parts, so such a key
   * carries the link value.
   */
  implicit val format: OFormat[OutputCaseWithLinks] = OFormat(
    Reads(json =>
      for {
        // The same JSON object is decoded once per component. The for-comprehension over JsResult
        // stops at the first failure, so if the case part fails, the link part's errors are never
        // reported.
        caze  <- json.validate[OutputCase]
        // Reads `linkedWith` and `linksCount` from that same object, then unpacks them into the
        // two fields of `OutputCaseWithLinks`.
        links <- json.validate[OutputObservableLinks]
      } yield OutputCaseWithLinks(caze, links.linkedWith, links.linksCount)
    ),
    OWrites((c: OutputCaseWithLinks) => Json.toJsObject(c.`case`) ++ Json.toJsObject(OutputObservableLinks(c.linkedWith, c.linksCount)))
  )

  /**
   * Re-targets a product schema's fields at `OutputCaseWithLinks`. Each field keeps its name and
   * schema, and its new getter first applies `get` to reach the component value, then calls the
   * field's own getter. `f.FieldType` carries the field's value type through the rewrap.
   */
  private def fields[T](schema: Schema[T], get: OutputCaseWithLinks => T): List[SProductField[OutputCaseWithLinks]] =
    schema.schemaType match {
      case SProduct(fields) => fields.map(f => SProductField[OutputCaseWithLinks, f.FieldType](f.name, f.schema, c => f.get(get(c))))
      // A non-product schema contributes no fields, so its properties would silently drop out of
      // the combined schema.
      case _                => Nil
    }

  /**
   * Built by hand because `Schema.derived` would describe a nested `case` key that the format
   * never writes. The concatenation, with case fields first, matches the merged Writes.
   */
  implicit val schema: Schema[OutputCaseWithLinks] =
    // The SName gives the combined schema its own name in the docs rather than reusing a
    // component's name.
    Schema(
      SProduct(fields(OutputCase.schema, _.`case`) ++ fields(OutputObservableLinks.schema, c => OutputObservableLinks(c.linkedWith, c.linksCount))),
      Some(Schema.SName("OutputCaseWithLinks"))
    )
}
