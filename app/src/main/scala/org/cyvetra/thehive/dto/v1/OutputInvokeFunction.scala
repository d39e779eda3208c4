package org.cyvetra.thehive.dto.v1

import play.api.libs.json.{OFormat, OWrites, Reads}

trait OutputInvokeFunction

object OutputInvokeFunction {
  /**
   * Reads with the format of each subtype in turn; the subtypes are in files of their own, so
   * the trait cannot be sealed.
   */
  implicit val format: OFormat[OutputInvokeFunction] = OFormat(
    Reads[OutputInvokeFunction](json => OutputInvokeFunctionOk.format.reads(json).orElse(OutputInvokeFunctionBackground.format.reads(json))),
    OWrites[OutputInvokeFunction] {
      case ok: OutputInvokeFunctionOk                 => OutputInvokeFunctionOk.format.writes(ok)
      case background: OutputInvokeFunctionBackground => OutputInvokeFunctionBackground.format.writes(background)
    }
  )
}
