/*
 * Defines what a notification does once its trigger fires, and where it sends messages. A Notifier
 * executes for one audit and returns a Future. A NotifierProvider builds a notifier from an
 * organisation id and a Configuration, and declares the capabilities it needs. An Endpoint is a
 * named target whose include and exclude lists decide which organisations may use it; its JSON
 * format dispatches on "type". EndpointSupport finds a named endpoint, searching the
 * organisation's notification.endpoints setting before the application's.
 */
package org.cyvetra.thehive.services.notification.notifiers

import org.cyvetra.scalligraph.EntityId
import org.cyvetra.scalligraph.controllers.Capability
import org.cyvetra.scalligraph.models.{Database, Entity}
import org.cyvetra.scalligraph.services.config.ApplicationConfig
import org.cyvetra.scalligraph.{BadConfigurationError, NotFoundError}
import org.cyvetra.thehive.models.{Audit, Config, Organisation, OrganisationConfig, User}
import org.cyvetra.thehive.services.{OrganisationSrv, TheHiveOpsNoDeps}
import play.api.Configuration
import play.api.libs.json._

import scala.concurrent.{ExecutionContext, Future}
import scala.util.{Failure, Success, Try}

/** What a notification does when its trigger fires */
trait Notifier {
  val name: String

  /**
   * As NotificationSrv.run calls it: context is the id and type of the audit's context, user is
   * the recipient when the notification names users and None otherwise, and createdBy is the
   * author when that user exists.
   */
  def execute(
      audit: Audit,
      context: (EntityId, String),
      organisation: Organisation with Entity,
      user: Option[User with Entity],
      createdBy: Option[User with Entity]
  )(implicit ec: ExecutionContext): Future[Unit]
}

/** A notifier that does nothing (a disabled one) */
case class DummyNotifier(name: String) extends Notifier {
  override def execute(
      audit: Audit,
      context: (EntityId, String),
      organisation: Organisation with Entity,
      user: Option[User with Entity],
      createdBy: Option[User with Entity]
  )(implicit ec: ExecutionContext): Future[Unit] = Future.successful(())
}

/** Builds a notifier of an organisation from its configuration */
trait NotifierProvider {
  val name: String
  /**
   * NotificationSrv checks these against the licence before apply is called; a missing capability
   * rejects the notifier.
   */
  val requiredCapabilities: Set[Capability]
  def apply(organisationId: EntityId, config: Configuration): Try[Notifier]
}

/** A target of the notifiers, which the organisations it includes (and does not exclude) may use */
trait Endpoint {
  val name: String
  val includedTheHiveOrganisations: Seq[String]
  val excludedTheHiveOrganisations: Seq[String]

  /**
   * Exclusion wins over inclusion. For example, with included ("*") and excluded ("x"), "x" gives
   * false and "y" gives true; an empty included list authorises no organisation.
   */
  def organisationAuthorised(organisationName: String): Boolean =
    (includedTheHiveOrganisations.contains("*") || includedTheHiveOrganisations.contains(organisationName)) &&
      !excludedTheHiveOrganisations.contains(organisationName)
}

object Endpoint {
  /**
   * Reading needs a "type" of http, teams or slack; a missing type gives "Unknown type of
   * endpoint: none". Endpoints of the three known classes are written with their own writes; any
   * other endpoint is written with only its name.
   */
  implicit val format: Format[Endpoint] = Format(
    Reads { json =>
      (json \ "type").asOpt[String] match {
        case Some("http")  => HttpRequestEndpoint.reads.reads(json)
        case Some("teams") => TeamsEndpoint.reads.reads(json)
        case Some("slack") => SlackEndpoint.reads.reads(json)
        case other         => JsError(s"Unknown type of endpoint: ${other.getOrElse("none")}")
      }
    },
    Writes {
      case e: HttpRequestEndpoint => HttpRequestEndpoint.writes.writes(e)
      case e: TeamsEndpoint       => TeamsEndpoint.writes.writes(e)
      case e: SlackEndpoint       => SlackEndpoint.writes.writes(e)
      case e                      => Json.obj("name" -> e.name)
    }
  )
}

/** Finds the endpoints of the notifiers: those of the organisation, then those of the application */
trait EndpointSupport[E <: Endpoint] extends TheHiveOpsNoDeps {
  val appConfig: ApplicationConfig
  val db: Database
  val organisationSrv: OrganisationSrv

  private def endpoints(json: JsValue): Seq[JsValue] = json.asOpt[Seq[JsValue]].getOrElse(Nil)

  /**
   * The organisation's endpoints come first, so the first entry with a matching name wins and an
   * organisation endpoint hides an application endpoint of the same name. A setting that is not an
   * array counts as empty. A matching entry that fails to validate gives BadConfigurationError,
   * and no match gives NotFoundError.
   */
  def findEndpoint(name: String, organisationId: EntityId)(implicit reads: Reads[E]): Try[E] = {
    val organisationEndpoints = db.roTransaction { implicit graph =>
      organisationSrv.get(organisationId).out[OrganisationConfig].v[Config].has(_.name, "notification.endpoints").value(_.definition).headOption()
    }
    (organisationEndpoints.map(endpoints).getOrElse(Nil) ++ endpoints(appConfig.json("notification.endpoints")))
      .find(e => (e \ "name").asOpt[String].contains(name)) match {
      case Some(json) => json.validate[E].fold(errors => Failure(BadConfigurationError(s"Invalid endpoint $name: ${JsError.toJson(errors)}")), Success(_))
      case None       => Failure(NotFoundError(s"Endpoint $name not found"))
    }
  }
}
