/*
 * Enumerates the two mailbox client types, API and IMAP. Their lowercase entry names are read from
 * JSON regardless of case and are written back in lowercase.
 */
package org.cyvetra.thehive.connector.emailintake.models.config

import enumeratum.{Enum, EnumEntry, PlayInsensitiveJsonEnum}

import scala.collection.immutable

sealed trait EmailIntakeConfigType extends EnumEntry with EnumEntry.Lowercase

object EmailIntakeConfigType extends Enum[EmailIntakeConfigType] with PlayInsensitiveJsonEnum[EmailIntakeConfigType] {
  override def values: immutable.IndexedSeq[EmailIntakeConfigType] = findValues

  case object API  extends EmailIntakeConfigType
  case object IMAP extends EmailIntakeConfigType
}
