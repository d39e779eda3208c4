/*
 * Describes an email intake provider in API output as its name plus its connection kind, with a
 * tapir schema for API documentation and a Play JSON format for serialization.
 */
package org.cyvetra.thehive.connector.emailintake.dto.v1

import play.api.libs.json.Json
import sttp.tapir.Schema
import sttp.tapir.Schema.annotations.{description, encodedExample}
import sttp.tapir.generic.auto.schemaForCaseClass

case class OutputRichEmailIntakeProvider(
    @description("Name of the email provider.")
    @encodedExample("office365")
    name: EmailIntakeProviderName,
    @description("Connection kind of the provider: `imap` for IMAP-based providers, `api` for API-based providers.")
    @encodedExample("imap")
    _kind: EmailIntakeConfigKind
)

object OutputRichEmailIntakeProvider {
    implicit val schema: Schema[OutputRichEmailIntakeProvider] = Schema.derived
    /**
     * The macro maps each field name unchanged to a JSON key, so the kind appears under "_kind".
     */
    implicit val format                                        = Json.format[OutputRichEmailIntakeProvider]
}
