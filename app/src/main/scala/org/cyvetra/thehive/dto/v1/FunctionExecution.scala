/*
 * Defines the v1 API types for function-execution records: two-value scope and status enums, an
 * enum of sortable fields, a sort spec, a filter of optional criteria, and the record that is
 * returned. Each enum has a fixed wire string, reads JSON case-insensitively and has a Tapir
 * codec. Each case class companion derives a Play JSON OFormat and a Tapir Schema, and the schema
 * takes its descriptions and examples from the field annotations.
 */
package org.cyvetra.thehive.dto.v1

import enumeratum.{Enum, EnumEntry, PlayInsensitiveJsonEnum}
import org.cyvetra.thehive.dto.v1.InputQuerySort.Direction
import play.api.libs.json.{Json, OFormat}
import sttp.tapir.Schema
import sttp.tapir.Schema.annotations.{description, encodedExample}
import sttp.tapir.codec.enumeratum.TapirCodecEnumeratum

import java.util.Date

/**
 * The entryName override sets the serialized string apart from the object name, so InvokeSuccess
 * is written as "invokeSuccess".
 */
sealed abstract class FunctionExecutionScope(override val entryName: String) extends EnumEntry

/**
 * PlayInsensitiveJsonEnum reads "CASE" or "Case" as Case, but always writes the entryName "case".
 */
object FunctionExecutionScope extends Enum[FunctionExecutionScope] with PlayInsensitiveJsonEnum[FunctionExecutionScope] with TapirCodecEnumeratum {
  case object Case  extends FunctionExecutionScope("case")
  case object Alert extends FunctionExecutionScope("alert")

  /**
   * findValues collects the case objects declared below in declaration order, so a newly added
   * case object is accepted without further wiring.
   */
  override val values: IndexedSeq[FunctionExecutionScope] = findValues
}

sealed abstract class FunctionExecutionStatus(override val entryName: String) extends EnumEntry

object FunctionExecutionStatus extends Enum[FunctionExecutionStatus] with PlayInsensitiveJsonEnum[FunctionExecutionStatus] with TapirCodecEnumeratum {
  case object InvokeSuccess extends FunctionExecutionStatus("invokeSuccess")
  case object InvokeFailure extends FunctionExecutionStatus("invokeFailure")

  override val values: IndexedSeq[FunctionExecutionStatus] = findValues
}

/**
 * The entry names match the field names of OutputFunctionExecution: startDate, status and
 * triggeredBy.
 */
sealed abstract class InputFunctionExecutionSortField(override val entryName: String) extends EnumEntry

object InputFunctionExecutionSortField
    extends Enum[InputFunctionExecutionSortField]
    with PlayInsensitiveJsonEnum[InputFunctionExecutionSortField]
    with TapirCodecEnumeratum {

  case object StartDate   extends InputFunctionExecutionSortField("startDate")
  case object Status      extends InputFunctionExecutionSortField("status")
  case object TriggeredBy extends InputFunctionExecutionSortField("triggeredBy")

  override val values: IndexedSeq[InputFunctionExecutionSortField] = findValues
}

/**
 * The direction field reuses the Direction type from InputQuerySort rather than defining its own.
 */
case class InputFunctionExecutionSort(
    @description("Field to sort by.")
    @encodedExample("startDate")
    field: InputFunctionExecutionSortField,
    @description("Sort direction.")
    @encodedExample("desc")
    direction: Direction
)

object InputFunctionExecutionSort {
  /**
   * Json.format makes both keys required, and a field string outside the enum fails the read.
   */
  implicit val format: OFormat[InputFunctionExecutionSort] = Json.format[InputFunctionExecutionSort]
  implicit val schema: Schema[InputFunctionExecutionSort]  = Schema.derived
}

/**
 * Every criterion is optional, and each missing JSON key reads as None, so the empty object {}
 * gives a filter with all fields None.
 */
case class InputFunctionExecutionFilter(
    @description("Filter by execution outcome.")
    @encodedExample("invokeSuccess")
    status: Option[FunctionExecutionStatus] = None,
    @description("Filter by the login of the user who triggered the execution.")
    @encodedExample("analyst@org.example")
    triggeredBy: Option[String] = None,
    @description(
      "Filter by function ID. Use `POST /api/v1/query` with `listFunction` to retrieve available functions, their IDs, and names."
    )
    @encodedExample("~123456789")
    functionId: Option[String] = None,
    @description(
      "Filter by function name. Use `POST /api/v1/query` with `listFunction` to retrieve available functions, their IDs, and names."
    )
    @encodedExample("airtable-to-alert")
    functionName: Option[String] = None,
    @description("Inclusive lower bound on the execution start date.")
    startDateFrom: Option[Date] = None,
    @description("Inclusive upper bound on the execution start date.")
    startDateTo: Option[Date] = None
)

object InputFunctionExecutionFilter {
  /**
   * The two Date bounds use whichever implicit Date format is in scope here, and Play's default
   * writes epoch milliseconds.
   */
  implicit val format: OFormat[InputFunctionExecutionFilter] = Json.format[InputFunctionExecutionFilter]
  implicit val schema: Schema[InputFunctionExecutionFilter]  = Schema.derived
}

/**
 * Json.format keeps field names verbatim, so the JSON key is "_id" with its underscore.
 */
case class OutputFunctionExecution(
    @description("Unique identifier of the execution record.")
    @encodedExample("~123456789")
    _id: String,
    @description("ID of the function that was invoked.")
    @encodedExample("~987654321")
    functionId: String,
    @description("Name of the function that was invoked.")
    @encodedExample("airtable-to-alert")
    functionName: String,
    @description("Date and time the function was invoked.")
    startDate: Date,
    @description("Login of the user who triggered the execution.")
    @encodedExample("analyst@org.example")
    triggeredBy: String,
    @description("Outcome of the execution.")
    @encodedExample("invokeSuccess")
    status: FunctionExecutionStatus
)

object OutputFunctionExecution {
  /**
   * Every field is required when reading, and status must match an entry name, ignoring case.
   */
  implicit val format: OFormat[OutputFunctionExecution] = Json.format[OutputFunctionExecution]
  implicit val schema: Schema[OutputFunctionExecution]  = Schema.derived
}
