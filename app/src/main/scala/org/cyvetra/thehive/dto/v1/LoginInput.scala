/*
 * Sign-in request body, which Play JSON reads and writes through a macro-built format and tapir
 * describes through a derived schema carrying the field annotations.
 */
package org.cyvetra.thehive.dto.v1

import play.api.libs.json.{Json, OFormat}
import sttp.tapir.Schema
import sttp.tapir.Schema.annotations.{description, encodedExample}
import sttp.tapir.generic.auto._

/**
 * If the optional fields are missing from the JSON, they read as None.
 */
case class LoginInput(
    @description("Login used to sign in to TheHive. Typically an email address. If a default domain is configured in the [authentication settings](https://docs.vendor.example/administration/authentication/configure-authentication), a plain username is also accepted.")
    @encodedExample("lucas@example.com")
    user: String,
    @description("Password associated with `user`.")
    @encodedExample("Sup3rSecret!2025")
    password: String,
    @description("ID or name of the organization to log into. Must be an organization you belong to that isn't locked, or login fails. If omitted, TheHive uses your default organization when it isn't locked, otherwise an organization you belong to.")
    @encodedExample("TheOrganization")
    organisation: Option[String] = None,
    @description("Current code from your authenticator app. Required if multifactor authentication is enabled for `user`.")
    @encodedExample("123456")
    code: Option[String] = None
)

object LoginInput {
  /**
   * Field names become JSON keys as they are, so renaming a field changes the wire format.
   */
  implicit val format: OFormat[LoginInput] = Json.format[LoginInput]
  /**
   * Derivation puts the description and example annotations into the API schema.
   */
  implicit val schema: Schema[LoginInput]  = Schema.derived
}
