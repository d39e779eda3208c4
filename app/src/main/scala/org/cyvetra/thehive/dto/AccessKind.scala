/*
 * Defines a closed set of four access kinds, which the mixed-in enumeratum traits turn into
 * case-insensitive Play JSON and Tapir codecs.
 */
package org.cyvetra.thehive.dto

import enumeratum._
import sttp.tapir.codec.enumeratum.TapirCodecEnumeratum

sealed trait AccessKind extends EnumEntry

case object AccessKind extends Enum[AccessKind] with PlayInsensitiveJsonEnum[AccessKind] with TapirCodecEnumeratum {
  case object OrganisationAccessKind extends AccessKind
  case object UserAccessKind         extends AccessKind
  case object ExternalAccessKind     extends AccessKind
  case object AllExternalAccessKind  extends AccessKind
  /**
   * The findValues macro collects the case objects declared inside this object in declaration
   * order, so any new kind must be added here.
   */
  override val values: IndexedSeq[AccessKind] =
    findValues
}
