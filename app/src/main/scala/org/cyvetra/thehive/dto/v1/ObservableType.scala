/*
 * Update payload for an observable type, holding only an optional case-sensitivity flag, with a
 * Play JSON format and a tapir schema derived from the case class.
 */
package org.cyvetra.thehive.dto.v1

import play.api.libs.json.{Json, OFormat}
import sttp.tapir.Schema
import sttp.tapir.Schema.annotations.{description, encodedExample}

case class InputUpdateObservableType(
    @description("""When `false`, new observables of this type are automatically normalized to lowercase upon
        |creation to ensure that values are treated as identical regardless of letter casing.
        |Existing observables aren't affected.""".stripMargin)
    @encodedExample(false)
    isCaseSensitive: Option[Boolean] = None
)

object InputUpdateObservableType {
  /**
   * WithDefaultValues makes a missing key take the field default, so `{}` reads as
   * InputUpdateObservableType(None).
   */
  implicit val format: OFormat[InputUpdateObservableType] = Json.using[Json.WithDefaultValues].format[InputUpdateObservableType]
  /**
   * The derived schema carries the field's description and example annotations into the API
   * documentation.
   */
  implicit val schema: Schema[InputUpdateObservableType]  = Schema.derived
}
