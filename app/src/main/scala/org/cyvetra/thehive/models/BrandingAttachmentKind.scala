/*
 * Defines the three image slots a branding can carry, readable from Play JSON case-insensitively
 * and mapped to a String for storage.
 */
package org.cyvetra.thehive.models

import enumeratum.{Enum, EnumEntry, PlayInsensitiveJsonEnum}
import org.cyvetra.scalligraph.models.{SingleMapping, UMapping}

sealed trait BrandingAttachmentKind extends EnumEntry

case object BrandingAttachmentKind extends Enum[BrandingAttachmentKind] with PlayInsensitiveJsonEnum[BrandingAttachmentKind] {
  /**
   * findValues collects the case objects below, so adding a slot needs only a new case object.
   */
  val values: IndexedSeq[BrandingAttachmentKind] = findValues
  case object loginLogo extends BrandingAttachmentKind
  case object menuLogo  extends BrandingAttachmentKind
  case object favicon   extends BrandingAttachmentKind

  implicit val mapping: SingleMapping[BrandingAttachmentKind, String] = UMapping.enumeratum(BrandingAttachmentKind)
}
