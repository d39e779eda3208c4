/*
 * Builds HTTP-request notifiers for one organisation from a notification configuration block. Each
 * request setting comes from the inline configuration first, then from a named endpoint looked up
 * for that organisation, then a fixed default. The url has no default, so lacking both sources
 * fails the build. A disabled block yields a placeholder notifier instead.
 */
package org.cyvetra.thehive.services.notification.notifiers

import org.cyvetra.client.{ClientProxyWSConfig, NoAuthentication}
import org.cyvetra.scalligraph.controllers.Capability
import org.cyvetra.scalligraph.models.Database
import org.cyvetra.scalligraph.services.config.ConfigItem
import org.cyvetra.scalligraph.{BadConfigurationError, EntityId, RichOptionTry}
import org.cyvetra.thehive.capabilities.TheHiveCapabilitiesDefs
import org.cyvetra.thehive.services.OrganisationSrv
import org.cyvetra.thehive.services.auth.OAuth2Srv
import play.api.Configuration
import scala.util.{Failure, Success, Try}

class HttpRequestProvider(
    val appConfig: org.cyvetra.scalligraph.services.config.ApplicationConfig,
    val db: Database,
    val organisationSrv: OrganisationSrv,
    templateEngine: TemplateEngine,
    wsPool: WsPool,
    oAuth2Srv: OAuth2Srv
) extends NotifierProvider
    with EndpointSupport[HttpRequestEndpoint] {
  override val name: String                                  = "HttpRequest"
  override val requiredCapabilities: Set[Capability]         = Set(Capability(TheHiveCapabilitiesDefs.notificationHttp))
  /**
   * Read with get on every apply call and passed on with any trailing slash stripped.
   */
  val baseUrlConfig: ConfigItem[String, String]              = appConfig.item[String]("application.baseUrl", "Application base URL")
  override def apply(organisationId: EntityId, config: Configuration): Try[Notifier] =
    // A block without an "enabled" key counts as enabled.
    if (config.getOptional[Boolean]("enabled").getOrElse(true)) {
      val version = config.getOptional[Int]("version").getOrElse(1)
      for {
        requestConfig <- config.getFromReads[HttpRequestConfig]
        // flip turns Option[Try] into Try[Option], so a failed endpoint lookup fails the whole
        // build, while no endpoint name just gives None.
        endpoint      <- requestConfig.endpoint.map(findEndpoint(_, organisationId)).flip
        // Inline url wins; if it is unset, the endpoint url is used; if both are unset, the result
        // is a BadConfigurationError failure.
        url <- requestConfig
          .url
          .orElse(endpoint.map(_.url))
          .fold[Try[String]](Failure(BadConfigurationError("The url parameter is missing in HttpRequest configuration")))(Success.apply)
        // Same precedence applies below: method falls back to POST, headers to empty, auth to
        // NoAuthentication. JSON templating is on only when templateFormat is "json".
        clientConfig = requestConfig.wsConfig.orElse(endpoint.map(_.wsConfig)).getOrElse(ClientProxyWSConfig.empty)
      } yield new HttpRequest(
        version,
        requestConfig.method.orElse(endpoint.map(_.method)).getOrElse("POST"),
        url,
        requestConfig.headers.orElse(endpoint.map(_.headers)).getOrElse(Map.empty[String, String]),
        requestConfig.bodyTemplate,
        requestConfig.auth.orElse(endpoint.map(_.auth)).getOrElse(NoAuthentication),
        clientConfig,
        requestConfig.logErrors,
        baseUrlConfig.get.stripSuffix("/"),
        templateEngine,
        wsPool,
        requestConfig.templateFormat.contains("json"),
        oAuth2Srv
      )
    } else Success(new DummyNotifier(name))
}
