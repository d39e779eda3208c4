/*
 * Field-less background result of a function invocation, read by the parent format only after the
 * Ok format fails to read the JSON.
 */
package org.cyvetra.thehive.dto.v1

import com.gu.ai.x.play.json.Jsonx
import sttp.tapir.Schema
import play.api.libs.json.OFormat

case class OutputInvokeFunctionBackground() extends OutputInvokeFunction {
  /**
   * These are body vals, not constructor fields, so the derived JSON format leaves them out.
   */
  val stdout = ""
  val stderr = ""
}

object OutputInvokeFunctionBackground {
  implicit val schema: Schema[OutputInvokeFunctionBackground] = Schema.derived[OutputInvokeFunctionBackground]
  implicit val format: OFormat[OutputInvokeFunctionBackground] =
    Jsonx.formatCaseClassUseDefaults[OutputInvokeFunctionBackground]
}
