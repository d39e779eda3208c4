package org.cyvetra.client

import play.api.libs.json.{JsString, JsValue}
import play.api.libs.ws.WSResponse

import scala.util.Try

/** A server answered with an error status; body is its JSON, or its text as a JsString. */
case class ApplicationError(status: Int, body: JsValue) extends Exception(s"Server responds with status $status: $body")

object ApplicationError {
  def apply(response: WSResponse): ApplicationError = ApplicationError(response.status, Try(response.json).getOrElse(JsString(response.body)))
}

/** A response whose body (its Content-Length or its received size) exceeds what the client accepts */
case class ResponseBodyTooLarge(length: Long, maxLength: Long) extends Exception(s"Response body is too large ($length bytes, at most $maxLength accepted)")
