package org.cyvetra.thehive.dto.v0

import play.api.libs.json.{JsObject, Json, OFormat}

import java.util.Date

/**
 * An audit as the v0 API gives it: `base` tells the main action of a request from its side
 * effects; `object` and `context` are the audited entity and its context, when they still exist.
 */
case class OutputAudit(
    _id: String,
    id: String,
    createdBy: String,
    createdAt: Date,
    _type: String,
    base: Boolean,
    details: JsObject,
    objectId: String,
    objectType: String,
    operation: String,
    requestId: String,
    rootId: String,
    startDate: Date,
    `object`: Option[JsObject],
    context: Option[JsObject]
)

object OutputAudit {
  implicit val format: OFormat[OutputAudit] = Json.format[OutputAudit]
}
