/*
 * Wraps one report's data with the helpers that templates need: date and duration formatting from
 * the definition's patterns, login-to-name lookup, alert labels, and a Handlebars JSON context of
 * case, user and organisation for renderHandlebarsTemplate.
 */
package org.cyvetra.thehive.services.reports

import org.apache.commons.lang3.time.DurationFormatUtils
import org.cyvetra.thehive.controllers.v1.Conversion._
import org.cyvetra.thehive.models.{Alert, CustomFieldValue, RichCase}
import org.cyvetra.thehive.services.notification.notifiers.TemplateEngine.userWrites
import play.api.libs.json.{JsArray, JsObject, Json}

import java.text.SimpleDateFormat
import java.util.Date

case class Context(data: CaseReportData) {
  private val dateFormatter     = new SimpleDateFormat(data.definition.dateFormat)
  private val dateTimeFormatter = new SimpleDateFormat(data.definition.dateTimeFormat)

  def definition                           = data.definition
  def formatDate(date: Date): String       = dateFormatter.format(date)
  def formatDateTime(date: Date): String   = dateTimeFormatter.format(date)
  /**
   * Both flags drop zero units at the ends, so 90000 ms becomes "1 minute 30 seconds" and 3600000
   * ms becomes "1 hour".
   */
  def formatDuration(millis: Long): String = DurationFormatUtils.formatDurationWords(millis, true, true)

  /**
   * Falls back to the raw login when the user is not in the visible users map.
   */
  def getUserName(login: String): String = data.visibleUsersNameByLogin.getOrElse(login, login)

  def formatAlertName(alert: Alert): String = s"${alert.`type`} | ${alert.source} | ${alert.sourceRef}"

  /**
   * Built on first use and reused by every later template render of this context.
   */
  lazy val handlebarsContext: JsObject = {
    val caseAsJson = RichCase(data.`case`, Set.empty).toJson.as[JsObject] ++ Json.obj(
      "customFieldValues" -> customFieldsObject(data.`case`.customFields)
    )
    Json.obj("case" -> caseAsJson, "user" -> data.user.toJson, "organisation" -> data.organisation.toJson)
  }

  def renderHandlebarsTemplate(template: String): String =
    RenderUtils.handlebars.render(template, handlebarsContext)

  // A field with a single value maps to that value, several values map to an array
  private def customFieldsObject(customFields: Seq[CustomFieldValue]): JsObject =
    JsObject(
      customFields
        .map(cf => cf.name -> cf.jsonValue)
        .groupBy(_._1)
        .view
        .mapValues {
          // For example, fields named a, b, b with values 1, 2, 3 give {"a": 1, "b": [2, 3]}.
          case Seq((_, v)) => v
          case seq         => JsArray(seq.map(_._2))
        }
        .toSeq
    )
}
