/*
 * Sends a Play WS request unchanged via its own execute, returning the response Future.
 */
package org.cyvetra.thehive.connector.orchestrator.services

import play.api.libs.ws._

import scala.concurrent.Future

class WSRequestMaker extends ForMakingHttpRequests {
  override def execute(request: WSRequest): Future[WSResponse] = request.execute
}
