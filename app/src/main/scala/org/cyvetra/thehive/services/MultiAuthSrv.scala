/*
 * Combines several authentication services into a single AuthSrv. The list comes from the
 * auth.providers setting through build, which hands each entry to the provider of the same name,
 * and authProviders filters it through CapabilitySrv on every call. Request handling chains every
 * service's action function, and every service also adjusts the session result. The other
 * operations go through first, which takes the first service that succeeds.
 */
package org.cyvetra.thehive.services

import com.typesafe.config.ConfigFactory
import org.cyvetra.scalligraph.auth._
import org.cyvetra.scalligraph.controllers.AuthenticatedRequest
import org.cyvetra.scalligraph.services.config.{ApplicationConfig, ConfigItem}
import org.cyvetra.scalligraph.{AuthenticationError, EntityIdOrName, NotSupportedError}
import play.api.libs.json.JsObject
import play.api.mvc.{ActionFunction, Request, RequestHeader, Result}
import play.api.{Configuration, Logger}

import scala.util.{Failure, Success, Try}

/**
 * The authentication services of the setting `auth.providers` (a list of `{"name": …, settings}`),
 * in that order, built by the providers of those names; those that the licence doesn't grant
 * (capability `auth.<name>`) are skipped. A request goes through them in order, and the first one
 * that knows its credentials authenticates it.
 */
class MultiAuthSrv(appConfig: ApplicationConfig, availableProviders: Seq[AuthSrvProvider], capabilitySrv: CapabilitySrv) extends AuthSrv {
  lazy val logger: Logger   = Logger(getClass)
  override val name: String = "multi"

  private def build(configs: Seq[JsObject]): Seq[AuthSrv] =
    configs.flatMap { json =>
      // An entry without a name gets the empty name, which matches no provider and is logged as
      // unknown.
      val providerName = (json \ "name").asOpt[String].getOrElse("")
      availableProviders.find(_.name == providerName) match {
        case Some(provider) =>
          // The entry's JSON is parsed as HOCON, which accepts JSON, and the result is passed to
          // the provider as its settings. An entry that fails to build is logged and dropped while
          // the others are kept.
          provider(Configuration(ConfigFactory.parseString(json.toString))).fold(
            error => { logger.error(s"The authentication provider $providerName can't be built", error); None },
            Some(_)
          )
        case None =>
          logger.error(s"Unknown authentication provider $providerName")
          None
      }
    }

  val providersConfig: ConfigItem[Seq[JsObject], Seq[AuthSrv]] =
    appConfig.mapItem[Seq[JsObject], Seq[AuthSrv]]("auth.providers", "Authentication providers, tried in order", build)

  /** The services that authenticate, in order */
  def authProviders: Seq[AuthSrv] = capabilitySrv.filterAuthSrv(providersConfig.get)

  /** The first success of the services, else the first failure of a service that supports the operation */
  private def first[A](f: AuthSrv => Try[A]): Try[A] = {
    // The LazyList calls each service at most once and only as far as needed: the success pass
    // stops at the first success, and the fallback pass reuses the results already computed.
    val results = authProviders.to(LazyList).map(f)
    // NotSupportedError failures are passed over. For example, if a first service fails with
    // NotSupportedError and a second with AuthenticationError, the AuthenticationError is
    // returned; when every service reports NotSupportedError, a general one is returned.
    results
      .collectFirst { case success: Success[A] => success }
      .orElse(results.collectFirst { case failure @ Failure(error) if !error.isInstanceOf[NotSupportedError] => failure })
      .getOrElse(Failure(NotSupportedError("No authentication provider supports this operation")))
  }

  override def actionFunction(next: ActionFunction[Request, AuthenticatedRequest]): ActionFunction[Request, AuthenticatedRequest] =
    // foldRight nests the functions so the first service runs outermost: for services a and b it
    // builds a(b(next)), and next is reached only after b passes the request on.
    authProviders.foldRight(next)(_.actionFunction(_))

  override def setSessionUser(request: RequestHeader, authContext: PreAuthContext): Result => Result =
    // Every service's result transformer is applied in list order, not only the first.
    authProviders.map(_.setSessionUser(request, authContext)).foldLeft[Result => Result](identity)(_ andThen _)

  override def authenticate(username: String, password: String, organisation: Option[EntityIdOrName], code: Option[String])(implicit
      request: RequestHeader
  ): Try[PreAuthContext] =
    first(_.authenticate(username, password, organisation, code)).recoverWith {
      // The cause is logged, and the caller gets one generic message whatever service failed and
      // why.
      case error =>
        logger.info(s"Authentication of $username failed: ${error.getMessage}")
        Failure(AuthenticationError("Authentication failure"))
    }

  override def setMFAConfigurationNotRequired(request: RequestHeader): Try[Unit]          = first(_.setMFAConfigurationNotRequired(request))
  override def setSessionData(request: RequestHeader, key: String, value: String): Try[Unit] = first(_.setSessionData(request, key, value))
  override def setSessionData(request: RequestHeader, data: Map[String, String]): Try[Unit] = first(_.setSessionData(request, data))
  override def getSessionData(request: RequestHeader, key: String): Try[Option[String]]   = first(_.getSessionData(request, key))
  override def getSessionData(request: RequestHeader): Try[Map[String, String]]           = first(_.getSessionData(request))
  override def removeSessionData(request: RequestHeader, key: String): Try[Unit]          = first(_.removeSessionData(request, key))

  override def setPassword(login: String, newPassword: String)(implicit authContext: AuthContext): Try[Unit] = first(_.setPassword(login, newPassword))
  override def changePassword(login: String, oldPassword: String, newPassword: String)(implicit authContext: AuthContext): Try[Unit] =
    first(_.changePassword(login, oldPassword, newPassword))
  override def renewKey(login: String)(implicit authContext: AuthContext): Try[String] = first(_.renewKey(login))
  override def getKey(login: String)(implicit authContext: AuthContext): Try[String]   = first(_.getKey(login))
  override def removeKey(login: String)(implicit authContext: AuthContext): Try[Unit]  = first(_.removeKey(login))
}
