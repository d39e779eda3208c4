/*
 * Adds a user's id, name, organisation, permissions and scopes to the shared session state, and
 * turns them into a PreAuthContext for authorisation. The MFA-configuration flag exists only as
 * the presence of a key in data, so setMFAConfiguration and isMFAConfigurationRequired work
 * through addData and delData.
 */
package org.cyvetra.thehive.services.session

import org.cyvetra.scalligraph.EntityIdOrName
import org.cyvetra.scalligraph.auth._

import java.util.Date

final case class UserSession(
    id: String,
    startDate: Date,
    expirationDate: Option[Date],
    lastRequestDate: Date,
    inactivityDate: Option[Date],
    clients: Set[Client],
    userId: String,
    userName: String,
    organisation: String,
    permissions: Set[Permission],
    scopes: Set[Scope],
    data: Map[String, String]
) extends Session {
  def authContext: PreAuthContext =
    PreAuthContext(userId, userName, EntityIdOrName(organisation), permissions, scopes, isMFAConfigurationRequired)

  /**
   * Only the key counts, so any stored value, even "false", reads as required.
   */
  def isMFAConfigurationRequired: Boolean = data.contains(UserSession.MFAConfigurationRequired)
  def setMFAConfiguration(required: Boolean): UserSession =
    if (required) addData(UserSession.MFAConfigurationRequired, "true")
    else delData(UserSession.MFAConfigurationRequired)

  override def addData(key: String, value: String): UserSession = copy(data = data + (key -> value))

  override def delData(key: String): UserSession = copy(data = data - key)

  override def withData(newData: Map[String, String]): UserSession = copy(data = newData)

  /**
   * These updates return Session rather than UserSession, so callers must match the result to
   * reach user fields again.
   */
  def withLastRequestDate(date: Date): Session = copy(lastRequestDate = date)

  def withInactivityDate(date: Option[Date]): Session = copy(inactivityDate = date)

  def withClient(client: Client): Session = copy(clients = clients + client)
}

object UserSession {
  val MFAConfigurationRequired = "MFAConfigurationRequired"
}
