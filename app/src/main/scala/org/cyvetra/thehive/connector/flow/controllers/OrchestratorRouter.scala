/*
 * Routes orchestrator requests: GET or HEAD on the version path goes to getVersion, and other
 * paths under the base URL go to forward if isAllowed accepts the method and path.
 */
package org.cyvetra.thehive.connector.flow.controllers

import play.api.http.HttpVerbs
import play.api.mvc.RequestHeader
import play.api.routing.Router.Routes
import play.api.routing.SimpleRouter

class OrchestratorRouter(orchestratorCtrl: OrchestratorCtrl) extends SimpleRouter {
  import OrchestratorCtrl.baseUrl
  import OrchestratorForwardRoutes.isAllowed

  override val routes: Routes = {
    case rh: RequestHeader if (rh.method == HttpVerbs.GET || rh.method == HttpVerbs.HEAD) && rh.path == s"$baseUrl/version" =>
      orchestratorCtrl.getVersion
    // isAllowed is given the path without the base URL; a request that matches neither case leaves
    // this partial function undefined, so this router does not handle it.
    case rh: RequestHeader if rh.path.startsWith(baseUrl) && isAllowed(rh.method, rh.path.stripPrefix(baseUrl)) =>
      orchestratorCtrl.forward
  }
}
