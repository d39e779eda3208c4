/*
 * Describes an observable type as the API returns it: audit fields, its name, and whether its
 * observables hold a file and compare their values case-sensitively. The plain play-json macro
 * format and the derived tapir schema come from the same fields, so each field name is both a JSON
 * key and a documented property.
 */
package org.cyvetra.thehive.dto.v1

import play.api.libs.json.{Json, OFormat}
import sttp.tapir.Schema
import sttp.tapir.Schema.annotations.{description, encodedExample}

import java.util.Date

/**
 * Only the two optional audit fields have defaults, both None; every other field must be supplied.
 */
case class OutputObservableType(
    @description("Internal unique identifier of the observable type.")
    @encodedExample("~4288")
    _id: String,
    @description("Entity type, always `ObservableType`.")
    @encodedExample("ObservableType")
    _type: String,
    @description("Login of the user who created the observable type.")
    @encodedExample("admin@example.com")
    _createdBy: String,
    @description("Login of the user who last updated the observable type.")
    @encodedExample("admin@example.com")
    _updatedBy: Option[String] = None,
    @description("Date and time when the observable type was created. Returned as a Unix timestamp in milliseconds.")
    @encodedExample(1737020400000L)
    _createdAt: Date,
    @description("Date and time when the observable type was last updated. Returned as a Unix timestamp in milliseconds.")
    @encodedExample(1737025800000L)
    _updatedAt: Option[Date] = None,
    @description("Name of the observable type.")
    @encodedExample("bitcoin-address")
    name: String,
    @description("Whether the observables of this type hold a file.")
    @encodedExample(false)
    isAttachment: Boolean,
    @description("Whether the values of the observables of this type are case sensitive.")
    @encodedExample(true)
    isCaseSensitive: Boolean
)

object OutputObservableType {
  /**
   * Json.format, without WithDefaultValues, reads a missing optional field as None and fails on
   * any missing required one, such as `isAttachment`.
   */
  implicit val format: OFormat[OutputObservableType] = Json.format[OutputObservableType]
  implicit val schema: Schema[OutputObservableType]  = Schema.derived
}
