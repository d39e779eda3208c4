package org.cyvetra.thehive.dto.v1

import play.api.libs.json.{JsValue, Json, OFormat}
import sttp.tapir.Schema
import sttp.tapir.Schema.annotations.description
import sttp.tapir.generic.auto._
import sttp.tapir.json.play._

/**
  * The OutputImportCase model provides information about the imported case, including its observables and procedures,
  * and the errors encountered during the import.
  */

case class OutputImportCase(
    @description("The imported case.")
    `case`: OutputCase,
    @description("Observables restored from the archive.")
    observables: Seq[OutputObservable],
    @description("Procedures (TTPs) restored from the archive.")
    procedures: Seq[OutputProcedure],
    @description("Errors encountered during import, if any.")
    errors: Option[Seq[JsValue]] = None
)
object OutputImportCase {
  /**
   * Nested schemas for the case, observables and procedures resolve implicitly, with the
   * generic.auto import deriving any not already defined.
   */
  implicit val schema: Schema[OutputImportCase] = Schema.derived
  /**
   * Writing omits errors when it is None, and reading gives None when errors is absent or null.
   */
  implicit val format: OFormat[OutputImportCase] = Json.format[OutputImportCase]
}
