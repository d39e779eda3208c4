/*
 * Defines the case record returned by the portal's v1 API, with companion implicits that let Play
 * JSON serialize it and Tapir describe it in generated API schemas.
 */
package org.cyvetra.thehive.portal.dto.v1

import com.gu.ai.x.play.json.Encoders.encoder
import com.gu.ai.x.play.json.Jsonx
import play.api.libs.json.{JsObject, OFormat}
import sttp.tapir.Schema
import sttp.tapir.json.play.schemaForPlayJsObject

import java.util.Date
import scala.collection.SortedSet

/**
 * Only some optional fields have defaults: inProgressDate, closedDate and customStatus have none,
 * so every construction must pass them, even as None.
 */
case class PortalOutputCase(
    _id: String,
    _type: String,
    _createdBy: String,
    _updatedBy: Option[String] = None,
    _createdAt: Date,
    _updatedAt: Option[Date] = None,
    @Schema.annotations.description(
      "An incremental number to reference the case. This field can be used in the apis in place of the _id"
    )
    number: Int,
    title: String,
    description: String,
    severity: Int,
    severityLabel: String,
    startDate: Date,
    endDate: Option[Date] = None,
    tags: SortedSet[String] = SortedSet.empty[String],
    flag: Boolean,
    status: String,
    @Schema.annotations.description(
      "The value of the stage depends on the status of the case. Can be one of 'New' 'InProgress' or 'Closed'"
    )
    stage: String,
    summary: Option[String] = None,
    customFields: Seq[PortalOutputCustomFieldValue] = Seq.empty,
    newDate: Date,
    inProgressDate: Option[Date],
    closedDate: Option[Date],
    customStatus: Option[PortalCustomStatusOutput]
)

object PortalOutputCase {
  /**
   * A Tapir schema for JsObject, in scope for the derivation below; it is declared before schema
   * because object vals initialize in order.
   */
  implicit val schemaJson: Schema[JsObject]          = schemaForPlayJsObject
  /**
   * Jsonx builds the format from all 23 constructor fields.
   */
  implicit val format: OFormat[PortalOutputCase]     = Jsonx.formatCaseClass[PortalOutputCase]
  /**
   * Derived from the fields, carrying the descriptions annotated on number and stage into the
   * docs.
   */
  implicit val schema: Schema[PortalOutputCase]      = Schema.derived
}
