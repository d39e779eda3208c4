/*
 * Describes the request body for handing a case to another organisation, and derives from one case
 * class both the tapir schema (API docs and validation) and the Play JSON format. Only
 * `organisation` is required. The other three fields default to None. The annotations on the
 * fields feed the schema only, not the JSON format.
 */
package org.cyvetra.thehive.dto.v1

import org.cyvetra.scalligraph.EntityIdOrName
import play.api.libs.json.{Json, OFormat}
import sttp.tapir.Schema
import sttp.tapir.Schema.annotations.{description, encodedExample, validate}
import sttp.tapir.Validator.enumeration

/**
  * Request body for changing the ownership of a case from the current owner organization
  * to another organization. The current owner can optionally keep access via a retained
  * sharing profile, and task/observable sharing rules can be customised for the new owner.
  */
case class InputChangeCaseOwnership(
    @description("""Name or ID of the organization to set as the new case owner.
        |Must match an existing organization.
        |Use `POST /api/v1/query` with `listOrganisation` to list available organizations.""".stripMargin)
    @encodedExample("TheOrganization")
    organisation: EntityIdOrName,
    @description("""Name or ID of the sharing permission profile to assign to the current owner organization
        |so it retains access to the case after ownership transfers. If omitted, the
        |current owner loses all access. Must match an existing profile.
        |Use `POST /api/v1/query` with `listProfile` to list available profiles.""".stripMargin)
    @encodedExample("analyst")
    keepProfile: Option[EntityIdOrName] = None,
    @description(
      "Enum: `autoShare` `manual`<br>Task-sharing rule for the new owner organization: " +
        "`autoShare` shares new tasks with every sharing organization automatically, " +
        "`manual` requires explicit sharing per task."
    )
    @validate(enumeration(List(None, Some("autoShare"), Some("manual"))))
    @encodedExample("manual")
    taskRule: Option[String] = None,
    @description(
      "Enum: `autoShare` `manual`<br>Observable-sharing rule for the new owner organization: " +
        "`autoShare` shares new observables with every sharing organization automatically, " +
        "`manual` requires explicit sharing per observable."
    )
    @validate(enumeration(List(None, Some("autoShare"), Some("manual"))))
    @encodedExample("manual")
    observableRule: Option[String] = None
)

/**
 * Keeping both implicits in the companion lets tapir and Play find them through implicit scope
 * without an import.
 */
object InputChangeCaseOwnership {
  /**
   * Derivation reads the annotations, so the enum validators accept None and reject any string
   * other than `autoShare` or `manual`.
   */
  implicit val schema: Schema[InputChangeCaseOwnership] = Schema.derived
  /**
   * Missing fields take their declared defaults, so `{"organisation":"TheOrganization"}` decodes
   * with `keepProfile`, `taskRule` and `observableRule` all None. This format applies no enum
   * check of its own.
   */
  implicit val format: OFormat[InputChangeCaseOwnership] =
    Json.using[Json.WithDefaultValues].format[InputChangeCaseOwnership]
}
