/*
 * Routes a request to the first server endpoint that the PlayTapirServer matches against it, and
 * wraps that endpoint in a Play Action whose body parser is the server's. The action runs the
 * endpoint's security logic with a Unit input, then its main logic on the decoded input and the
 * principal, and turns each Left along the way into a failed Future.
 */
package org.cyvetra.scalligraph.controllers

import org.cyvetra.scalligraph.InternalError
import play.api.mvc.{Action, BodyParser, Handler, Request, RequestHeader, Result}
import play.api.routing.Router
import sttp.monad.{FutureMonad, MonadError}
import sttp.tapir.Endpoint
import sttp.tapir.server.ServerEndpoint

import scala.concurrent.{ExecutionContext, Future}

/**
 * Serves tapir server endpoints that need no authentication (their security input is Unit), such as
 * the pages of the API documentation.
 */
class ServerEndpointRouter(server: PlayTapirServer, endpoints: Seq[ServerEndpoint[Any, Future]])(implicit ec: ExecutionContext) {
  private implicit val monad: MonadError[Future] = new FutureMonad()

  def routes: Router.Routes =
    Function.unlift((request: RequestHeader) => endpoints.find(e => server.matches(e.endpoint, request)).map(action): Option[Handler])

  private def action(serverEndpoint: ServerEndpoint[Any, Future]): Action[server.Body] =
    new Action[server.Body] {
      override def parser: BodyParser[server.Body]      = server.bodyParser
      override def executionContext: ExecutionContext = ec
      override def apply(request: Request[server.Body]): Future[Result] = run(serverEndpoint, request)
    }

  private def run(se: ServerEndpoint[Any, Future], request: Request[server.Body]): Future[Result] = {
    def orFail[A](result: Either[se.ERROR_OUTPUT, A]): Future[A] =
      result.fold(
        {
          // A Left that is a Throwable fails the Future with itself; any other error value fails
          // it with an InternalError holding that value's string form.
          case error: Throwable => Future.failed(error)
          case error            => Future.failed(InternalError(s"$error"))
        },
        Future.successful
      )
    server.run(se.endpoint.asInstanceOf[Endpoint[_, se.INPUT, _, se.OUTPUT, _]], request) { input =>
      se.securityLogic(monad)(().asInstanceOf[se.SECURITY_INPUT])
        .flatMap(orFail)
        .flatMap(principal => se.logic(monad)(principal)(input))
        .flatMap(orFail)
    }
  }
}
