/*
 * Holds a polling interval and a per-entity poll limit, serialized to and from JSON.
 */
package org.cyvetra.thehive.services

import org.cyvetra.scalligraph.utils.ConfigJson._
import play.api.libs.json.{Json, OFormat}

import scala.concurrent.duration.FiniteDuration

final case class SlaPollConfig(pollingInterval: FiniteDuration, maxPollPerEntity: Int)

object SlaPollConfig {
  /**
   * Json.format needs an implicit FiniteDuration format in scope for pollingInterval.
   */
  implicit val format: OFormat[SlaPollConfig] = Json.format[SlaPollConfig]
}
