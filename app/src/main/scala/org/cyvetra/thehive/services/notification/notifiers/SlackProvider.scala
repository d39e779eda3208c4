/*
 * Builds a Slack notifier for one organisation from its notifier configuration, pairing the parsed
 * settings and the resolved endpoint with the application base URL, template engine and wsPool.
 * Disabled configurations yield a placeholder notifier instead.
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
class SlackProvider(
    override val appConfig: ApplicationConfig,
    override val db: Database,
    override val organisationSrv: OrganisationSrv,
    wsPool: WsPool,
    templateEngine: TemplateEngine
) extends NotifierProvider
    with EndpointSupport[SlackEndpoint] {
  override val name: String                               = "Slack"
  override val requiredCapabilities: Set[Capability]      = Set(Capability(TheHiveCapabilitiesDefs.notificationSlack))
  val baseUrlConfig: ConfigItem[String, String]           = appConfig.item[String]("application.baseUrl", "Application base URL")
  override def apply(organisationId: EntityId, config: Configuration): Try[Notifier] =
    // A missing enabled flag counts as true; only an explicit false returns DummyNotifier, which
    // skips parsing and endpoint lookup.
    if (config.getOptional[Boolean]("enabled").getOrElse(true)) {
      // Configurations without a version fall back to 1.
      val version = config.getOptional[Int]("version").getOrElse(1)
      for {
        // Unparsable settings or an unresolved endpoint end the chain as a Failure, so no Slack is
        // built; on success the base URL loses one trailing slash before use.
        slackConfig <- config.getFromReads[SlackConfig]
        endpoint    <- findEndpoint(slackConfig.endpoint, organisationId)
      } yield new Slack(version, endpoint, slackConfig, baseUrlConfig.get.stripSuffix("/"), templateEngine, wsPool)
    } else Success(DummyNotifier(name))
}
