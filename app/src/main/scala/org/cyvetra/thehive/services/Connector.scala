package org.cyvetra.thehive.services

import org.cyvetra.thehive.models.HealthStatus
import play.api.libs.json.{JsObject, Json}

/** A connector to an outside service; its module registers itself in the core module. */
trait Connector {
  val name: String
  def status: JsObject      = Json.obj("enabled" -> true)
  def health: HealthStatus = HealthStatus.Ok
}
