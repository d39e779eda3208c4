/*
 * Builds a tapir validator that sizes a DTO by writing it back to JSON through its Play format, so
 * the limit applies to that serialized form.
 */
package org.cyvetra.thehive.dto.v1

import play.api.libs.json.OFormat
import sttp.tapir.Validator

import java.nio.charset.StandardCharsets

object DTOSizeValidator {
  // Rejects DTOs whose JSON serialization (UTF-8) is not smaller than maxSize bytes
  def sizeValidator[T](maxSize: Long = 1024 * 1024)(implicit format: OFormat[T]): Validator.Custom[T] =
    Validator.Custom(
      (dto: T) => {
        // Size is counted in UTF-8 bytes, so a character such as é adds 2.
        val jsObjectLength: Int = format.writes(dto).toString().getBytes(StandardCharsets.UTF_8).length
        // The comparison is strict: with the default limit of 1048576 bytes, a payload of exactly
        // 1048576 bytes is rejected.
        if (jsObjectLength < maxSize) sttp.tapir.ValidationResult.Valid
        else
          sttp.tapir.ValidationResult.Invalid(
            s"Provided JSON object is too large (${org.apache.commons.io.FileUtils
                .byteCountToDisplaySize(jsObjectLength.toLong)}), the limit is ${org.apache.commons.io.FileUtils.byteCountToDisplaySize(
                maxSize
              )}"
          )
      }
    )
}
