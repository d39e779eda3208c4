// Stands in for the Guardian fork of play-json-extensions (com.gu.ai.x.play.json), which no registry
// serves. Case-class formats are handed on to the served ai.x play-json-extensions; formats of
// sealed families are built here, since its own macro for them does not run on Scala 2.13.18.
package com.gu.ai.x.play.json

import ai.x.play.json.NameEncoder
import play.api.libs.json.OFormat

import scala.language.experimental.macros

/**
 * Field names become JSON keys through the implicit NameEncoder in scope, or unchanged when there
 * is none.
 */
object Jsonx {
  def formatCaseClass[T]: OFormat[T] = macro JsonxMacros.formatCaseClass[T]

  /**
   * A field missing from the JSON takes the case class default value.
   */
  def formatCaseClassUseDefaults[T]: OFormat[T] = macro JsonxMacros.formatCaseClassUseDefaults[T]

  /**
   * Writes with the OFormat of the value's subclass. Reads tries the OFormat of each direct subclass
   * in declaration order and keeps the first success; if none reads the value, the error names T.
   * Each subclass needs an implicit OFormat.
   */
  def formatSealed[T]: OFormat[T] = macro JsonxMacros.formatSealed[T]
}

object Encoders {
  implicit def encoder: NameEncoder = ai.x.play.json.Encoders.encoder
}
