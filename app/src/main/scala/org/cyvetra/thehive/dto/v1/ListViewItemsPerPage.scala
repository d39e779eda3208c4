package org.cyvetra.thehive.dto.v1

import play.api.libs.json.{Format, JsError, JsSuccess, Reads, Writes}
import sttp.tapir.{Schema, Validator}

/**
 * Number of rows of a page of a list view, from 1 to 100; written as a plain number.
 */
case class ListViewItemsPerPage(value: Int)

object ListViewItemsPerPage {
  private val validator: Validator[Int] = Validator.inRange(1, 100)

  implicit val format: Format[ListViewItemsPerPage] = Format(
    Reads.IntReads.flatMapResult(v => if (validator(v).isEmpty) JsSuccess(ListViewItemsPerPage(v)) else JsError("itemsPerPage must be between 1 and 100")),
    Writes.IntWrites.contramap(_.value)
  )

  implicit val schema: Schema[ListViewItemsPerPage] = Schema.schemaForInt.validate(validator).map(v => Some(ListViewItemsPerPage(v)))(_.value)
}
