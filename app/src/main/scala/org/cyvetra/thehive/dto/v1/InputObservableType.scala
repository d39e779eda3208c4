/*
 * Defines an observable type as a client creates it, with a play-json format and a tapir schema;
 * the Name alias is reused for the name field.
 */
package org.cyvetra.thehive.dto.v1

import org.cyvetra.thehive.dto.String64
import play.api.libs.json.{Json, OFormat}
import sttp.tapir.Schema
import sttp.tapir.Schema.annotations.{description, encodedExample}

case class InputObservableType(
    @description("Name of the observable type, the `dataType` of its observables.")
    @encodedExample("bitcoin-address")
    name: InputObservableType.Name,
    @description("Whether the observables of this type hold a file instead of a value.")
    @encodedExample(false)
    isAttachment: Option[Boolean] = None,
    @description("When `false`, new observables of this type are normalized to lowercase upon creation.")
    @encodedExample(true)
    isCaseSensitive: Option[Boolean] = None
)

/**
 * Name reuses String64, so a type's name and an observable's dataType share one type and its
 * codec.
 */
object InputObservableType {

  /**
   * The name of an observable type, as the `dataType` of observables gives it.
   */
  type Name = String64

  /**
   * Only name is required; an absent isAttachment or isCaseSensitive reads as None.
   */
  implicit val format: OFormat[InputObservableType] = Json.using[Json.WithDefaultValues].format[InputObservableType]
  implicit val schema: Schema[InputObservableType]  = Schema.derived
}
