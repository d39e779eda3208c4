/*
 * Request body carrying a replacement file for an existing case report.
 */
package org.cyvetra.thehive.dto.v1

import sttp.model.Part
import sttp.tapir.{Schema, TapirFile}
import sttp.tapir.Schema.annotations.description

/**
 * Part keeps the upload's file name and content type beside the file.
 */
case class InputUpdateCaseReport(@description("The new report file to replace the existing content.") file: Part[TapirFile])

object InputUpdateCaseReport {
  implicit val schema: Schema[InputUpdateCaseReport] = Schema.derived
}
