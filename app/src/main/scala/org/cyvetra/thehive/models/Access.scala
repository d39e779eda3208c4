/*
 * Defines four access levels, maps them to strings for storage and to case-insensitive JSON, and
 * combines or classifies them.
 */
package org.cyvetra.thehive.models

import enumeratum._
import org.cyvetra.scalligraph.models.{SingleMapping, UMapping}

import scala.collection.immutable

sealed trait Access extends EnumEntry

object Access extends Enum[Access] with PlayInsensitiveJsonEnum[Access] {
  case object OrganisationAccess extends Access
  case object UserAccess         extends Access
  case object ExternalAccess     extends Access
  case object AllExternalAccess  extends Access

  val values: immutable.IndexedSeq[Access] = findValues

  /**
   * Stores each level as a string built by enumeratum from its entry.
   */
  implicit val mapping: SingleMapping[Access, String] = UMapping.enumeratum(Access)

  // The most restrictive access of the two wins
  def intersect(a: Access, b: Access): Access =
    (a, b) match {
      // The order of the cases sets the ranking UserAccess, OrganisationAccess, ExternalAccess,
      // AllExternalAccess. For example, (ExternalAccess, OrganisationAccess) misses the first
      // case, matches the second and yields OrganisationAccess.
      case (_, UserAccess) | (UserAccess, _)                 => UserAccess
      case (OrganisationAccess, _) | (_, OrganisationAccess) => OrganisationAccess
      case (ExternalAccess, _) | (_, ExternalAccess)         => ExternalAccess
      case (AllExternalAccess, _) | (_, AllExternalAccess)   => AllExternalAccess
      case _                                                 => OrganisationAccess
    }

  def isExternal(a: Access): Boolean =
    a match {
      // Both external variants count as external, and the match lists all four levels.
      case ExternalAccess | AllExternalAccess => true
      case OrganisationAccess | UserAccess    => false
    }
}
