/*
 * Defines the application's error types, each pairing an HTTP status with a JSON body for API
 * responses. Most extend GenericError with a fixed type label and status. ApiErrorDetail holds a
 * code and message plus a map of context entries built up by chained copies. ApiError groups
 * several details under one status. InvalidJsonError turns Play JSON validation failures into a
 * per-path error list.
 */
package org.cyvetra.scalligraph

import play.api.http.Status
import play.api.libs.json._

case class NbMaxPasswordResetReached(message: String = "The maximum number of password reset requests has been reached.", cause: Throwable = null)
    extends GenericError("UNAUTHORIZED", Status.UNAUTHORIZED, message, cause)

case class ApiErrorCode(code: String, message: String)

case class ApiErrorDetail(apiErrorCode: ApiErrorCode, cause: Option[Throwable] = None, params: Map[String, String] = Map.empty)
    extends Exception(apiErrorCode.message, cause.orNull) {

  /**
   * Returns a new copy with "resource.name" set; an earlier value for that key is replaced.
   */
  def name(value: String): ApiErrorDetail       = copy(params = params + ("resource.name" -> value))
  /**
   * Keys are prefixed, so field("login", "x") adds "field.login" -> "x".
   */
  def field(name: String, value: String)        = copy(params = params + (s"field.$name" -> value))
  def toJson: JsObject = {
    val causeMessage =
      // getMessage on the cause may itself throw, so a fixed text is reported instead of failing
      // the JSON build.
      try cause.map(_.getMessage)
      catch {
        case _: Throwable => Some("unexpected exception...")
      }
    Json.obj(
      "code"    -> apiErrorCode.code,
      "message" -> apiErrorCode.message,
      "cause"   -> causeMessage,
      "context" -> params
    )
  }
}

case class ApiError(httpCode: Int, errors: ApiErrorDetail*) extends GenericError("ApiError", httpCode, "") {
  /**
   * Uses the first detail's message, or an empty string when there are no details.
   */
  override def getMessage: String = errors.headOption.map(_.getMessage).getOrElse("")
  override def toJson: JsObject   = Json.obj("type" -> `type`) ++ Json.obj("errors" -> errors.map(_.toJson))

  /**
   * DummyImplicit keeps this Seq overload distinct from the varargs constructor after erasure.
   */
  def this(httpCode: Int, errors: Seq[ApiErrorDetail])(implicit d: DummyImplicit) = this(httpCode, errors: _*)
}

object ApiError {
  def apply(httpCode: Int, errors: Seq[ApiErrorDetail])(implicit d: DummyImplicit): ApiError = new ApiError(httpCode, errors: _*)
}

case class MultiFactorConfigurationRequired(message: String = "MFA is mandatory but not configured", cause: Throwable = null)
    extends GenericError("MultiFactorCodeRequired", Status.PRECONDITION_REQUIRED, message, cause)

case class InvalidJsonError(jsError: Option[JsResultException], cause: Throwable = null)
    extends GenericError("BadRequest", Status.BAD_REQUEST, "Invalid json", cause) {
  override def toJson: JsObject =
    // Without a validation error the base JSON is returned unchanged; otherwise "errors" and
    // "cause" are merged in, right-hand keys winning on a clash.
    jsError.fold(super.toJson) { jsResultException =>
      super.toJson ++ Json.obj(
        "errors" -> InvalidJsonError.toJson(jsResultException.errors),
        "cause"  -> "JsResultException"
      )
    }
}

object InvalidJsonError {
  def toJson(errors: scala.collection.Seq[(JsPath, scala.collection.Seq[JsonValidationError])]): JsValue =
    JsArray(errors.flatMap {
      case (path, validationErrors) =>
        validationErrors.map { validationError =>
          Json.obj(
            "path"  -> path.path.foldLeft("")(_ + _.toJsonString),
            "error" -> validationError.message
          ) ++ validationError.args.headOption.fold(Json.obj())(arg => Json.obj("details" -> arg.toString))
        }
    })

  def fromJsError(jsError: JsError): InvalidJsonError = InvalidJsonError(Some(JsResultException(jsError.errors)))
}

case class ServiceUnavailable(message: String, cause: Throwable = null)
    extends GenericError("ServiceUnavailable", Status.SERVICE_UNAVAILABLE, message, cause)

case class GetByNameUnsupportedError(message: String, cause: Throwable = null)
    extends GenericError("GetByNameUnsupportedError", Status.BAD_REQUEST, message, cause)

case class ConflictError(message: String) extends GenericError("ConflictError", Status.CONFLICT, message)

case class UnsupportedMediaTypeError(message: String, cause: Throwable = null)
    extends GenericError("UnsupportedMediaTypeError", Status.UNSUPPORTED_MEDIA_TYPE, message, cause)

case class BadLicenseError(message: String, cause: Throwable = null) extends GenericError("BadLicenseError", Status.FORBIDDEN, message, cause)
