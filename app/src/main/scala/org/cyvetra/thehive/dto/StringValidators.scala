package org.cyvetra.thehive.dto

import enumeratum.EnumEntry
import sttp.tapir.{Schema, Validator}

object StringValidators {

  /**
   * A string schema that allows only the entry name of `value`.
   */
  def constantStringSchema[T <: EnumEntry](value: T): Schema[T] =
    Schema.string[T].validate(Validator.enumeration(List(value), (v: T) => Some(v.entryName)))
}
