/*
 * Defines the JSON request and response shapes for links from a case to other cases or to external
 * URLs. Each case class gets a Play JSON OFormat and a tapir Schema in its companion. Input
 * classes are what a client sends to create a link. Output classes describe a stored link plus
 * details of its target, and Links groups both kinds for one response. The refined imports supply
 * the codecs that let Json.format and Schema.derived handle the refined field types.
 */
package org.cyvetra.thehive.dto.v1

import be.venneborg.refined.play.RefinedJsonFormats._
import org.cyvetra.scalligraph.EntityId
import org.cyvetra.thehive.dto._
import play.api.libs.json.{Json, OFormat}
import sttp.tapir.Schema
import sttp.tapir.Schema.annotations.{description, encodedExample, format}
import sttp.tapir.codec.refined._

import java.util.Date

/**
 * The backquoted `type` field keeps the JSON key as "type", because Json.format uses parameter
 * names as keys. Reading fails when either field is missing or its value doesn't decode to the
 * declared type.
 */
case class InputCaseLink(
    @description("|Label categorizing the link relationship.\n         |Use `GET /api/v1/case/link/types` to list existing types.\n         |A new type is created automatically if the provided name doesn't exist yet.".stripMargin)
    @encodedExample("Duplicate")
    `type`: String64,
    @description("|ID of the TheHive case to link to.\n         |Use `POST /api/v1/query` with `listCase` to search for cases and retrieve their IDs.".stripMargin)
    @encodedExample("~72637286")
    caseId: EntityId
)

object InputCaseLink {
  implicit val inputCaseLinkFormat: OFormat[InputCaseLink] = Json.format[InputCaseLink]
  implicit val inputCaseLinkSchema: Schema[InputCaseLink]  = Schema.derived
}

/**
 * Combines the link's own type and creation date with the target case's number, title, severity
 * and access kind. Play's default Date format writes _createdAt as epoch milliseconds, such as
 * 1747573920000.
 */
case class OutputCaseLink(
    @description("Label categorizing the link relationship.")
    @encodedExample("Duplicate")
    `type`: String64,
    @description("ID of the linked case.")
    @encodedExample("~72637286")
    caseId: EntityId,
    @description("Number of the linked case.")
    @encodedExample(1235)
    caseNumber: IntPositive,
    @description("Title of the linked case.")
    @encodedExample("Suspicious ransomware activity")
    caseTitle: String,
    @description("Severity level of the linked case.")
    @encodedExample(3)
    caseSeverity: Severity,
    @description("Date the link was created, as a Unix timestamp in milliseconds.")
    @encodedExample(1747573920000L)
    _createdAt: Date,
    @description("Visibility mode of the linked case.")
    @encodedExample("OrganisationAccessKind")
    caseAccessKind: AccessKind
)

object OutputCaseLink {
  implicit val outputCaseLinkFormat: OFormat[OutputCaseLink] = Json.format[OutputCaseLink]
  implicit val outputCaseLinkSchema: Schema[OutputCaseLink]  = Schema.derived
}

case class InputExternalLink(
    @description("|Label categorizing the link relationship.\n         |Use `GET /api/v1/case/link/types` to list existing types.\n         |A new type is created automatically if the provided name doesn't exist yet.".stripMargin)
    @encodedExample("MITRE ATT&CK")
    `type`: String64,
    @description("URL of the external resource to link to.")
    @encodedExample("https://attack.mitre.org/techniques/T1486/")
    @format("url")
    url: StringUrl
)

object InputExternalLink {
  implicit val inputExternalLinkFormat: OFormat[InputExternalLink] = Json.format[InputExternalLink]
  implicit val inputExternalLinkSchema: Schema[InputExternalLink]  = Schema.derived
}

/**
 * url is a plain String here, unlike the StringUrl used on input, so writing it needs no refined
 * codec.
 */
case class OutputExternalLink(
    @description("Label categorizing the link relationship.")
    @encodedExample("MITRE ATT&CK")
    `type`: String64,
    @description("URL of the external resource.")
    @encodedExample("https://attack.mitre.org/techniques/T1486/")
    @format("url")
    url: String,
    @description("Date the link was created, as a Unix timestamp in milliseconds.")
    @encodedExample(1747573920000L)
    _createdAt: Date
)

object OutputExternalLink {
  implicit val outputExternalLinkFormat: OFormat[OutputExternalLink] = Json.format[OutputExternalLink]
  implicit val outputExternalLinkSchema: Schema[OutputExternalLink]  = Schema.derived
}

/**
 * Both collections are Sets, so entries equal in every field collapse into one, and the JSON
 * arrays they become have no guaranteed order.
 */
case class Links(caseLinks: Set[OutputCaseLink], externalLinks: Set[OutputExternalLink])

object Links {
  implicit val LinksFormat: OFormat[Links] = Json.format[Links]
  implicit val LinksSchema: Schema[Links]  = Schema.derived
}
