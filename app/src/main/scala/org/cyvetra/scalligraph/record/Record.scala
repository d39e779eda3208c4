package org.cyvetra.scalligraph.record

import shapeless.ops.record.Selector
import shapeless.{HList, Witness}

/** The fields extracted from a request, read by name: `request.body("login")` */
final class Record[L <: HList](val values: L) {
  def apply(key: Witness)(implicit selector: Selector[L, key.T]): selector.Out = selector(values)
}

object Record {
  def apply[L <: HList](values: L): Record[L] = new Record(values)
}
