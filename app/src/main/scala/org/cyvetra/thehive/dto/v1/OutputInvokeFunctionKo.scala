/*
 * Describes a failed function invocation as an error payload that carries the error type, message
 * and captured stdout and stderr. The companion gives it a Tapir schema, a Play JSON format and an
 * HTTP 500 output variant, and the class extends GenericError so it also reports as a server
 * error.
 */
package org.cyvetra.thehive.dto.v1

import com.gu.ai.x.play.json.Encoders.encoder
import com.gu.ai.x.play.json.Jsonx
import org.cyvetra.scalligraph.GenericError
import play.api.libs.json.{JsObject, Json}
import sttp.model.StatusCode
import sttp.tapir.{oneOfVariant, statusCode, Schema}
import sttp.tapir.json.play._
import sttp.tapir.Schema.annotations.{description, encodedExample}

object OutputInvokeFunctionKo {

  implicit val schema: sttp.tapir.Schema[OutputInvokeFunctionKo]          = Schema.derived[OutputInvokeFunctionKo]
  /**
   * Both implicits must be in scope before errorOutVariant, because jsonBody needs them to encode
   * the body.
   */
  implicit val format: play.api.libs.json.OFormat[OutputInvokeFunctionKo] = Jsonx.formatCaseClass[OutputInvokeFunctionKo]

  val errorOutVariant =
    // When this variant is listed among an endpoint's outputs, this type is sent as a JSON body
    // with status 500.
    oneOfVariant[OutputInvokeFunctionKo](statusCode(StatusCode.InternalServerError).and(jsonBody[OutputInvokeFunctionKo].description("InternalError")))
}

case class OutputInvokeFunctionKo(
    @description("Error type encountered by the server.")
    @encodedExample("ScriptException")
    errorType: String,
    @description("Error message describing the execution failure.")
    @encodedExample("ReferenceError: context is not defined")
    errorMessage: String,
    @description("Content of stdout.")
    @encodedExample("")
    stdout: String,
    @description("Content of stderr.")
    @encodedExample("ReferenceError: context is not defined\n    at handle (function:1:10)")
    stderr: String
) extends GenericError(errorType, StatusCode.InternalServerError, errorMessage) {
  /**
   * deepMerge lets the case-class fields override base keys of the same name and merges nested
   * objects recursively.
   */
  override def toJson: JsObject = super.toJson.deepMerge(Json.toJson(this).as[JsObject])
}
