/*
 * Defines named value transformations for exported JSON; the built-in "date" entry turns
 * epoch-millisecond numbers into UTC date strings.
 */
package org.cyvetra.thehive.controllers.v1

import play.api.Logger
import play.api.libs.json._

import java.time.format.DateTimeFormatter
import java.time.{Instant, ZoneId, ZoneOffset}
import scala.util.{Failure, Try}

trait ExportTransformation {
  def transform(js: JsValue): JsValue
}

object ExportTransformation {
  val defaultTransformations: Map[String, ExportTransformation] = Map(
    "date" -> DateTransformation("yyyy-MM-dd'T'HH:mm:ssX")
  )
}

case class DateTransformation(pattern: String) extends ExportTransformation {
  private lazy val logger              = Logger(getClass)
  /**
   * Built on first use; a bad pattern is logged once and gives None, so transform then returns the
   * number rather than failing.
   */
  private lazy val formatter           = Try(DateTimeFormatter.ofPattern(pattern)).map(_.withZone(ZoneId.from(ZoneOffset.UTC))).recoverWith {
    case error =>
      logger.warn(s"Could not build date transformation: bad format pattern [$pattern]")
      Failure(error)
  }.toOption

  override def transform(js: JsValue): JsValue =
    js match {
      case JsNumber(timestamp) =>
        // toLong truncates fractions, e.g. 1000.9 formats as 1970-01-01T00:00:01Z.
        formatter.fold[JsValue](JsNumber(timestamp.toLong)) { f =>
          JsString(f.format(Instant.ofEpochMilli(timestamp.toLong)))
        }
      // Other non-null values are logged and passed through unchanged, while JsNull is returned
      // silently.
      case other if other != JsNull =>
        logger.warn(s"Could not transform date field: not a timestamp [$other]")
        other
      case _ => js
    }
}
