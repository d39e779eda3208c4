/*
 * Defines a case report template: ordered widgets, optional header and footer Mustache templates,
 * date patterns and a language, encoded to JSON through Play formats and described to Tapir for
 * API schemas. Missing JSON fields take the case class defaults, so an empty object decodes to no
 * widgets, "yyyy-MM-dd" dates and language "en". validationErrors checks widget consistency
 * separately, since the format does not call it.
 */
package org.cyvetra.thehive.dto.v1

import com.gu.ai.x.play.json.Encoders.encoder
import com.gu.ai.x.play.json.Jsonx
import org.cyvetra.scalligraph.{AttributeError, MissingAttributeError}
import org.cyvetra.thehive.dto.v1.CaseReportWidget.{Widget, _}
import play.api.libs.json.{Json, OFormat}
import sttp.tapir.Schema
import sttp.tapir.Schema.annotations.{default, description, encodedExample}
import sttp.tapir.generic.auto._

case class CaseReportTemplateDefinition(
    @description(
      "Ordered list of widgets that define the report body. A widget is a self-contained section\u2014for example, an observable table, an alert list, or a free-text block."
    )
    widgets: Seq[Widget] = Nil,
    @description("Header template rendered at the top of each page of the report.")
    header: Option[CaseReportTemplateDefinition.HeaderWidget] = None,
    @description("Footer template rendered at the bottom of each page of the report.")
    footer: Option[CaseReportTemplateDefinition.FooterWidget] = None,
    @description("Date format pattern applied to date fields in the report.")
    @default("yyyy-MM-dd", Some("yyyy-MM-dd"))
    @encodedExample("yyyy-MM-dd")
    dateFormat: String = "yyyy-MM-dd",
    @description("Date and time format pattern applied to datetime fields in the report.")
    @default("yyyy-MM-dd HH:mm", Some("yyyy-MM-dd HH:mm"))
    @encodedExample("yyyy-MM-dd HH:mm")
    dateTimeFormat: String = "yyyy-MM-dd HH:mm",
    private val i18n: CaseReportTemplateDefinition.I18n = CaseReportTemplateDefinition.I18n()
) {
  /**
   * Because i18n is private, this is its only read access; an absent tag falls back to "en".
   */
  lazy val lang: String = i18n.lang.getOrElse("en")

  // A timeline asking for custom event descriptions must include the Custom events
  def validationErrors: List[AttributeError] =
    // Prepending makes errors come out in reverse widget order: bad timelines A then B yield [B,
    // A]. Only Timeline widgets are checked.
    widgets.foldLeft(List.empty[AttributeError]) {
      case (errors, t: Timeline) if !t.events.contains(TimelineEvents.Custom) && t.withCustomEventsDescription =>
        // The path uses the title, or "NoTitle" if none: a timeline titled "Events" reports
        // "Events.events[Custom]".
        MissingAttributeError(s"${t.title.getOrElse("NoTitle")}.events[Custom]") :: errors
      case (errors, _) => errors
    }
}

object CaseReportTemplateDefinition {
  case class FooterWidget(
      @description("Mustache template string rendered as the report footer.")
      @encodedExample("Confidential \u2014 {{case.title}}")
      template: String
  )

  object FooterWidget {
    /**
     * Plain Json.format, so "template" is required when decoding a footer.
     */
    implicit val format: OFormat[FooterWidget] = Json.format[FooterWidget]
    implicit val schema: Schema[FooterWidget]  = Schema.derived
  }

  case class HeaderWidget(
      @description("Mustache template string rendered as the report header.")
      @encodedExample("Incident Report \u2014 {{case.title}}")
      template: String
  )

  object HeaderWidget {
    /**
     * Same as the footer: "template" has no default and must be present.
     */
    implicit val format: OFormat[HeaderWidget] = Json.format[HeaderWidget]
    implicit val schema: Schema[HeaderWidget]  = Schema.derived
  }

  case class I18n(
      @description(
        "BCP 47 language tag used to format dates and labels in the report. See the [W3C language tag reference](https://www.w3.org/International/articles/language-tags/) for more information."
      )
      @encodedExample("en")
      @default(None, Some("en"))
      lang: Option[String] = None
  )

  object I18n {
    /**
     * Using defaults lets {} decode to lang None instead of failing.
     */
    implicit val format: OFormat[I18n] = Jsonx.formatCaseClassUseDefaults[I18n]
    implicit val schema: Schema[I18n]  = Schema.derived
  }

  /**
   * Every field has a default, so any absent key is filled rather than rejected.
   */
  implicit val format: OFormat[CaseReportTemplateDefinition] = Jsonx.formatCaseClassUseDefaults[CaseReportTemplateDefinition]
  implicit val schema: Schema[CaseReportTemplateDefinition]  = Schema.derived
}
