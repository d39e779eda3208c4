/*
 * Routes requests under the orchestrator base URL: a GET on the version path goes to the version
 * action, and other paths under the base URL, apart from config ones, are forwarded.
 */
package org.cyvetra.thehive.connector.orchestrator.controllers

import play.api.http.HttpVerbs.GET
import play.api.mvc.{Handler, RequestHeader}
import play.api.routing.Router.Routes
import play.api.routing.SimpleRouter

class OrchestratorRouter(orchestratorCtrl: OrchestratorCtrl) extends SimpleRouter {

  override val routes: Routes = {
    // This case must stay first, since the version path also matches the forwarding case below; a
    // non-GET request to it is forwarded.
    case request: RequestHeader if request.method == GET && request.path == s"${OrchestratorCtrl.baseUrl}/version" =>
      orchestratorCtrl.getVersion
    // Every other request under the base URL is forwarded, except the config endpoints
    case request: RequestHeader
        // Paths outside the base URL, or under its config prefix, match no case, so this router
        // does not handle them.
        if request.path.startsWith(OrchestratorCtrl.baseUrl) && !request.path.startsWith(s"${OrchestratorCtrl.baseUrl}/config") =>
      orchestratorCtrl.forward
  }
}
