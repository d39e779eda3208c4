/*
 * Holds user fields read from an LDAP entry and builds a User from them.
 */
package org.cyvetra.thehive.enterprise.services

import org.cyvetra.thehive.models.{User, UserType}

case class UserFromLdap(
    login: String,
    name: String,
    email: Option[String],
    apikey: Option[String],
    locked: Option[Boolean],
    totpSecret: Option[String],
    `type`: UserType
) {
  /**
   * A missing locked flag becomes false; the positions not taken from LDAP are None.
   */
  def toTheHive: User = User(login, name, email, apikey, locked.getOrElse(false), None, totpSecret, None, None, `type`)
}
