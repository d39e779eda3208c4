/*
 * Maps requests under the alert feeder prefix to controller actions. `$_` matches a path segment
 * but does not pass it on, so no route hands an id to its action. A request that matches no route
 * raises NotFoundError.
 */
package org.cyvetra.thehive.connector.alertfeeder.controllers

import org.cyvetra.scalligraph.NotFoundError
import play.api.routing.Router.Routes
import play.api.routing.SimpleRouter
import play.api.routing.sird._

class AlertFeederRouter(
    alertFeederConfigCtrl: AlertFeederConfigCtrl
) extends SimpleRouter {
  override val routes: Routes = {
    case GET(p"/")        => alertFeederConfigCtrl.getConfigs
    case POST(p"/")       => alertFeederConfigCtrl.createFeeder
    case POST(p"/test")   => alertFeederConfigCtrl.testFeeder
    case POST(p"/run/$_") => alertFeederConfigCtrl.run
    case DELETE(p"/$_")   => alertFeederConfigCtrl.deleteFeeder
    case PUT(p"/$_")      => alertFeederConfigCtrl.updateFeeder
    // Being a catch-all, this route makes the router claim every request under its prefix.
    case rh               => throw NotFoundError(s"${rh.uri} not found")
  }
}
