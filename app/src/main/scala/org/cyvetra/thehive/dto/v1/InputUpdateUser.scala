/*
 * Defines the JSON body of a user update request, in which every field is an Option. The companion
 * object derives two things from the case class. One is a Play JSON format that reads and writes
 * the body. The other is a Tapir schema for the API documentation, which takes its field
 * descriptions and examples from the annotations. Both derivations resolve the imported formats
 * and schemas for the length-limited string types and the email address type as implicits.
 */
package org.cyvetra.thehive.dto.v1

import com.gu.ai.x.play.json.Encoders.encoder
import com.gu.ai.x.play.json.Jsonx
import org.cyvetra.scalligraph.models.UpdateOrDelete
import org.cyvetra.thehive.dto.{
  formatEmailAddress,
  formatString128,
  formatString64,
  schemaEmailAddress,
  schemaString128,
  schemaString64,
  EmailAddress,
  String128,
  String64
}
import play.api.libs.json.OFormat
import sttp.tapir.Schema.annotations.{description, encodedExample}
import sttp.tapir.codec.enumeratum._
import sttp.tapir.generic.auto._
import sttp.tapir._

/**
 * Every field except `type` defaults to None, so Scala code that builds this class must still pass
 * `type` explicitly. The email field is the only one that nests UpdateOrDelete inside its Option.
 */
case class InputUpdateUser(
    @description("New display name for the user account.")
    @encodedExample("Emma Analyst")
    name: Option[String128] = None,
    @description(
      "Organization context when updating the profile. Must match an existing organization the user belongs to. Use `POST /api/v1/query` with `listUser` and `extraData: [\"organisations\"]` to retrieve the organizations the user belongs to."
    )
    @encodedExample("TheOrganization")
    organisation: Option[String128] = None,
    @description(
      "New permission profile for the user in the specified organization. Must match an existing profile. Use `GET /api/v1/profile` to list available profiles."
    )
    @encodedExample("analyst")
    profile: Option[String64] = None,
    @description("Locks or unlocks the user account. A locked account can't sign in or use the API. Requires `manageUser` permission.")
    @encodedExample(false) locked: Option[Boolean] = None,
    @description(
      "Avatar image as a raw Base64-encoded string. Always stored as JPEG regardless of the source format. Set to `null` or an empty string to remove the current avatar."
    )
    @encodedExample("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==")
    avatar: Option[String] = None,
    @description("Email address for sending notifications. Set to `null` to remove the current address.")
    @encodedExample("emma@example.com")
    email: Option[UpdateOrDelete[EmailAddress]] = None,
    @description(
      "New default organization for the user account. Must match an organization the user already belongs to. Use `POST /api/v1/query` with `listUser` and `extraData: [\"organisations\"]` to retrieve the organizations the user belongs to."
    )
    @encodedExample("TheOrganization")
    defaultOrganisation: Option[String128] = None,
    @description(
      "Type of user account. Normal accounts can use the web interface and the API. Service accounts authenticate exclusively with an API key and can't sign in to the web interface. External accounts access TheHive through the Portal (requires a Platinum or One license). A user's type can't be changed to or from `External` after creation."
    )
    @encodedExample("Normal")
    `type`: Option[UserType]
)

/**
 * Holds the implicit JSON format and schema so that callers find them without importing them.
 */
object InputUpdateUser {
  /**
   * When reading, formatCaseClassUseDefaults fills each absent field that has a default with that
   * default, which here is None.
   */
  implicit val format: OFormat[InputUpdateUser] = Jsonx.formatCaseClassUseDefaults[InputUpdateUser]
  /**
   * The imported generic auto and enumeratum schema support supply any field schemas that are not
   * imported explicitly.
   */
  implicit val schema: Schema[InputUpdateUser]  = Schema.derived
}
