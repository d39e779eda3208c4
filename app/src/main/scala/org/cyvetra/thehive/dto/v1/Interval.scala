/*
 * Defines a positive count of time units that is exchanged as JSON and documented in the API
 * schema, and converts it to a Scala FiniteDuration. The unit is an enumeration whose entry names
 * match TimeUnit constants once upper-cased, which the conversion depends on.
 */
package org.cyvetra.thehive.dto.v1

import java.util.concurrent.TimeUnit

import be.venneborg.refined.play.RefinedJsonFormats._
import enumeratum._
import org.cyvetra.thehive.dto.IntPositive
import play.api.libs.json.{Json, OFormat}
import sttp.tapir.Schema.annotations.{description, encodedExample}
import sttp.tapir.codec.enumeratum._
import sttp.tapir.codec.refined._
import sttp.tapir.{Schema, ValidationResult, Validator}

import scala.collection.immutable
import scala.concurrent.duration.FiniteDuration

case class Interval(
    @description("Number of time units. Must be greater than 0.") @encodedExample(1) value: IntPositive,
    @description("Time unit.") @encodedExample("Minutes") unit: IntervalUnit
) {
  /**
   * The enum name is upper-cased to find the TimeUnit constant, so Interval(5, Minutes) gives
   * "MINUTES", which is TimeUnit.MINUTES, and the result is 5 minutes.
   */
  def toFiniteDuration: FiniteDuration = new FiniteDuration(value.value, TimeUnit.valueOf(unit.entryName.trim.toUpperCase))
}

object Interval {
  import sttp.tapir.generic.auto._
  implicit val format: OFormat[Interval] = Json.format[Interval]
  /**
   * The schema rejects intervals whose value is not above zero.
   */
  implicit val schema: Schema[Interval]  = Schema
    .derived[Interval]
    .validate(Validator.custom((input: Interval) => ValidationResult.validWhen(input.value.value > 0), Some("Interval value must be greater then 0")))
}

sealed trait IntervalUnit extends EnumEntry

/**
 * JSON reads unit names without regard to case.
 */
object IntervalUnit extends Enum[IntervalUnit] with PlayInsensitiveJsonEnum[IntervalUnit] {
  case object Days         extends IntervalUnit
  case object Hours        extends IntervalUnit
  case object Minutes      extends IntervalUnit
  case object Seconds      extends IntervalUnit
  case object Milliseconds extends IntervalUnit

  /**
   * findValues collects the five case objects in declaration order.
   */
  override def values: immutable.IndexedSeq[IntervalUnit] = findValues
  implicit val schema: Schema[IntervalUnit]               = sttp.tapir.codec.enumeratum.schemaForEnumEntry[IntervalUnit]
}
