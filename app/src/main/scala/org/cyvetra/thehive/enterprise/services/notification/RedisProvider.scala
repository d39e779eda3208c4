/*
 * Builds a Redis notifier for one organisation from its configuration, or a DummyNotifier carrying
 * the provider name when disabled; requires the Redis notification capability.
 */
package org.cyvetra.thehive.enterprise.services.notification

import org.cyvetra.scalligraph.EntityId
import org.cyvetra.scalligraph.controllers.Capability
import org.cyvetra.thehive.capabilities.EnterpriseCapabilitiesDefs
import org.cyvetra.thehive.services.notification.notifiers._
import play.api.Configuration

import scala.util.{Success, Try}

class RedisProvider(templateEngine: TemplateEngine) extends NotifierProvider {
  override val name: String                          = "Redis"
  override val requiredCapabilities: Set[Capability] = Set(Capability(EnterpriseCapabilitiesDefs.notificationRedis))

  override def apply(organisationId: EntityId, config: Configuration): Try[Notifier] =
    // A missing "enabled" key counts as true, so only an explicit false skips config parsing.
    if (config.getOptional[Boolean]("enabled").getOrElse(true)) {
      // Defaults to 1 when absent and is passed to Redis unchanged.
      val version = config.getOptional[Int]("version").getOrElse(1)
      // If the config does not match RedisConfig.reads, the result is a Failure rather than a
      // notifier.
      RichConfig(config)
        .getFromReads(RedisConfig.reads)
        .map(redisConfig => new Redis(version, templateEngine, redisConfig))
    } else Success(new DummyNotifier(name))
}
