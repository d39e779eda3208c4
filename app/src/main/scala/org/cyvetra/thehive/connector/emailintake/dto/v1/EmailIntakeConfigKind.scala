/*
 * Defines the two email intake configuration kinds, API and IMAP, as an enumeratum enum whose
 * names serialise in lowercase, with Tapir codecs and case-insensitive Play JSON reading. Each
 * case also gives implicits for its own singleton type, so a field typed to exactly one kind can
 * be read and documented.
 */
package org.cyvetra.thehive.connector.emailintake.dto.v1

import enumeratum.EnumEntry.Lowercase
import enumeratum.{Enum, EnumEntry, PlayInsensitiveJsonEnum}
import org.cyvetra.thehive.dto.StringValidators.constantStringSchema
import play.api.libs.json.Reads
import sttp.tapir.Schema
import sttp.tapir.codec.enumeratum.TapirCodecEnumeratum
sealed trait EmailIntakeConfigKind extends EnumEntry with Lowercase

object EmailIntakeConfigKind extends Enum[EmailIntakeConfigKind] with TapirCodecEnumeratum with PlayInsensitiveJsonEnum[EmailIntakeConfigKind] {
  case object API extends EmailIntakeConfigKind {
    /**
     * Reads.pure ignores the JSON input and always returns API, so this reader does not check the
     * value it is given.
     */
    implicit val reads: Reads[API.type]   = Reads.pure(API)
    implicit val schema: Schema[API.type] = constantStringSchema(API)
  }

  case object IMAP extends EmailIntakeConfigKind {
    implicit val reads: Reads[IMAP.type]  = Reads.pure(IMAP)
    implicit val schema: Schema[IMAP.type] = constantStringSchema(IMAP)
  }

  /**
   * findValues collects the case objects declared here; with Lowercase, IMAP's name is "imap".
   */
  override def values: IndexedSeq[EmailIntakeConfigKind] = findValues
}
