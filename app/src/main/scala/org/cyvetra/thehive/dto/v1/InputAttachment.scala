/*
 * Names a stored attachment by file name, content type and ID so that an observable can be built
 * from it, with a matching play-json format and tapir schema.
 */
package org.cyvetra.thehive.dto.v1

import org.cyvetra.thehive.dto.{formatString128, schemaString128, String128}
import play.api.libs.json.{Json, OFormat}
import sttp.tapir.Schema
import sttp.tapir.Schema.annotations.{description, encodedExample}

/**
 * An attachment already stored in TheHive, copied when an observable is created from it.
 */
case class InputAttachment(
    @description("File name of the attachment.")
    @encodedExample("report.pdf")
    name: String128,
    @description("MIME type of the attachment.")
    @encodedExample("application/pdf")
    contentType: String128,
    @description("ID of the stored attachment, its SHA-256 hash.")
    @encodedExample("5f3c1b0e0e7a2bd8a1d3a3f1d8f5e0b6f7c3c2a1e4d5b6a7c8d9e0f1a2b3c4d5")
    id: String128
)

object InputAttachment {
  /**
   * Plain format without defaults: all three fields must be present in the JSON.
   */
  implicit val format: OFormat[InputAttachment] = Json.format[InputAttachment]
  implicit val schema: Schema[InputAttachment]  = Schema.derived
}
