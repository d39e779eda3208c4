/*
 * Defines the JSON request bodies for creating, updating and reassigning the owner of a dashboard,
 * plus the visibility enumeration that the create and update bodies share. Each case class has a
 * companion that derives a Play JSON OFormat to read the body and a tapir Schema to document it.
 * The field annotations feed the generated API docs. Both derivations depend on the implicit
 * formats and schemas for the constrained string types imported above. The two dashboard inputs
 * also need a local schema for their free-form JsObject definition.
 */
package org.cyvetra.thehive.dto.v1

import enumeratum.{Enum, EnumEntry, PlayInsensitiveJsonEnum}
import org.cyvetra.scalligraph.EntityIdOrName
import org.cyvetra.thehive.dto.{
  formatDescription,
  formatString32,
  formatString512,
  schemaDescription,
  schemaString32,
  schemaString512,
  Description,
  String32,
  String512
}
import play.api.libs.json.{JsObject, Json, OFormat}
import sttp.tapir.Schema.annotations.{default, description, encodedExample}
import sttp.tapir.codec.enumeratum._
import sttp.tapir.{Schema => TapirSchema}

sealed trait DashboardStatus extends EnumEntry
/**
 * PlayInsensitiveJsonEnum reads entry names without regard to case, so "shared" and "SHARED" both
 * parse to Shared, and an unknown name fails the JSON read.
 */
object DashboardStatus extends Enum[DashboardStatus] with PlayInsensitiveJsonEnum[DashboardStatus] {
  case object Private extends DashboardStatus
  case object Shared  extends DashboardStatus
  case object Deleted extends DashboardStatus

  /**
   * findValues is a macro that collects the case objects declared in this object, so a new status
   * only needs a new case object here.
   */
  override def values: IndexedSeq[DashboardStatus] = findValues
}

/**
 * Body for dashboard creation. The derived format maps Option fields to optional keys, so title,
 * description, status and definition must be present. The group and version keys may be omitted,
 * and each then reads as None.
 */
case class InputCreateDashboard(
    @description("Title of the dashboard.")
    @encodedExample("Cases overview")
    title: String512,
    @description("Group used to categorize the dashboard on the dashboards list.")
    @default(None, Some("default"))
    @encodedExample("Security operations")
    group: Option[String32] = None,
    @description("Description of the dashboard.")
    @encodedExample("Overview of open cases across the organization, grouped by severity and status.")
    description: Description,
    @description("""Visibility of the dashboard: `Private` restricts access to
        |you, `Shared` makes it visible to your entire organization.
        |`Deleted` has no effect on creation and behaves like
        |`Private`.""".stripMargin)
    status: DashboardStatus,
    @description("""Widget layout and configuration for the dashboard, structured
        |as rows of widgets. Each widget defines a chart type, the
        |entity it queries, and its display options. This structure
        |isn't formally documented: the simplest way to build a valid
        |value is to create a dashboard from TheHive web interface,
        |then retrieve it with `GET /api/v1/dashboard/{dashboardId}`
        |and use its `definition` value as a starting point.""".stripMargin)
    @encodedExample("""{"period":"last3Months","items":[{"type":"container","items":[{"id":"wdgt-1a2b3c","type":"counter","options":{"title":"Open cases","entity":"case","periodDateField":"_createdAt","filters":[],"series":[{"agg":"count","type":"bar","query":{},"label":"Open cases"}]}}]}]}""")
    definition: JsObject,
    @description("""Version of the dashboard definition format. The current
        |format is `1`. Older values indicate a legacy definition
        |that must be converted before use.""".stripMargin)
    @default(None, Some(1))
    @encodedExample(1)
    version: Option[Int]
)

object InputCreateDashboard {
  /**
   * Tapir cannot derive a schema for Play's JsObject, so this supplies an open object schema, kept
   * private to this companion. It is declared before schema because object vals initialise from
   * top to bottom, and derivation would otherwise pick up an uninitialised value.
   */
  implicit private val schemaForJsObject: TapirSchema[JsObject] = TapirSchema.anyObject
  implicit val format: OFormat[InputCreateDashboard]            = Json.format[InputCreateDashboard]
  implicit val schema: TapirSchema[InputCreateDashboard]        = TapirSchema.derived
}

/**
 * Partial update body. Every field defaults to None, and an absent key also reads as None, which
 * leaves that property unchanged. A body of {} therefore parses to an instance with all six fields
 * set to None.
 */
case class InputUpdateDashboard(
    @description("New title for the dashboard. Leave unset to keep the current title.")
    @encodedExample("Cases overview")
    title: Option[String512] = None,
    @description("New group used to categorize the dashboard. Leave unset to keep the current group.")
    @encodedExample("Security operations")
    group: Option[String32] = None,
    @description("New description for the dashboard. Leave unset to keep the current description.")
    @encodedExample("Overview of open cases across the organization, grouped by severity and status.")
    description: Option[Description] = None,
    @description("""New widget layout and configuration for the dashboard,
        |structured as rows of widgets. Leave unset to keep the
        |current definition. This structure isn't formally
        |documented: the simplest way to build a valid value is to
        |edit the dashboard from TheHive web interface, then retrieve
        |it with `GET /api/v1/dashboard/{dashboardId}` and use its
        |`definition` value as a starting point.""".stripMargin)
    @encodedExample("""{"period":"last3Months","items":[{"type":"container","items":[{"id":"wdgt-1a2b3c","type":"counter","options":{"title":"Open cases","entity":"case","periodDateField":"_createdAt","filters":[],"series":[{"agg":"count","type":"bar","query":{},"label":"Open cases"}]}}]}]}""")
    definition: Option[JsObject] = None,
    @description("""New visibility for the dashboard: `Private` restricts access
        |to you, `Shared` makes it visible to your entire organization.
        |Setting this to `Deleted` deletes the dashboard. Leave unset
        |to keep the current visibility.""".stripMargin)
    status: Option[DashboardStatus] = None,
    @description("""New version number for the dashboard definition format.
        |Leave unset to keep the current version.""".stripMargin)
    @encodedExample(1)
    version: Option[Int] = None
)
object InputUpdateDashboard {
  /**
   * Same open-object schema as in the create companion, placed before the derived schema for the
   * same initialisation-order reason.
   */
  implicit private val schemaForJsObject: TapirSchema[JsObject] = TapirSchema.anyObject
  implicit val format: OFormat[InputUpdateDashboard]            = Json.format[InputUpdateDashboard]
  implicit val schema: TapirSchema[InputUpdateDashboard]        = TapirSchema.derived
}

/**
 * Body for reassigning dashboard ownership. The user value is read and documented through the
 * implicit JSON format and schema for EntityIdOrName.
 */
case class InputChangeDashboardOwnership(
    @description("""Id or login of the user who should become the new dashboard
        |owner. Must match an existing user in your organization. Use
        |`POST /api/v1/query` with `listUser` to retrieve available
        |users, their IDs, and logins.""".stripMargin)
    @encodedExample("analyst@example.com")
    user: EntityIdOrName
)
object InputChangeDashboardOwnership {
  /**
   * This body has no JsObject field, so no local schema override is needed before derivation.
   */
  implicit val format: OFormat[InputChangeDashboardOwnership]     = Json.format[InputChangeDashboardOwnership]
  implicit val schema: TapirSchema[InputChangeDashboardOwnership] = TapirSchema.derived
}
