/*
 * Builds a Kafka notifier for one organisation's notification config, or a no-op notifier when the
 * config is disabled. Global default producer properties from the application config are merged
 * with the config's own properties, and the merged map is checked for a string bootstrap.servers.
 * It is then converted to java.util.Properties for the Kafka notifier.
 */
package org.cyvetra.thehive.enterprise.services.notification

import java.util.Properties

import org.cyvetra.scalligraph.controllers.Capability
import org.cyvetra.scalligraph.services.config.{ApplicationConfig, ConfigItem}
import org.cyvetra.scalligraph.{BadRequestError, EntityId}
import org.cyvetra.thehive.capabilities.EnterpriseCapabilitiesDefs
import org.cyvetra.thehive.services.notification.notifiers._
import play.api.Configuration

import scala.jdk.CollectionConverters._
import scala.util.{Success, Try}

class KafkaProvider(appConfig: ApplicationConfig, templateEngine: TemplateEngine) extends NotifierProvider {
  override val name: String                          = "Kafka"
  override val requiredCapabilities: Set[Capability] = Set(Capability(EnterpriseCapabilitiesDefs.notificationKafka))

  val kafkaProperties: ConfigItem[Map[String, Any], Map[String, Any]] =
    appConfig.item[Map[String, Any]]("notification.kafka.properties", "Default kafka properties")(KafkaConfig.formatProperties)

  override def apply(organisationId: EntityId, config: Configuration): Try[Notifier] =
    // A missing "enabled" key counts as enabled.
    if (config.getOptional[Boolean]("enabled").getOrElse(true)) {
      val version = config.getOptional[Int]("version").getOrElse(1)
      config.getFromReads(KafkaConfig.format).flatMap { kafkaConfig =>
        Try {
          // On duplicate keys the notifier's own properties win, so a default bootstrap.servers of
          // "a" and a config value of "b" give "b".
          val producerProperties = kafkaProperties.get ++ kafkaConfig.properties
          // bootstrap.servers is mandatory and must be a string
          producerProperties
            .get("bootstrap.servers")
            .collect {
              case s: String => s
            }
            .getOrElse(throw BadRequestError("No bootstrap.servers defined"))
          producerProperties
        }.map(producerConfig => new Kafka(version, toProperties(producerConfig), kafkaConfig.topic, templateEngine))
      }
    } else Success(new DummyNotifier(name))

  private def toProperties(config: Map[String, Any]): Properties = {
    val props = new Properties()
    props.putAll(config.asJava)
    props
  }
}
