package org.cyvetra.thehive.dto.v1

import enumeratum.{Enum, EnumEntry, PlayJsonEnum}
import sttp.tapir.codec.enumeratum.TapirCodecEnumeratum

/**
 * Type of a user account: `Normal`, `Service` (API key only) or `External` (portal).
 */
sealed trait UserType extends EnumEntry

object UserType extends Enum[UserType] with PlayJsonEnum[UserType] with TapirCodecEnumeratum {
  case object Normal   extends UserType
  case object Service  extends UserType
  case object External extends UserType

  override def values: IndexedSeq[UserType] = findValues
}
