/*
 * Sends GET on the exact version path to getVersion and any other method or path under the base
 * URL to forward. The version case must come first because the prefix case also matches it.
 */
package org.cyvetra.thehive.connector.orchestrator.controllers

import play.api.http.HttpVerbs.GET
import play.api.routing.Router.Routes
import play.api.routing.SimpleRouter

class OrchestratorRouter(
    orchestratorCtrl: OrchestratorCtrl
) extends SimpleRouter {

  override val routes: Routes = {

    case header if header.method == GET && header.path == OrchestratorCtrl.baseUrl + "/version" =>
      orchestratorCtrl
        .getVersion

    case header if header.path.startsWith(OrchestratorCtrl.baseUrl) =>
      orchestratorCtrl
        .forward

  }
}
