/*
 * Describes how a new case is shared with one organization, with a play-json format and a tapir
 * schema for the request body.
 */
package org.cyvetra.thehive.dto.v1

import org.cyvetra.thehive.dto.String64
import play.api.libs.json.{Format, Json}
import sttp.tapir.Schema
import sttp.tapir.Schema.annotations.{description, encodedExample}

/**
 * The sharing of a new case with one organization.
 */
case class InputShare(
    @description("Name of the linked organization to share the case with.")
    @encodedExample("TheOrganization2")
    organisation: String64,
    @description("Whether the case is shared with the organization. `false` keeps the case unshared despite the organization-level sharing rules.")
    @encodedExample(true)
    share: Option[Boolean] = None,
    @description("Permission profile of the organization members on the case. Use `POST /api/v1/query` with `listProfile` to retrieve available profiles.")
    @encodedExample("analyst")
    profile: Option[String64] = None,
    @description("Task-sharing rule of the organization on the case: `manual` or `autoShare`.")
    @encodedExample("manual")
    taskRule: Option[String64] = None,
    @description("Observable-sharing rule of the organization on the case: `manual` or `autoShare`.")
    @encodedExample("manual")
    observableRule: Option[String64] = None
)

object InputShare {
  /**
   * Derived from the field annotations, which supply the descriptions and examples of the API
   * schema.
   */
  implicit val schema: Schema[InputShare] = Schema.derived
  /**
   * Only organisation is required; share, profile, taskRule and observableRule read as None when
   * absent. On reading, taskRule and observableRule accept any String64, so their values are not
   * limited to manual or autoShare here.
   */
  implicit val format: Format[InputShare] = Json.using[Json.WithDefaultValues].format[InputShare]
}
