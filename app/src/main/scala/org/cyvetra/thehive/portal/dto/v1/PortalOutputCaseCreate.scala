/*
 * Describes three possible outcomes of creating a case: full success, success with some observable
 * errors, and failure. It also defines per-observable success and failure entries, and gives each
 * class a Play JSON format and a tapir schema. The shared sealed trait lets callers match
 * exhaustively on the outcome.
 */
package org.cyvetra.thehive.portal.dto.v1

import play.api.libs.json.{JsValue, Json, OFormat}
import sttp.tapir.generic.auto._
import sttp.tapir.json.play.schemaForPlayJsValue
import sttp.tapir.Schema

sealed trait PortalOutputCaseCreate

object PortalOutputCaseCreate {
  import sttp.tapir.Schema.schemaForOption

  /**
   * Puts a Schema for Option[JsValue] in implicit scope for the Schema.derived calls below.
   */
  implicit val schemaJsOpt: Schema[Option[JsValue]] = schemaForOption

  implicit val createdSchema: Schema[PortalCaseObservableCreated]        = Schema.derived[PortalCaseObservableCreated]
  implicit val errorSchema: Schema[PortalCaseObservableError]            = Schema.derived[PortalCaseObservableError]
  implicit val okSchema: Schema[PortalCaseCreateOk]                      = Schema.derived[PortalCaseCreateOk]
  implicit val okWithErrorsSchema: Schema[PortalCaseCreateOkWithErrors]  = Schema.derived[PortalCaseCreateOkWithErrors]
  implicit val koSchema: Schema[PortalCaseCreateKo]                      = Schema.derived[PortalCaseCreateKo]
  /**
   * Vals in an object initialize top to bottom, so the entry formats come before the outcome
   * formats whose macros embed them.
   */
  implicit val createdFormat: OFormat[PortalCaseObservableCreated]       = Json.format[PortalCaseObservableCreated]
  implicit val errorFormat: OFormat[PortalCaseObservableError]           = Json.format[PortalCaseObservableError]
  implicit val okFormat: OFormat[PortalCaseCreateOk]                     = Json.format[PortalCaseCreateOk]
  implicit val okWithErrorsFormat: OFormat[PortalCaseCreateOkWithErrors] = Json.format[PortalCaseCreateOkWithErrors]
  implicit val koFormat: OFormat[PortalCaseCreateKo]                     = Json.format[PortalCaseCreateKo]
  /**
   * The default status only helps Scala construction; plain Json.format still requires status when
   * reading and always writes it.
   */
  case class PortalCaseObservableCreated(observable: PortalOutputObservable, status: String = "Success")
  case class PortalCaseObservableError(error: String, status: String = "Failure")
  /**
   * Backticks are needed because case is a Scala keyword, and the JSON key stays "case".
   */
  case class PortalCaseCreateOk(`case`: PortalOutputCase, observables: Seq[PortalCaseObservableCreated])           extends PortalOutputCaseCreate
  case class PortalCaseCreateOkWithErrors(
      `case`: PortalOutputCase,
      observables: Seq[PortalCaseObservableCreated],
      errors: Seq[PortalCaseObservableError]
  ) extends PortalOutputCaseCreate
  case class PortalCaseCreateKo(`case`: PortalOutputCase, errors: Seq[PortalCaseObservableError])                  extends PortalOutputCaseCreate
}
