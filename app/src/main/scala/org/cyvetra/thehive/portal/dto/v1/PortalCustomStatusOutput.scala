/*
 * Describes a custom status returned to portal clients, with a Play JSON format and a tapir schema
 * both derived from its fields.
 */
package org.cyvetra.thehive.portal.dto.v1

import com.gu.ai.x.play.json.Encoders.encoder
import com.gu.ai.x.play.json.Jsonx
import play.api.libs.json.OFormat
import sttp.tapir.Schema
import sttp.tapir.generic.auto._

import java.util.Date

case class PortalCustomStatusOutput(
    _id: String,
    _type: String,
    _createdAt: Date,
    _createdBy: String,
    hidden: Boolean,
    value: String,
    stage: String,
    colour: Option[String],
    order: Option[Int]
)

/**
 * Keeping both implicits in the companion lets JSON encoding and endpoint schemas find them
 * without extra imports.
 */
object PortalCustomStatusOutput {
  implicit val format: OFormat[PortalCustomStatusOutput] = Jsonx.formatCaseClass[PortalCustomStatusOutput]
  implicit val schema: Schema[PortalCustomStatusOutput]  = Schema.derived
}
