package org.cyvetra.thehive.dto.v1

import enumeratum.values.{StringEnum, StringEnumEntry, StringPlayJsonValueEnum}
import sttp.tapir.codec.enumeratum.TapirCodecEnumeratum

/**
 * How the client credentials of an OAuth 2.0 authentication go to the token endpoint: in a basic
 * authentication header or in the form.
 */
sealed abstract class ClientAuthenticationMethod(val value: String) extends StringEnumEntry

object ClientAuthenticationMethod extends StringEnum[ClientAuthenticationMethod] with StringPlayJsonValueEnum[ClientAuthenticationMethod] with TapirCodecEnumeratum {
  case object ClientSecretBasic extends ClientAuthenticationMethod("client_secret_basic")
  case object ClientSecretPost  extends ClientAuthenticationMethod("client_secret_post")

  override def values: IndexedSeq[ClientAuthenticationMethod] = findValues
}
