/*
 * Defines the request and response bodies of the organisation API: creating and partly updating an
 * organisation, linking it to one or many others, and the organisation, link and sharing-profile
 * views sent back. Each case class pairs a Play JSON OFormat, which reads and writes the body,
 * with a tapir Schema derived from the same fields, whose `description` and `encodedExample`
 * annotations feed the generated API docs. The formats differ in how they treat absent keys. The
 * Jsonx and `WithDefaultValues` formats fill in the declared defaults, while plain `Json.format`
 * tolerates only missing `Option` fields. A field added to a class therefore needs a default if
 * bodies that omit it must still decode.
 */
package org.cyvetra.thehive.dto.v1

import com.gu.ai.x.play.json.Encoders.encoder
import com.gu.ai.x.play.json.Jsonx
import org.cyvetra.thehive.dto._
import play.api.libs.json.{JsObject, Json, OFormat}
import sttp.model.Part
import sttp.tapir.Schema.annotations.{description, encodedExample}
import sttp.tapir.json.play._
import sttp.tapir.{Schema, TapirFile}

import java.util.Date

/**
 * Only `name` and `description` have no default, so a body lacking either fails to decode.
 * `{"name": "A", "description": "B"}` decodes with both sharing rules and the avatar as None. The
 * avatar here is a multipart file part, unlike the Base64 string that the update body takes.
 */
case class InputCreateOrganisation(
    @description("Name of the organization.")
    @encodedExample("TheOrganization")
    name: String64,
    @description("Description of the organization.")
    @encodedExample("Security operations center of the Paris office.")
    description: Description,
    @description("Task-sharing rule of the organization: `manual` or `autoShare`.")
    @encodedExample("manual")
    taskRule: Option[String64] = None,
    @description("Observable-sharing rule of the organization: `manual` or `autoShare`.")
    @encodedExample("manual")
    observableRule: Option[String64] = None,
    @description("Avatar image of the organization. Only in a multipart request, as the `avatar` part.")
    avatar: Option[Part[TapirFile]] = None
)

object InputCreateOrganisation {
  /**
   * Jsonx builds the format with the imported name encoder in scope and substitutes the declared
   * defaults for absent keys.
   */
  implicit val format: OFormat[InputCreateOrganisation] = Jsonx.formatCaseClassUseDefaults[InputCreateOrganisation]
  /**
   * Derived from the fields and their annotations, so it describes the same JSON shape as the
   * format above and must stay in step with it when fields change.
   */
  implicit val schema: Schema[InputCreateOrganisation]  = Schema.derived
}

/**
 * Every field is optional: only the given ones change.
 */
case class InputUpdateOrganisation(
    @description("New name of the organization.")
    @encodedExample("TheOrganization")
    name: Option[String64] = None,
    @description("New description of the organization.")
    @encodedExample("Security operations center of the Paris office.")
    description: Option[Description] = None,
    @description("New task-sharing rule: `manual` or `autoShare`.")
    @encodedExample("autoShare")
    taskRule: Option[String64] = None,
    @description("New observable-sharing rule: `manual` or `autoShare`.")
    @encodedExample("autoShare")
    observableRule: Option[String64] = None,
    @description("Locks or unlocks the organization. The users of a locked organization can't sign in to it.")
    @encodedExample(false)
    locked: Option[Boolean] = None,
    @description("Avatar image as a raw Base64-encoded string. Set to an empty string to remove the current avatar.")
    avatar: Option[String] = None
)

object InputUpdateOrganisation {
  /**
   * `WithDefaultValues` gives an absent key the field's default, and every field here defaults to
   * None. So `{}` decodes to an update that changes nothing, and `{"locked": true}` to one where
   * only `locked` is Some(true). An empty `avatar` string still decodes as Some(""), which keeps a
   * removal request apart from an absent avatar.
   */
  implicit val format: OFormat[InputUpdateOrganisation] = Json.using[Json.WithDefaultValues].format[InputUpdateOrganisation]
  implicit val schema: Schema[InputUpdateOrganisation]  = Schema.derived
}

/**
 * The sharing profiles applied in each direction of a link; without them, the `default` profile.
 */
case class InputOrganisationLink(
    @description("Sharing profile that the organization applies when it shares a case with the linked one.")
    @encodedExample("default")
    linkType: Option[String64] = None,
    @description("Sharing profile that the linked organization applies when it shares a case with this one.")
    @encodedExample("default")
    otherLinkType: Option[String64] = None
)

object InputOrganisationLink {
  /**
   * Both profiles default to None, so an empty object is a valid link request. The format leaves
   * them as None and supplies no fallback profile itself.
   */
  implicit val format: OFormat[InputOrganisationLink] = Json.using[Json.WithDefaultValues].format[InputOrganisationLink]
  implicit val schema: Schema[InputOrganisationLink]  = Schema.derived
}

/**
 * `organisations` has no default, so a body without it fails to decode. `{"organisations": []}`
 * decodes to an empty list of targets.
 */
case class InputOrganisationBulkLink(
    @description("Names or IDs of the organizations to link with; they replace the current links.")
    @encodedExample("[\"TheOrganization1\", \"TheOrganization2\"]")
    organisations: Seq[String64],
    @description("Sharing profile that the organization applies to the linked ones.")
    @encodedExample("default")
    linkType: Option[String64] = None,
    @description("Sharing profile that the linked organizations apply to this one.")
    @encodedExample("default")
    otherLinkType: Option[String64] = None
)

object InputOrganisationBulkLink {
  /**
   * Same defaulting as the single link: absent profiles read as None, and only `organisations` is
   * required.
   */
  implicit val format: OFormat[InputOrganisationBulkLink] = Json.using[Json.WithDefaultValues].format[InputOrganisationBulkLink]
  implicit val schema: Schema[InputOrganisationBulkLink]  = Schema.derived
}

/**
 * Response view of one link. Unlike the input classes, both profiles are required strings rather
 * than options.
 */
case class OutputOrganisationLink(
    @description("Name of the linked organization.")
    @encodedExample("TheOrganization2")
    toOrganisation: String,
    @description("Sharing profile that the organization applies to the linked one.")
    @encodedExample("default")
    linkType: String,
    @description("Sharing profile that the linked organization applies to this one.")
    @encodedExample("default")
    otherLinkType: String
)

object OutputOrganisationLink {
  /**
   * Plain `Json.format` applies no defaults, so reading needs all three keys.
   */
  implicit val format: OFormat[OutputOrganisationLink] = Json.format[OutputOrganisationLink]
  implicit val schema: Schema[OutputOrganisationLink]  = Schema.derived
}

/**
 * Required on read: the metadata fields, `name`, `description`, both rules and `locked`. `links`,
 * `avatar`, `_updatedBy`, `_updatedAt` and `extraData` have defaults. The `Date` fields go through
 * Play JSON's default date writes, which emit milliseconds since the epoch, matching the Unix
 * timestamps in the descriptions.
 */
case class OutputOrganisation(
    @description("Internal unique identifier of the organization.")
    @encodedExample("~4104")
    _id: String,
    @description("Entity type, always `Organisation`.")
    @encodedExample("Organisation")
    _type: String,
    @description("Login of the user who created the organization.")
    @encodedExample("admin@example.com")
    _createdBy: String,
    @description("Login of the user who last updated the organization.")
    @encodedExample("admin@example.com")
    _updatedBy: Option[String] = None,
    @description("Date and time when the organization was created. Returned as a Unix timestamp in milliseconds.")
    @encodedExample(1737020400000L)
    _createdAt: Date,
    @description("Date and time when the organization was last updated. Returned as a Unix timestamp in milliseconds.")
    @encodedExample(1737025800000L)
    _updatedAt: Option[Date] = None,
    @description("Name of the organization.")
    @encodedExample("TheOrganization")
    name: String,
    @description("Description of the organization.")
    @encodedExample("Security operations center of the Paris office.")
    description: String,
    @description("Task-sharing rule of the organization.")
    @encodedExample("manual")
    taskRule: String,
    @description("Observable-sharing rule of the organization.")
    @encodedExample("manual")
    observableRule: String,
    @description("Links of the organization to the other ones.")
    links: Seq[OutputOrganisationLink] = Nil,
    @description("Path of the avatar image of the organization.")
    @encodedExample("api/v1/organisation/~4104/avatar/4b2a4f1c")
    avatar: Option[String] = None,
    @description("Whether the organization is locked.")
    @encodedExample(false)
    locked: Boolean,
    @description("Extra data fields populated when specific keys are requested in the `extraData` query parameter.")
    extraData: JsObject = JsObject.empty
)

object OutputOrganisation {
  /**
   * Jsonx applies the defaults on read. JSON with no `links` key yields Nil, and JSON without
   * `extraData` yields an empty object.
   */
  implicit val format: OFormat[OutputOrganisation] = Jsonx.formatCaseClassUseDefaults[OutputOrganisation]
  implicit val schema: Schema[OutputOrganisation]  = Schema.derived
}

/**
 * Every field is required, both in the class and, through plain `Json.format`, in the JSON it
 * reads.
 */
case class OutputSharingProfile(
    @description("Name of the sharing profile.")
    @encodedExample("default")
    name: String,
    @description("Description of the sharing profile.")
    @encodedExample("Share the case with the analyst profile and share tasks and observables manually.")
    description: String,
    @description("Whether the case is shared automatically with the linked organization.")
    @encodedExample(true)
    autoShare: Boolean,
    @description("Whether the sharing of a case made with this profile can be changed afterwards.")
    @encodedExample(false)
    editable: Boolean,
    @description("Permission profile of the linked organization on the shared case.")
    @encodedExample("analyst")
    permissionProfile: String,
    @description("Task-sharing rule of the shared case.")
    @encodedExample("manual")
    taskRule: String,
    @description("Observable-sharing rule of the shared case.")
    @encodedExample("manual")
    observableRule: String
)

object OutputSharingProfile {
  implicit val format: OFormat[OutputSharingProfile] = Json.format[OutputSharingProfile]
  implicit val schema: Schema[OutputSharingProfile]  = Schema.derived
}
