/*
 * Describes a mailbox intake configuration as returned to API clients: a tapir schema documents
 * its shape and a hand-written Play JSON writer turns it into a JSON object. The writer only
 * serialises, while the schema is derived from the case class fields and their annotations. Both
 * must be kept in step when a field is added.
 */
package org.cyvetra.thehive.connector.emailintake.dto.v1

import play.api.libs.json._
import sttp.tapir._
import sttp.tapir.Schema.annotations._

import java.util.Date

/**
 * The description and encodedExample annotations feed only the tapir schema. They do not affect
 * the JSON the writer produces.
 */
case class OutputEmailIntakeConfig(
    @description("Unique identifier of the mailbox configuration.")
    @encodedExample("~84123")
    id: String,
    @description("Display name of the mailbox configuration.")
    @encodedExample("SOC Mailbox - Office 365")
    name: String,
    @description("Mailbox connection settings.")
    mailbox: OutputEmailIntakeMailbox,
    @description("Organizations where emails from this mailbox create alerts.")
    @encodedExample("[\"TheOrganization\"]")
    organisations: Seq[String],
    @description("Indicates whether this mailbox configuration is active.")
    @encodedExample(true)
    enabled: Boolean,
    @description("Creation date of the configuration, as a Unix timestamp in milliseconds.")
    @encodedExample(1703174400000L)
    createdAt: Date,
    @description("Alert metadata applied to alerts created from emails in this mailbox.")
    alertProperties: OutputEmailIntakeAlertProperties
)

object OutputEmailIntakeConfig {
  /**
   * Derived at compile time from the field names and annotations. A field renamed here must also
   * be renamed in the writer's keys.
   */
  implicit val schema: Schema[OutputEmailIntakeConfig] = Schema.derived
  /**
   * Keys are written by hand in a fixed order. The mailbox is rendered through its own asJson call
   * rather than an implicit writer. The alert properties need an implicit writer in scope.
   */
  implicit val writes: OWrites[OutputEmailIntakeConfig] = OWrites[OutputEmailIntakeConfig](c =>
    Json.obj(
      "id"              -> c.id,
      "name"            -> c.name,
      "mailbox"         -> c.mailbox.asJson,
      "organisations"   -> c.organisations,
      "enabled"         -> c.enabled,
      "createdAt"       -> c.createdAt,
      "alertProperties" -> c.alertProperties
    )
  )
  // Output-only: no Reads are provided
  implicit val format: OFormat[OutputEmailIntakeConfig] = OFormat(null, writes)
}
