/*
 * Defines the IMAP provider settings returned by the email intake API, along with a Play JSON
 * format and a Tapir schema derived from the same case class so the serialized shape and the
 * documented shape stay aligned.
 */
package org.cyvetra.thehive.connector.emailintake.dto.v1

import play.api.libs.json.{Json, OFormat}
import sttp.tapir.Schema
import sttp.tapir.Schema.annotations.{description, encodedExample}

object OutputEmailIntakeImapProvider {
  /**
   * Schema.derived picks up the field annotations, so the descriptions and examples appear in the
   * generated API docs.
   */
  implicit val schema: Schema[OutputEmailIntakeImapProvider] = Schema.derived
  /**
   * Option fields are left out of the JSON when None and read back as None when absent;
   * certificates also need an implicit format for OutputEmailIntakeSSLCert.
   */
  implicit val format: OFormat[OutputEmailIntakeImapProvider] = Json.format[OutputEmailIntakeImapProvider]
}

/**
 * Only name is required.
 */
case class OutputEmailIntakeImapProvider(
    @description("Email provider name.") @encodedExample("imap") name: String,
    @description("Hostname of the IMAP server.") @encodedExample("outlook.office365.com") host: Option[String],
    @description("IMAP protocol variant.") @encodedExample("imap") protocol: Option[String],
    @description("Port number for the IMAP server.") @encodedExample(993) port: Option[Int],
    @description("Indicates whether SSL is enabled for the IMAP connection.") @encodedExample(true) ssl: Option[Boolean],
    @description("Indicates whether STARTTLS is enabled for the IMAP connection.") @encodedExample(false) startTLS: Option[Boolean],
    @description("Indicates whether host name verification is enabled for the SSL connection.") @encodedExample(true) checkServerIdentity: Option[Boolean],
    @description("PEM certificate authority certificates trusted for the IMAP server SSL connection.") certificates: Option[List[OutputEmailIntakeSSLCert]]
)
