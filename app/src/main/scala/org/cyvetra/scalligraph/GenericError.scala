/*
 * Base exception for the errors reported to clients, carrying an HTTP status and a JSON form, plus
 * case classes that fix the type string and status of common kinds. ErrorHandler reads status and
 * toJson to build the response.
 */
package org.cyvetra.scalligraph

import play.api.http.Status
import play.api.libs.json.{JsObject, Json}
import sttp.model.StatusCode

/**
 * Base of the errors that reach the client: `status` is the HTTP code of the response and `toJson`
 * its body, `{"type": ..., "message": ...}` with the cause's message when there is one.
 */
class GenericError(type_ : String, val status: Int, message: String, cause: Throwable = null) extends Exception(message, cause) {
  /**
   * Takes an sttp StatusCode and keeps its numeric code; this form has no cause.
   */
  def this(type_ : String, status: StatusCode, message: String) = this(type_, status.code, message)

  def `type`: String = type_

  /**
   * The "cause" key appears only when there is a cause, with its message or, if that is null, its
   * simple class name: InternalError("x", new RuntimeException()) gives
   * {"type":"InternalError","message":"x","cause":"RuntimeException"}.
   */
  def toJson: JsObject =
    Json.obj("type" -> `type`, "message" -> getMessage) ++
      Option(getCause).fold(Json.obj())(c => Json.obj("cause" -> Option(c.getMessage).getOrElse[String](c.getClass.getSimpleName)))
}

case class BadRequestError(message: String, cause: Throwable = null)       extends GenericError("BadRequest", Status.BAD_REQUEST, message, cause)
case class NotFoundError(message: String, cause: Throwable = null)         extends GenericError("NotFoundError", Status.NOT_FOUND, message, cause)
case class AuthenticationError(message: String, cause: Throwable = null)   extends GenericError("AuthenticationError", Status.UNAUTHORIZED, message, cause)
case class AuthorizationError(message: String, cause: Throwable = null)    extends GenericError("AuthorizationError", Status.FORBIDDEN, message, cause)
case class CreateError(message: String, cause: Throwable = null)           extends GenericError("CreateError", Status.BAD_REQUEST, message, cause)
case class InternalError(message: String, cause: Throwable = null)         extends GenericError("InternalError", Status.INTERNAL_SERVER_ERROR, message, cause)
/**
 * Configuration and unsupported-operation errors are both answered with 400, like a bad request.
 */
case class BadConfigurationError(message: String, cause: Throwable = null) extends GenericError("BadConfigurationError", Status.BAD_REQUEST, message, cause)
case class NotSupportedError(message: String, cause: Throwable = null)     extends GenericError("NotSupportedError", Status.BAD_REQUEST, message, cause)

/**
 * Both label errors report type "InternalError" with status 500; the id prints with its ~ prefix,
 * as in "The element ~42 has no label (...)".
 */
case class MissingLabelError(model: org.cyvetra.scalligraph.models.Model, id: EntityId)
    extends GenericError("InternalError", Status.INTERNAL_SERVER_ERROR, s"The element $id has no label (${model.label} expected)")
case class UnexpectedLabelError(model: org.cyvetra.scalligraph.models.Model, id: EntityId, label: String)
    extends GenericError("InternalError", Status.INTERNAL_SERVER_ERROR, s"The element $id is a $label, not a ${model.label}")
