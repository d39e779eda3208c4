/*
 * Request bodies for updating tags: one carries optional new label, description and colour, the
 * other only a hidden flag for taxonomy tags. Each companion supplies a Tapir schema, built from
 * the field annotations for API docs, and a Play JSON format for reading and writing the body.
 */
package org.cyvetra.thehive.dto.v1

import org.cyvetra.thehive.dto._
import play.api.libs.json.{Json, OFormat}
import sttp.tapir.generic.auto._
import sttp.tapir.Schema

/**
 * Every field is an Option, so a client sends only the attributes it wants changed.
 */
case class InputUpdateTag(
    @Schema.annotations.description(
      "New label text displayed on cases, alerts, and observables. Must not duplicate a name from any existing taxonomy in TheHive."
    )
    @Schema.annotations.encodedExample("ransomware")
    predicate: Option[String128] = None,
    @Schema.annotations.description("New description of the tag.")
    @Schema.annotations.encodedExample("Identifies ransomware-related cases and observables")
    description: Option[Description] = None,
    @Schema.annotations.description(
      "New hex color code for the tag's visual appearance. Must be a six-digit hex color preceded by `#`."
    )
    @Schema.annotations.encodedExample("#e8560a")
    colour: Option[Color] = None
)

object InputUpdateTag {
  implicit val schema: Schema[InputUpdateTag]      = Schema.derived
  /**
   * The macro format turns an absent or null key into None, and leaves None fields out when
   * writing.
   */
  implicit val format: OFormat[InputUpdateTag]     = Json.format[InputUpdateTag]
}

/**
 * Unlike InputUpdateTag, this body has no label, description or colour, only hidden.
 */
final case class InputUpdateTaxonomyTag(
    @Schema.annotations.description(
      "Whether the taxonomy tag should be hidden. Hidden taxonomy tags can't be added to cases, alerts, or observables, but stay attached to any that already have them. Omit to leave the current value unchanged."
    )
    @Schema.annotations.encodedExample(true)
    hidden: Option[Boolean] = None
)

object InputUpdateTaxonomyTag {
  implicit val schema: Schema[InputUpdateTaxonomyTag]  = Schema.derived
  implicit val format: OFormat[InputUpdateTaxonomyTag] = Json.format[InputUpdateTaxonomyTag]
}
