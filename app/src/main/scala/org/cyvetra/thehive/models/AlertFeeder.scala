/*
 * Holds one scheduled HTTP feeder's settings as an immutable Quartz scheduler config, read from
 * and written to JSON by a macro-derived Play format.
 */
package org.cyvetra.thehive.models

import org.cyvetra.client.{Authentication, ClientProxyWSConfig, NoAuthentication}
import org.cyvetra.scalligraph.quartz.QuartzSchedulerConfig
import org.cyvetra.scalligraph.utils.ConfigJson._
import play.api.libs.json.{Json, OFormat}

import scala.concurrent.duration.FiniteDuration

case class AlertFeeder(
    name: String,
    description: String,
    method: String,
    url: String,
    interval: FiniteDuration,
    functionName: String,
    body: Option[String] = None,
    enabled: Boolean,
    requestTimeout: FiniteDuration,
    responseMaxSize: Long,
    headers: Map[String, String] = Map.empty,
    auth: Authentication = NoAuthentication,
    wsConfig: ClientProxyWSConfig = ClientProxyWSConfig.empty,
    organisationId: String = ""
) extends QuartzSchedulerConfig

object AlertFeeder {
  /**
   * Plain Json.format ignores constructor defaults, so headers, auth, wsConfig and organisationId
   * must be present in JSON input; only the Option body may be absent.
   */
  implicit val format: OFormat[AlertFeeder] = Json.format[AlertFeeder]
}
