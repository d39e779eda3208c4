package org.cyvetra.thehive.dto

import enumeratum.values.{StringEnum, StringEnumEntry, StringPlayJsonValueEnum}
import sttp.tapir.codec.enumeratum.TapirCodecEnumeratum

/**
 * HTTP method of a request, written as its upper-case name in JSON.
 */
sealed abstract class Method(val value: String) extends StringEnumEntry

object Method extends StringEnum[Method] with StringPlayJsonValueEnum[Method] with TapirCodecEnumeratum {
  case object Get     extends Method("GET")
  case object Post    extends Method("POST")
  case object Put     extends Method("PUT")
  case object Patch   extends Method("PATCH")
  case object Delete  extends Method("DELETE")
  case object Head    extends Method("HEAD")
  case object Options extends Method("OPTIONS")

  override val values: IndexedSeq[Method] = findValues

  /**
   * Ignores case, so "get" gives Get.
   */
  def fromString(method: String): Option[Method] = values.find(_.value.equalsIgnoreCase(method))
}
