/*
 * Maps any failure to an HTTP status and a JSON body. Wrapper exceptions are unwrapped to their
 * cause, known error types get their own status, and anything else is logged and answered with
 * 500. Play calls onClientError and onServerError, and toResult lets other code build the same
 * response from a Throwable.
 */
package org.cyvetra.scalligraph

import com.fasterxml.jackson.core.JsonProcessingException
import play.api.Logger
import play.api.http.{HttpErrorHandler, Status}
import play.api.libs.json.{JsObject, JsResultException, Json}
import play.api.mvc.{RequestHeader, Result, Results}
import sttp.tapir.DecodeResult.Error.JsonDecodeException

import java.lang.reflect.InvocationTargetException
import java.util.concurrent.{CompletionException, ExecutionException, TimeoutException}
import scala.concurrent.Future

/**
 * Turns every failure into a JSON response of the form that [[GenericError.toJson]] gives.
 */
object ErrorHandler extends HttpErrorHandler {
  lazy val logger: Logger = Logger(getClass)

  /**
   * The wrapper cases come first so that a GenericError inside one keeps its own status:
   * ExecutionException(NotFoundError("x")) gives 404, not 500. A wrapper whose cause is null falls
   * through to the last case.
   */
  def toErrorResult(ex: Throwable): (Int, JsObject) =
    ex match {
      case e: CompletionException if e.getCause != null       => toErrorResult(e.getCause)
      case e: ExecutionException if e.getCause != null        => toErrorResult(e.getCause)
      case e: InvocationTargetException if e.getCause != null => toErrorResult(e.getCause)
      case e: GenericError                                    => e.status -> e.toJson
      case e: ApiErrorDetail                                  => Status.BAD_REQUEST -> e.toJson
      case e: JsResultException                               => Status.BAD_REQUEST -> InvalidJsonError(Some(e)).toJson
      // A tapir JSON decode failure is answered as its underlying exception, so a
      // JsResultException inside it still gives a 400 InvalidJsonError.
      case e: JsonDecodeException                             => toErrorResult(e.underlying)
      case e: JsonProcessingException                         => Status.BAD_REQUEST -> InvalidJsonError(None, e).toJson
      // Any NoSuchElementException, whatever raised it, becomes a 404 carrying its message.
      case e: NoSuchElementException                          => Status.NOT_FOUND -> NotFoundError(e.getMessage).toJson
      case e: TimeoutException                                => Status.GATEWAY_TIMEOUT -> Json.obj("type" -> "Timeout", "message" -> e.getMessage)
      case e =>
        logger.error("Internal error", e)
        // An exception without a message is reported with its class name, so the body's message is
        // not null.
        Status.INTERNAL_SERVER_ERROR -> InternalError(Option(e.getMessage).getOrElse(e.getClass.getName)).toJson
    }

  def toResult(ex: Throwable): Result = {
    val (status, body) = toErrorResult(ex)
    Results.Status(status)(body)
  }

  override def onClientError(request: RequestHeader, statusCode: Int, message: String): Future[Result] = {
    val error = statusCode match {
      // The 404 message is built from the request, e.g. "GET /api/x not found", and the message
      // Play passes in is dropped.
      case Status.NOT_FOUND    => NotFoundError(s"${request.method} ${request.path} not found")
      case Status.UNAUTHORIZED => AuthenticationError(message)
      case Status.FORBIDDEN    => AuthorizationError(message)
      case _                   => new GenericError("BadRequest", statusCode, message)
    }
    Future.successful(Results.Status(statusCode)(error.toJson))
  }

  override def onServerError(request: RequestHeader, exception: Throwable): Future[Result] =
    Future.successful(toResult(exception))
}
