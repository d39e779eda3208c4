package org.cyvetra.thehive.dto.v1

import enumeratum.values.{StringEnum, StringEnumEntry, StringPlayJsonValueEnum}
import sttp.tapir.codec.enumeratum.TapirCodecEnumeratum

/**
 * The OAuth 2.0 grant that an authentication uses to get its token.
 */
sealed abstract class GrantType(val value: String) extends StringEnumEntry

object GrantType extends StringEnum[GrantType] with StringPlayJsonValueEnum[GrantType] with TapirCodecEnumeratum {
  case object ClientCredentials extends GrantType("client_credentials")

  override def values: IndexedSeq[GrantType] = findValues
}
