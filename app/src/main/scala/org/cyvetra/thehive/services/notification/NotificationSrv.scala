/*
 * Runs notifications for the audits published on the audit stream. At construction it subscribes
 * an actor to StreamTopic, and each AuditStreamMessage goes to process. In one read-only
 * transaction, process walks each audit, each organisation that sees it, and each notification of
 * that organisation, then calls run. A notification is either built in or read by
 * notificationReads from the notification.items settings of the organisation and its users. The
 * parsed settings are cached per organisation in configCache. The cache is cleared by
 * invalidateConfigCache and on every licence change, because licensed decides whether a notifier
 * can be built. Failures are logged and never propagate to the stream.
 */
package org.cyvetra.thehive.services.notification

import org.apache.pekko.actor.{Actor, ActorSystem, Props}
import org.cyvetra.scalligraph.{AuthorizationError, EntityId}
import org.cyvetra.scalligraph.models.{Database, Entity}
import org.cyvetra.scalligraph.services.EventSrv
import org.cyvetra.scalligraph.traversal.Graph
import org.cyvetra.thehive.models.{Config, Organisation, OrganisationConfig, User, UserConfig}
import org.cyvetra.thehive.services.audits.{AuditStreamMessage, AuditWithContext, StreamTopic}
import org.cyvetra.thehive.services.notification.notifiers.{Notifier, NotifierProvider}
import org.cyvetra.thehive.services.notification.triggers.{Trigger, TriggerProvider}
import org.cyvetra.thehive.services.{CapabilitySrv, OrganisationSrv, TheHiveOpsNoDeps, UserSrv}
import play.api.libs.json._
import play.api.{Configuration, Logger}

import scala.collection.concurrent.TrieMap
import scala.concurrent.ExecutionContext
import scala.util.{Failure, Success, Try}

/**
 * A notification: when its trigger fires, its notifiers run, once for the organisation or, when it
 * names users, for each of them (not for the author of the change when ignoreMe).
 */
case class Notification(name: String, ignoreMe: Boolean, delegate: Boolean, users: Set[String], trigger: Trigger, notifiers: Seq[Notifier])

/**
 * Runs the notifications on the stored audits: the built-in ones and those of the settings of the
 * organisations (`notification.items`) and of their users.
 */
class NotificationSrv(
    db: Database,
    organisationSrv: => OrganisationSrv,
    userSrv: => UserSrv,
    triggerProviders: => Seq[TriggerProvider],
    notifierProviders: => Seq[NotifierProvider],
    builtInNotifications: => Seq[Notification],
    capabilitySrv: CapabilitySrv,
    eventSrv: EventSrv,
    system: ActorSystem
)(implicit ec: ExecutionContext)
    extends TheHiveOpsNoDeps {
  lazy val logger: Logger = Logger(getClass)

  /**
   * Filled lazily by configuredNotifications, one entry per organisation id, holding the
   * organisation's notifications and its users' ones. Edits to the settings take effect only after
   * the cache is cleared.
   */
  private val configCache: TrieMap[EntityId, Seq[Notification]] = TrieMap.empty

  def invalidateConfigCache(): Unit = configCache.clear()
  // Registered at construction. A licence change can allow or forbid notifiers that were already
  // parsed, so the cached results are dropped.
  capabilitySrv.onLicenseChange(() => invalidateConfigCache())

  /** A notifier is built only when the licence gives the capabilities of its provider */
  private def licensed(provider: NotifierProvider): Try[Unit] = {
    // Lists the required capabilities the licence lacks. For example, required {A, B} with current
    // {A} leaves {B}, and the Failure names B.
    val missing = provider.requiredCapabilities -- capabilitySrv.currentCapabilities()
    if (missing.isEmpty) Success(())
    else Failure(AuthorizationError(s"The licence does not allow the notifier ${provider.name} (${missing.map(_.name).mkString(", ")})"))
  }

  /**
   * The JSON object is printed and parsed back as a Typesafe config, so the provider receives all
   * of its keys, including "name".
   */
  private def configuration(json: JsValue): Configuration = Configuration(com.typesafe.config.ConfigFactory.parseString(json.toString))

  /** Reads a notification of the organisation: `{"name", "trigger": {"name", …}, "notifiers": [{"name", …}], "ignoreMe", "delegate", "users"}` */
  def notificationReads(organisationId: EntityId): Reads[Notification] =
    Reads { json =>
      // Picks the provider whose name equals the value's "name". If "name" is missing or unknown,
      // the result is an "Unknown" JsError, with an empty name when "name" is missing. A Failure
      // from the provider becomes an "Invalid" JsError.
      def provided[A](key: String, value: JsValue, providers: Seq[(String, Configuration => Try[A])]): JsResult[A] =
        (value \ "name").asOpt[String].flatMap(name => providers.find(_._1 == name).map(_._2 -> name)) match {
          case Some((provider, name)) =>
            provider(configuration(value)) match {
              case Success(a)     => JsSuccess(a)
              case Failure(error) => JsError(s"Invalid $key $name: ${error.getMessage}")
            }
          case None => JsError(s"Unknown $key ${(value \ "name").asOpt[String].getOrElse("")}")
        }
      for {
        name      <- (json \ "name").validate[String]
        // A missing trigger becomes JsNull, which has no name and so gives an "Unknown trigger"
        // error.
        trigger   <- provided("trigger", (json \ "trigger").getOrElse(JsNull), triggerProviders.map(p => p.name -> p.apply _))
        // "notifiers" must be an array. The fold keeps the first error, and each builder checks
        // the licence before calling the provider, so one unknown, invalid or unlicensed notifier
        // rejects the whole notification. "ignoreMe" and "delegate" default to false, and "users"
        // defaults to empty.
        notifiers <- (json \ "notifiers").validate[Seq[JsValue]].flatMap { values =>
          values.foldLeft[JsResult[Seq[Notifier]]](JsSuccess(Nil)) { (acc, value) =>
            val providers = notifierProviders.map(p => p.name -> ((c: Configuration) => licensed(p).flatMap(_ => p(organisationId, c))))
            acc.flatMap(n => provided("notifier", value, providers).map(n :+ _))
          }
        }
      } yield Notification(
        name,
        (json \ "ignoreMe").asOpt[Boolean].getOrElse(false),
        (json \ "delegate").asOpt[Boolean].getOrElse(false),
        (json \ "users").asOpt[Set[String]].getOrElse(Set.empty),
        trigger,
        notifiers
      )
    }

  private def configuredNotifications(organisationId: EntityId)(implicit graph: Graph): Seq[Notification] =
    // The entry is computed once per organisation id. The organisation's items come first. Each
    // user's items follow with users set to that user's login only, so they fire just for that
    // user. Items that fail to read are logged and skipped.
    configCache.getOrElseUpdate(
      organisationId, {
        val reads       = notificationReads(organisationId)
        def items(values: Seq[JsValue]) = values.flatMap(v => reads.reads(v).fold(e => { logger.warn(s"Invalid notification: $e"); None }, Some(_)))
        // Each "notification.items" definition is expected to be a JSON array; any other value
        // contributes nothing.
        val ofOrganisation = organisationSrv.get(organisationId).out[OrganisationConfig].v[Config].has(_.name, "notification.items").value(_.definition).toSeq
        // Pairs each login of the organisation with the list of that user's notification.items
        // definitions.
        val ofUsers = organisationSrv
          .get(organisationId)
          .users
          .project(_.byValue(_.login).by(_.out[UserConfig].v[Config].has(_.name, "notification.items").value(_.definition).fold))
          .toSeq
        items(ofOrganisation.flatMap(_.asOpt[Seq[JsValue]].getOrElse(Nil))) ++
          ofUsers.flatMap { case (login, values) => items(values.flatMap(_.asOpt[Seq[JsValue]].getOrElse(Nil))).map(_.copy(users = Set(login))) }
      }
    )

  private def run(notification: Notification, audit: AuditWithContext, organisation: Organisation with Entity, createdBy: Option[User with Entity])(implicit
      graph: Graph
  ): Unit = {
    // Each notifier runs under its own Try. A synchronous exception and a failed Future are both
    // logged through failed, and neither stops the other notifiers.
    val context = audit.contextId -> audit.contextType
    val execute = (user: Option[User with Entity]) =>
      notification.notifiers.foreach { notifier =>
        val failed = (error: Throwable) => logger.warn(s"Notifier ${notifier.name} of ${notification.name} failed", error)
        Try(notifier.execute(audit.audit, context, organisation, user, createdBy)).fold(failed, _.failed.foreach(failed))
      }
    // With no users, filterForOrg decides once and the notifiers run without a user. Otherwise run
    // picks the organisation's users listed in users, drops the author when ignoreMe is set, and
    // checks each remaining user with filterForUser. For example, with users {a, b}, ignoreMe set
    // and author a, only b is considered.
    if (notification.users.isEmpty) {
      if (notification.trigger.filterForOrg(audit.audit, audit.contextId, audit.contextType, organisation, createdBy)) execute(None)
    } else
      organisationSrv
        .get(organisation)
        .users
        .toSeq
        .filter(user => notification.users.contains(user.login))
        .filterNot(user => notification.ignoreMe && createdBy.exists(_.login == user.login))
        .filter(user => notification.trigger.filterForUser(audit.audit, audit.contextId, audit.contextType, organisation, createdBy, user))
        .foreach(user => execute(Some(user)))
  }

  /** Runs the notifications that the audits trigger, in the organisations that see them */
  def process(audits: Seq[AuditWithContext]): Unit =
    // An organisation id whose organisation is not found is skipped. createdBy is None when
    // _createdBy matches no user. Built-in notifications run before configured ones, each under
    // its own Try so that one failure does not stop the rest.
    Try(db.roTransaction { implicit graph =>
      for {
        audit          <- audits
        organisationId <- audit.visibility.organisationIds
        organisation   <- organisationSrv.get(organisationId).headOption()
        createdBy = userSrv.getByName(audit._createdBy).headOption()
        notification <- builtInNotifications ++ configuredNotifications(organisationId)
      } Try(run(notification, audit, organisation, createdBy)).failed.foreach(logger.warn(s"Notification ${notification.name} failed", _))
    }).failed.foreach(logger.error("Notifications failed", _))

  // The actor handles one message at a time, so process calls from the stream do not overlap.
  eventSrv.subscribe(
    StreamTopic(),
    system.actorOf(Props(new Actor {
      override def receive: Receive = { case AuditStreamMessage(audits) => process(audits) }
    }))
  )
}
