/*
 * Top-level email intake settings: an on/off switch, a polling interval and the list of mailbox
 * configs, read from and written to JSON for the Quartz scheduler.
 */
package org.cyvetra.thehive.connector.emailintake.models.config

import org.cyvetra.scalligraph.quartz.QuartzSchedulerConfig
import play.api.libs.json.{Json, OFormat}

import scala.concurrent.duration.FiniteDuration

case class EmailIntake(enabled: Boolean, interval: FiniteDuration, configs: Seq[EmailIntakeConfig]) extends QuartzSchedulerConfig
object EmailIntake {
  import org.cyvetra.scalligraph.utils.ConfigJson._
  implicit val format: OFormat[EmailIntake] = Json.format
}
