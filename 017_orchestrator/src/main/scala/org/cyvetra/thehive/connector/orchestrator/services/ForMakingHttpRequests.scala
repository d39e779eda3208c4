/*
 * Seam for sending a prepared WS request, so the HTTP transport can be swapped.
 */
package org.cyvetra.thehive.connector.orchestrator.services

import play.api.libs.ws._

import scala.concurrent.Future

trait ForMakingHttpRequests {
  def execute(request: WSRequest): Future[WSResponse]
}
