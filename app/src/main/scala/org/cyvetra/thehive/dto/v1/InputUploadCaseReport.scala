/*
 * Request body carrying a report file to attach to a case; its derived schema exposes the field
 * description.
 */
package org.cyvetra.thehive.dto.v1

import sttp.model.Part
import sttp.tapir.{Schema, TapirFile}
import sttp.tapir.Schema.annotations.description

case class InputUploadCaseReport(@description("The report file to attach to the case.") file: Part[TapirFile])

object InputUploadCaseReport {
  implicit val schema: Schema[InputUploadCaseReport] = Schema.derived
}
