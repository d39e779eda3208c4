/*
 * Defines the v1 request body for creating a user account. The same case class is read from JSON
 * through Play JSON and is described in the API docs through a Tapir schema. The field annotations
 * feed only the schema. Request parsing goes through the companion's format.
 */
package org.cyvetra.thehive.dto.v1

import com.gu.ai.x.play.json.Encoders.encoder
import com.gu.ai.x.play.json.Jsonx
import org.cyvetra.thehive.dto._
import play.api.libs.json.OFormat
import sttp.model.Part
import sttp.tapir.Schema.annotations.{default, description, encodedExample}
import sttp.tapir.codec.enumeratum._
import sttp.tapir.{Schema, TapirFile}

case class InputCreateUser(
    @description("Login name for the user account, used to sign in. Must be a valid email address.")
    @encodedExample("sami@example.com")
    login: EmailAddress,
    @description("Display name for the user account.")
    @encodedExample("Sami Analyst")
    name: String128,
    @description("Email address for sending notifications.")
    @encodedExample("sami@example.com")
    email: Option[EmailAddress],
    @description("Initial password for the user account.")
    @encodedExample("Str0ngP@ssw0rd!")
    password: Option[String128],
    @description(
      "Permission profile for the user in the organization. Must match an existing profile. Use `GET /api/v1/profile` to list available profiles."
    )
    @encodedExample("analyst")
    profile: String64,
    @description(
      "Organization the user belongs to. Must match an existing organization. Use `POST /api/v1/query` with `listOrganisation` to retrieve available organizations."
    )
    @encodedExample("TheOrganization")
    organisation: Option[String128],
    @description(
      "Not used in JSON requests. To set an avatar after account creation, use `PATCH /api/v1/user/{userId}` with the `avatar` field as a base64-encoded data URI."
    )
    avatar: Option[Part[TapirFile]] = None,
    @description(
      "Type of user account. Normal accounts can use the web interface and the API. Service accounts authenticate exclusively with an API key and can't sign in to the web interface. External accounts access TheHive through the Portal (requires a Platinum or One license)."
    )
    @default(None, Some("Normal"))
    @encodedExample("Normal")
    `type`: Option[UserType]
)

/**
 * Holds the implicits that the JSON and Tapir machinery resolve for this type.
 */
object InputCreateUser {
  // Missing fields fall back to the case class defaults when reading
  implicit val format: OFormat[InputCreateUser] = Jsonx.formatCaseClassUseDefaults[InputCreateUser]
  /**
   * Builds the schema from the field list and its annotations. The enumeratum codec import
   * supplies the schema for `UserType`.
   */
  implicit val schema: Schema[InputCreateUser]  = Schema.derived
}
