package org.cyvetra.thehive.dto.v1

import com.gu.ai.x.play.json.Jsonx
import play.api.libs.json.OFormat

sealed trait OutputInvokeFunction

object OutputInvokeFunction {
  /**
   * Each subtype needs its own implicit OFormat in scope for this sealed derivation.
   */
  implicit val format: OFormat[OutputInvokeFunction] =
    Jsonx.formatSealed[OutputInvokeFunction]
}
