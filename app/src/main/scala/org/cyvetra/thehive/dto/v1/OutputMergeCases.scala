/*
 * Counts of observables untouched, updated and deleted by a case merge, encoded as a JSON object
 * keyed by the three field names.
 */
package org.cyvetra.thehive.dto.v1

import play.api.libs.json.{Json, OFormat}
import sttp.tapir.Schema
import sttp.tapir.Schema.annotations.{description, encodedExample}

case class OutputMergeCases(
    @description("Number of observables with no duplicates found, left unchanged.")
    @encodedExample(14)
    untouched: Int,
    @description("Number of distinct observables updated with combined metadata from their duplicates.")
    @encodedExample(3)
    updated: Int,
    @description("Total number of duplicate observables removed during the merge.")
    @encodedExample(5)
    deleted: Int
)

object OutputMergeCases {
  implicit val schema: Schema[OutputMergeCases]  = Schema.derived
  implicit val format: OFormat[OutputMergeCases] = Json.format[OutputMergeCases]
}
