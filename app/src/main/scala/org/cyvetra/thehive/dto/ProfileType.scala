package org.cyvetra.thehive.dto

import enumeratum.{Enum, EnumEntry, PlayInsensitiveJsonEnum}
import sttp.tapir.codec.enumeratum.TapirCodecEnumeratum

/**
 * Kind of users a profile is for: those of an ordinary organisation, of the admin organisation, or
 * external users of the portal. JSON reading accepts any case.
 */
sealed trait ProfileType extends EnumEntry

object ProfileType extends Enum[ProfileType] with PlayInsensitiveJsonEnum[ProfileType] with TapirCodecEnumeratum {
  case object Organisation extends ProfileType
  case object Admin        extends ProfileType
  case object External     extends ProfileType

  override val values: IndexedSeq[ProfileType] = findValues
}
