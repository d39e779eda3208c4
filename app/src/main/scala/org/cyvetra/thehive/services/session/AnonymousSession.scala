/*
 * Holds a session with no user identity as an immutable case class, where every update returns a
 * changed copy. The inherited merge keeps whichever replica has the later lastRequestDate.
 */
package org.cyvetra.thehive.services.session

import java.util.Date

final case class AnonymousSession(
    id: String,
    startDate: Date,
    expirationDate: Option[Date],
    lastRequestDate: Date,
    inactivityDate: Option[Date],
    clients: Set[Client],
    data: Map[String, String]
) extends Session {
  override def addData(key: String, value: String): AnonymousSession = copy(data = data + (key -> value))

  override def delData(key: String): AnonymousSession = copy(data = data - key)

  override def withData(newData: Map[String, String]): AnonymousSession = copy(data = newData)

  /**
   * The date set here decides which copy wins when two replicas of this session merge.
   */
  def withLastRequestDate(date: Date): Session = copy(lastRequestDate = date)

  def withInactivityDate(date: Option[Date]): Session = copy(inactivityDate = date)

  def withClient(client: Client): Session = copy(clients = clients + client)
}
