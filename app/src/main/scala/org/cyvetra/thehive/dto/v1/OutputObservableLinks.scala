/*
 * Carries, in API output, the observables a case shares with a similar case and their count, with
 * a Play JSON format and a Tapir schema built from the same fields.
 */
package org.cyvetra.thehive.dto.v1

import com.gu.ai.x.play.json.Encoders.encoder
import com.gu.ai.x.play.json.Jsonx
import play.api.libs.json.OFormat
import sttp.tapir.Schema
import sttp.tapir.Schema.annotations.{description, encodedExample}

private case class OutputObservableLinks(
  @description("Observables shared between this case and the similar case.")
  linkedWith: Seq[OutputObservable],
  @description("Number of observables shared between this case and the similar case.")
  @encodedExample(1) linksCount: Int
)

private object OutputObservableLinks {
  /**
   * Jsonx derives the format from the case class fields.
   */
  implicit val format: OFormat[OutputObservableLinks] = Jsonx.formatCaseClass[OutputObservableLinks]
  /**
   * Tapir's derived schema takes the description and encodedExample annotations for the API docs.
   */
  implicit val schema: Schema[OutputObservableLinks]  = Schema.derived
}
