/*
 * Two families of errors about bad input attributes. AttributeError and MissingAttributeError are
 * GenericErrors answered with status 400. The Deprecated ones are plain exceptions that each
 * render as a name and message object, and DeprecatedAttributeCheckingError gathers them into one
 * 400 error.
 */
package org.cyvetra.scalligraph

import org.cyvetra.scalligraph.controllers.Field
import play.api.http.Status
import play.api.libs.json.{JsObject, Json}

/** An attribute of an input that is wrong. */
abstract class AttributeError(message: String) extends GenericError("AttributeError", Status.BAD_REQUEST, message)

case class MissingAttributeError(name: String) extends AttributeError(s"Attribute $name is missing")

/** An attribute that a fields parser could not read. */
sealed abstract class DeprecatedAttributeError(val name: String, message: String) extends Exception(message) {
  def toJson: JsObject = Json.obj("name" -> name, "message" -> message)
}

case class DeprecatedMissingAttributeError(override val name: String) extends DeprecatedAttributeError(name, s"Attribute $name is missing")

/**
 * The accepted inputs are appended in parentheses only when there are any: format "boolean" with
 * Set("true", "false") ends the message with "expected boolean (true, false)", while an empty set
 * ends it at "expected boolean".
 */
case class DeprecatedInvalidFormatAttributeError(override val name: String, format: String, acceptedInput: Set[String], field: Field)
    extends DeprecatedAttributeError(name, s"Invalid format for $name: $field, expected $format${if (acceptedInput.nonEmpty) acceptedInput.mkString(" (", ", ", ")") else ""}")

case class DeprecatedUnknownAttributeError(override val name: String, field: Field) extends DeprecatedAttributeError(name, s"Unknown attribute $name: $field")

case class DeprecatedAttributeCheckingError(errors: Seq[DeprecatedAttributeError])
    extends GenericError("AttributeCheckingError", Status.BAD_REQUEST, errors.map(_.getMessage).mkString("\n")) {
  /**
   * Adds an "errors" array of each error's name and message to the type, message and cause from
   * GenericError; getMessage joins the same messages with newlines.
   */
  override def toJson: JsObject = super.toJson + ("errors" -> Json.toJson(errors.map(_.toJson)))
}
