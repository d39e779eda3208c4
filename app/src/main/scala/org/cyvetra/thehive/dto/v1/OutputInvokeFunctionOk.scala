/*
 * Describes a successful function invocation: its JSON result, run time in milliseconds and
 * captured stdout and stderr, with a Tapir schema for API docs and a Play JSON format for
 * serialization.
 */
package org.cyvetra.thehive.dto.v1

import com.gu.ai.x.play.json.Encoders.encoder
import com.gu.ai.x.play.json.Jsonx
import play.api.libs.json.{JsValue, OFormat}
import sttp.tapir.Schema
import sttp.tapir.Schema.annotations.{description, encodedExample}
import sttp.tapir.generic.auto._
import sttp.tapir.json.play._

case class OutputInvokeFunctionOk(
    @description("The value returned by the `handle` function")
    @encodedExample("[]")
    result: JsValue,
    @description("Time taken by the function, in milliseconds.")
    @encodedExample(42L) durationMillis: Long,
    @description("Content of stdout.")
    @encodedExample("Fetched 3 records from the external system")
    stdout: String,
    @description("Content of stderr.")
    @encodedExample("Warning: deprecated API used")
    stderr: String
) extends OutputInvokeFunction

object OutputInvokeFunctionOk {
  /**
   * The derived schema takes the field descriptions and examples from the annotations above.
   */
  implicit val schema: Schema[OutputInvokeFunctionOk]   = Schema.derived
  /**
   * JSON keys follow the case-class field names, such as durationMillis.
   */
  implicit val format: OFormat[OutputInvokeFunctionOk]  = Jsonx.formatCaseClass[OutputInvokeFunctionOk]
}
