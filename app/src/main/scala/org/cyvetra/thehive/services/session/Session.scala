package org.cyvetra.thehive.services.session

import com.fasterxml.jackson.annotation.{JsonSubTypes, JsonTypeInfo}
import org.apache.pekko.cluster.ddata.ReplicatedData

import java.util.Date

/**
  * CRDT data for session management
  */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type")
@JsonSubTypes(
  Array(
    new JsonSubTypes.Type(value = classOf[AnonymousSession], name = "anonymousSession"),
    new JsonSubTypes.Type(value = classOf[UserSession], name = "userSession")
  )
)
trait Session extends ReplicatedData {
  /**
   * Merge accepts any Session, so a later replica can replace an anonymous session with a user
   * session, or the reverse.
   */
  override type T = Session

  val id: String
  val startDate: Date
  /**
   * None means the session never expires.
   */
  val expirationDate: Option[Date]
  val lastRequestDate: Date
  val inactivityDate: Option[Date]
  val clients: Set[Client]
  val data: Map[String, String] // Additional data

  /**
    * Returns merged `data` from two CRDTs. The default implementation is to take the later snapshot.
    *
    * @param that the other replicated data of same type to merge with
    */
  override def merge(that: Session): Session =
    // The whole session with the later lastRequestDate wins, so the other replica's data and
    // clients are dropped. On equal dates this one is kept.
    if (that.lastRequestDate.after(lastRequestDate)) that
    else this

  def addData(key: String, value: String): Session
  def delData(key: String): Session
  def withData(newData: Map[String, String]): Session
  def withLastRequestDate(date: Date): Session
  def withInactivityDate(date: Option[Date]): Session
  def withClient(client: Client): Session

  /**
    * Indicate if the session is expired regarding the given date
    *
    * @param now current date to compare with
    * @return true or false
    */
  def isExpired(now: Date): Boolean = expirationDate.fold(false)(now.after)

  /**
    * Indicate if the session is inactive regarding the given date
    *
    * @param now current date to compare with
    * @return true or false
    */
  def isInactive(now: Date): Boolean = inactivityDate.fold(false)(now.after)
}
