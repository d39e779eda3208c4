/*
 * Builds a Teams notifier for an organisation from its notifier configuration block. It resolves
 * the named endpoint through EndpointSupport, then hands that endpoint, the application base URL,
 * the template engine and the WS pool to the new Teams instance.
 */
package org.cyvetra.thehive.services.notification.notifiers

import org.cyvetra.scalligraph.EntityId
import org.cyvetra.scalligraph.controllers.Capability
import org.cyvetra.scalligraph.models.Database
import org.cyvetra.scalligraph.services.config.{ApplicationConfig, ConfigItem}
import org.cyvetra.thehive.capabilities.TheHiveCapabilitiesDefs
import org.cyvetra.thehive.services.OrganisationSrv
import play.api.Configuration

import scala.util.{Success, Try}

class TeamsProvider(
    val appConfig: ApplicationConfig,
    val db: Database,
    val organisationSrv: OrganisationSrv,
    wsPool: WsPool,
    templateEngine: TemplateEngine
) extends NotifierProvider
    with EndpointSupport[TeamsEndpoint] {
  override val name: String                         = "Teams"
  override val requiredCapabilities: Set[Capability] = Set(Capability(TheHiveCapabilitiesDefs.notificationTeams))

  val baseUrlConfig: ConfigItem[String, String] = appConfig.item[String]("application.baseUrl", "Application base URL")

  override def apply(organisationId: EntityId, config: Configuration): Try[Notifier] =
    // A missing enabled flag counts as true; a disabled block yields a DummyNotifier rather than a
    // failure.
    if (config.getOptional[Boolean]("enabled").getOrElse(true)) {
      // Defaults to version 1 when the key is absent; the value is passed straight into Teams.
      val version = config.getOptional[Int]("version").getOrElse(1)
      for {
        teamsConfig <- config.getFromReads[TeamsConfig]
        // If either step fails, the for-comprehension stops there, so the returned Try carries
        // that failure and no Teams is built.
        endpoint    <- findEndpoint(teamsConfig.endpoint, organisationId)
      } yield new Teams(
        version,
        endpoint,
        teamsConfig,
        baseUrlConfig.get.stripSuffix("/"),
        templateEngine,
        wsPool
      )
    } else Success(DummyNotifier(name))
}
