package org.cyvetra.scalligraph.controllers

import org.apache.pekko.stream.Materializer
import play.api.http.HttpConfiguration
import play.api.mvc.{Handler, RequestHeader}
import play.api.routing.Router

/**
 * Serves the actions of controllers: a request goes to the first action whose endpoint has its
 * method and path (without the context of the application).
 */
class ScalligraphServerInterpreter(options: PlayServerOptions, httpConfiguration: HttpConfiguration, materializer: Materializer) {
  private val server = new PlayTapirServer(options, httpConfiguration)(materializer)

  def toRoutes(ctrls: BaseCtrl*): Router.Routes = toRoutes(ctrls)

  def toRoutes(ctrls: Iterable[BaseCtrl]): Router.Routes = {
    val actions = ctrls.toSeq.flatMap(_.actions)
    Function.unlift((request: RequestHeader) => actions.find(action => server.matches(action.endpoint, request)): Option[Handler])
  }
}
