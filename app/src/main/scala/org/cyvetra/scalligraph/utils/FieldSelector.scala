package org.cyvetra.scalligraph.utils

import scala.language.dynamics
import scala.language.experimental.macros

/** Names a field of a model; A is the type of the field. */
case class FieldSelector[+A](name: String)

/**
 * Turns `_.field` into the FieldSelector of that field of D, typed as the field is (or as the type
 * argument says: `` _.`type`[UserType] ``). A field that D lacks does not compile.
 */
class FieldSelectorBuilder[D] extends Dynamic {
  def selectDynamic[A](name: String): FieldSelector[Any] = macro org.cyvetra.scalligraph.macros.FieldSelectorMacro.select[D, A]
}

object FieldSelectorBuilder {
  def apply[D]: FieldSelectorBuilder[D] = new FieldSelectorBuilder[D]
}
