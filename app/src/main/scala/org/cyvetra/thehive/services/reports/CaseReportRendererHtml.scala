/*
 * Turns a CaseReportData into a single standalone HTML page and streams it as one ByteString,
 * optionally passed through HtmlSanitizer first. renderString builds one Context per call, then
 * lays out the header widgets, one section per report widget and the footer widgets with
 * scalatags. renderWidget sends each widget kind to its own renderer; most of these fetch their
 * rows from the CaseReportData and hand them to the shared toHtmlTable or toHtmlList builders
 * along with a per-field rendering function. Timeline events are decoded from their JSON details
 * and share one item, header and details layout. A stylesheet loaded once by the companion object
 * is inlined into every page.
 */
package org.cyvetra.thehive.services.reports
import enumeratum.EnumEntry
import kamon.Kamon
import org.apache.pekko.stream.scaladsl.Source
import org.apache.pekko.util.ByteString
import org.cyvetra.scalligraph.models.Entity
import org.cyvetra.scalligraph.services.config.ApplicationConfig
import org.cyvetra.scalligraph.utils.FunctionalCondition._
import org.cyvetra.scalligraph.utils.Tracing
import org.cyvetra.thehive.controllers.HtmlSanitizer
import org.cyvetra.thehive.dto.v1.{
  CaseReportTemplateDefinition,
  CaseReportWidget,
  OutputAlert,
  OutputCustomEvent,
  OutputLog,
  OutputObservable,
  OutputProcedure,
  OutputTask
}
import org.cyvetra.thehive.dto.{Pap, Severity, Tlp2}
import org.cyvetra.thehive.models._
import org.cyvetra.thehive.services.reports.RenderUtils.html._
import org.cyvetra.thehive.services.reports.RenderUtils.text._
import scalatags.Text.all._
import scalatags.Text.{svgAttrs, svgTags, TypedTag}

class CaseReportRendererHtml(appConfig: ApplicationConfig) extends CaseReportRenderer {
  /**
   * These three values describe the renderer's output; format is also the tag value that render
   * puts on the current tracing span.
   */
  override val format: String        = "html"
  override val contentType: String   = "text/html"
  override val fileExtension: String = "html"

  /**
   * Used only for the machine-readable datetime attribute of timeline headers, so that attribute
   * keeps this fixed pattern whatever display format the report definition asks for.
   */
  private val htmlDatetimeFormatter = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm")

  /**
   * Lazy, so the base URL config item is only looked up the first time a comments widget is
   * rendered.
   */
  private lazy val baseUrlConfig = appConfig.item[String]("application.baseUrl", "Application base URL")

  /**
   * The whole page is built in memory by renderString before anything is emitted, so the returned
   * Source always carries exactly one element. When sanitize is true, the finished HTML string is
   * sanitized as a whole, not widget by widget.
   */
  override def render(data: CaseReportData, sanitize: Boolean): Source[ByteString, _] =
    Tracing.span("caseReport:render") {
      // Tags whichever span is current when this body runs, which is the caseReport:render span
      // opened just above.
      Kamon.currentSpan().tag("renderer", format)
      val output = renderString(data)
      if (sanitize)
        Source.single(ByteString.fromString(HtmlSanitizer.sanitize(output)))
      else Source.single(ByteString.fromString(output))
    }

  /**
   * One Context is created per call and shared by the header, every widget and the footer, so date
   * formatting, translations and user-name lookups stay consistent across the page. Header and
   * footer widgets with an empty template are skipped entirely, so they leave no empty header or
   * footer element.
   */
  def renderString(data: CaseReportData): String = {
    val context = new Context(data)
    val page =
      html(
        lang := "en",
        head(
          meta(charset := "UTF-8"),
          meta(name    := "viewport", content := "width=device-width, initial-scale=1.0"),
          meta(httpEquiv := "X-UA-Compatible", content := "IE=edge"),
          tag("title")(s"Report for Case #${data.`case`.number}"),
          tag("style")(raw(CaseReportRendererHtml.defaultStyleSheet))
        ),
        body(
          data.definition.header.filter(_.template.nonEmpty).map(w => renderHeader(w, context)),
          tag("main")(
            data.definition.widgets.map { w =>
              // Each section gets a fresh random UUID as its id, so rendering the same data twice
              // never gives byte-identical output. The data-report-section attribute carries the
              // label computed by getTocTitle.
              tag("section")(
                cls                         := s"section ${w._kind.entryName}",
                attr("data-report-section") := getTocTitle(w, context),
                id                          := java.util.UUID.randomUUID().toString,
                div(
                  cls := "container",
                  renderWidgetTitle(w),
                  renderWidget(w, context)
                )
              )
            }
          ),
          data.definition.footer.filter(_.template.nonEmpty).map(w => renderFooter(w, context))
        )
      )
    // Serialises the scalatags tree; plain strings placed in the tree are HTML-escaped, while raw
    // and the markdown output go in as given.
    page.render
  }

  /**
   * An explicit widget title always wins. Otherwise the label starts from the translated name of
   * the widget kind, and only image widgets add extra content.
   */
  private def getTocTitle(w: CaseReportWidget.Widget, context: Context) =
    w.title.getOrElse {
      val prefix = context.data.translations.widget(w._kind)
      val content = w match {
        case image: CaseReportWidget.Image =>
          // Looks up the image data for this widget in the report data so its name can be appended
          // to the label.
          val data = context.data.images(image)
          Some(data.name)
        case _ => None
      }
      // The combining function formats the two parts as "prefix: name"; for example, a kind
      // translated as Image and an image named logo.png would be joined as "Image: logo.png".
      prefix.merge(content)((a, b) => s"$a: $b")
    }

  private def renderWidgetTitle(w: CaseReportWidget.Widget): Seq[TypedTag[String]] =
    // Returns an empty Seq rather than an empty heading, so untitled widgets render no h1 at all.
    w.title.map(title => Seq(h1(cls := "font-h1 font--title-widget", title))).getOrElse(Nil)

  /**
   * The match lists every widget kind handled by this renderer; a new CaseReportWidget kind needs
   * its own case and renderer here.
   */
  private def renderWidget(widget: CaseReportWidget.Widget, context: Context): TypedTag[String] =
    widget match {
      case w: CaseReportWidget.Text =>
        // Handlebars runs first and its output is treated as markdown source, so template
        // expressions can produce markdown syntax that is then converted to HTML.
        val interpretedTemplate = context.renderHandlebarsTemplate(w.template)
        div(cls := "markdown", markdownToHtml(interpretedTemplate))

      case w: CaseReportWidget.Image            => renderImage(w, context)
      case w: CaseReportWidget.ObservableTable  => renderObservableTable(w, context)
      case w: CaseReportWidget.ObservableList   => renderObservableList(w, context)
      case w: CaseReportWidget.TaskTable        => renderTaskTable(w, context)
      case w: CaseReportWidget.TaskList         => renderTaskList(w, context)
      case w: CaseReportWidget.TTPTable         => renderTTPTable(w, context)
      case w: CaseReportWidget.TTPList          => renderTTPList(w, context)
      case w: CaseReportWidget.CustomFields     => renderCustomFields(w, context)
      case w: CaseReportWidget.CustomFieldsList => renderCustomFieldsList(w, context)
      case w: CaseReportWidget.AlertTable       => renderAlertTable(w, context)
      case w: CaseReportWidget.AlertList        => renderAlertList(w, context)
      case w: CaseReportWidget.Timeline         => renderTimeline(w, context)
      case w: CaseReportWidget.Comments         => renderComments(w, context)
      case w: CaseReportWidget.Pages            => renderPages(w, context)
    }

  /**
   * Same Handlebars-then-markdown pipeline as text widgets, wrapped in a header element with the
   * container and markdown classes.
   */
  private def renderHeader(widget: CaseReportTemplateDefinition.HeaderWidget, context: Context) = {
    val interpretedTemplate = context.renderHandlebarsTemplate(widget.template)
    header(cls := "header", div(cls := "container markdown", markdownToHtml(interpretedTemplate)))
  }

  /**
   * Mirror of renderHeader for the footer; the two must be kept in step if the pipeline changes.
   */
  private def renderFooter(widget: CaseReportTemplateDefinition.FooterWidget, context: Context) = {
    val interpretedTemplate = context.renderHandlebarsTemplate(widget.template)
    footer(cls := "footer", div(cls  := "container markdown", markdownToHtml(interpretedTemplate)))
  }

  /**
   * The img src is taken as is from the image data's base64Encoded value; no prefix or encoding is
   * added here.
   */
  private def renderImage(image: CaseReportWidget.Image, context: Context) = {
    val data = context.data.images(image)
    figure(
      cls := "image__row",
      img(
        src := data.base64Encoded,
        cls := "image--center"
      )
    )
  }

  /**
   * The widget's protectData flag is forwarded to each Data cell, so protection is decided per
   * widget, not per report.
   */
  private def renderObservableTable(widget: CaseReportWidget.ObservableTable, context: Context): TypedTag[String] = {
    val observables = context.data.observableTableWidgetData(widget)

    toHtmlTable(widget.columns, context.data.translations.observable, observables)((field, observable) =>
      renderObservableField(field, observable, context, widget.protectData)
    )(
      cls := widget._kind.entryName
    )
  }

  /**
   * Same field renderer as the table form, so observable values look identical in table and list
   * widgets.
   */
  private def renderObservableList(widget: CaseReportWidget.ObservableList, context: Context): TypedTag[String] = {
    val observables = context.data.observableListWidgetData(widget)

    toHtmlList(widget.fields, context.data.translations.observable, observables)((field, observable) =>
      renderObservableField(field, observable, context, widget.protectData)
    )(
      cls := widget._kind.entryName
    )
  }

  private def renderTaskTable(widget: CaseReportWidget.TaskTable, context: Context): TypedTag[String] = {
    val tasks = context.data.taskTableWidgetData(widget)
    // renderTaskField takes the task before the field, the reverse of the order toHtmlTable passes
    // them, hence the small adapter lambda.
    toHtmlTable(widget.columns, context.data.translations.task, tasks)((field, task) => renderTaskField(task, field, context))(
      cls := widget._kind.entryName
    )
  }

  /**
   * Unlike the other list widgets, this builds its own markup instead of using toHtmlList, because
   * each task item may carry a nested log section.
   */
  private def renderTaskList(widget: CaseReportWidget.TaskList, context: Context): TypedTag[String] = {
    def renderLogs(logs: Seq[RichLog]) =
      // The log section appears only when the widget asks for task logs and the task actually has
      // logs; otherwise an empty text fragment keeps the item's structure unchanged.
      if (widget.withTaskLogs && logs.nonEmpty)
        // The "Logs" heading is a fixed string and does not go through the translations.
        tag("section")(
          cls := "log__section",
          h2(cls := "log__sectionTitle", "Logs"),
          ul(
            cls := "log__list",
            logs
              .map(log =>
                li(
                  cls := "log__item",
                  tag("article")(
                    cls := "log",
                    header(
                      cls := "log__header",
                      tag("time")(cls := "log__date", context.formatDate(log.date)),
                      ":",
                      span(cls := "log__address", log._createdBy)
                    ),
                    div(
                      cls := "log__content",
                      div(cls := "markdown", markdownToHtml(log.message)),
                      log.attachments.map(attachment => p(span(fileIcon(), attachment.name)))
                    )
                  )
                )
              )
          )
        )
      else stringFrag("")

    // Builds one item as a definition list of translated field name and rendered value pairs, in
    // the order of widget.fields, followed by the optional log section.
    def renderTask(task: RichTask, logs: Seq[RichLog]) =
      li(
        cls := "listWidget__item",
        dl(
          cls := "listWidget__details",
          widget.fields.flatMap { field =>
            // The dd class embeds the field's entryName, so stylesheets can target individual task
            // fields.
            val title = dt(
              cls := "listWidget__title",
              context.data.translations.task(field.entryName)
            )
            val description = dd(
              cls := s"listWidget__description field__${field.entryName}",
              renderTaskField(task, field, context)
            )
            Seq(title, description)
          }
        ),
        renderLogs(logs)
      )

    // taskListWidgetData yields each task paired with its own logs, so logs never need to be
    // matched to tasks here.
    ul(
      cls := s"${widget._kind.entryName} listWidget",
      context.data.taskListWidgetData(widget).map { case (task, logs) => renderTask(task, logs) }
    )
  }

  private def renderTTPTable(widget: CaseReportWidget.TTPTable, context: Context): TypedTag[String] = {
    val procedures = context.data.ttpTableWidgetData(widget)
    toHtmlTable(widget.columns, context.data.translations.ttp, procedures)((field, procedure) => renderTTPField(field, procedure, context))(
      cls := widget._kind.entryName
    )
  }

  private def renderTTPList(widget: CaseReportWidget.TTPList, context: Context): TypedTag[String] = {
    val procedures = context.data.ttpListWidgetData(widget)
    toHtmlList(widget.fields, context.data.translations.ttp, procedures)((field, procedure) => renderTTPField(field, procedure, context))(
      cls := widget._kind.entryName
    )
  }

  private def renderAlertTable(widget: CaseReportWidget.AlertTable, context: Context): TypedTag[String] = {
    val alerts = context.data.alertTableWidgetData(widget)

    toHtmlTable(widget.columns, context.data.translations.alert, alerts)((field, alert) => renderAlertField(field, alert, context))(
      cls := widget._kind.entryName
    )
  }

  private def renderAlertList(widget: CaseReportWidget.AlertList, context: Context): TypedTag[String] = {
    val alerts = context.data.alertListWidgetData(widget)

    toHtmlList(widget.fields, context.data.translations.alert, alerts)((field, alert) => renderAlertField(field, alert, context))(
      cls := widget._kind.entryName
    )
  }

  private def renderTimeline(widget: CaseReportWidget.Timeline, context: Context): TypedTag[String] = {
    val events = context.data.timelineWidgetData(widget)
    // flatMap drops every event whose renderer returns None, which happens when its JSON details
    // do not decode into the expected output type. Guards are tried in order, so a kind listed in
    // several groups goes to the first match. Every event kind must belong to one of these seven
    // groups, because the match has no default case.
    ul(cls := "timeline", events.flatMap { event =>
      event.kind match {
        case s if CaseReportWidget.TimelineEvents.Case.eventKinds.contains(s) => renderCaseTimelineEvent(event, context)

        case s if CaseReportWidget.TimelineEvents.Alert.eventKinds.contains(s) => renderAlertTimelineEvent(event, context)

        case s if CaseReportWidget.TimelineEvents.Observable.eventKinds.contains(s) => renderObservableTimelineEvent(event, context)

        case s if CaseReportWidget.TimelineEvents.Task.eventKinds.contains(s) => renderTaskTimelineEvent(event, context)

        case s if CaseReportWidget.TimelineEvents.Log.eventKinds.contains(s) => renderLogTimelineEvent(event, context)

        case s if CaseReportWidget.TimelineEvents.Procedure.eventKinds.contains(s) => renderProcedureTimelineEvent(event, context)

        case s if CaseReportWidget.TimelineEvents.Custom.eventKinds.contains(s) =>
          // Custom events alone take a widget option, which decides whether their description is
          // shown.
          renderCustomTimelineEvent(event, context, widget.withCustomEventsDescription)
      }
    })
  }

  /**
   * Always returns Some, since it reads the case itself from the report data instead of decoding
   * the event details.
   */
  private def renderCaseTimelineEvent(event: TimelineEvent, context: Context): Option[TypedTag[String]] = {
    val kindColor =
      // Only case.created and case.end use the response colour; every other case event uses the
      // alert colour. For example, case.end selects var(--cl-timeline-response).
      if (Set("case.created", "case.end")(event.kind)) "response"
      else "alert"

    val firstLines = Seq(
      div(
        cls := "timeline__intro",
        p(cls := "timeline__title", b(s"#${context.data.`case`.number} - "), context.data.`case`.title)
      )
    )
    // Severity and start date are always listed; the assignee row appears only when the case has
    // one, so that row is left out instead of showing an empty value.
    val details = renderTimelineEventDetails { builder =>
      builder += context.data.translations.common("severity") -> renderSeverity(Severity.withValue(context.data.`case`.severity))
      context.data.`case`.assignee.foreach(assignee =>
        builder += context.data.translations.common("assignee") -> stringFrag(context.getUserName(assignee))
      )
      builder += context.data.translations.common("start-date") -> stringFrag(context.formatDateTime(context.data.`case`.startDate))
      builder
    }
    Some(renderTimelineEventItem(kindColor, event.kind, event.date, firstLines, details, context))
  }

  /**
   * Returns None when the details have no decodable alert object, and renderTimeline then drops
   * the event.
   */
  private def renderAlertTimelineEvent(event: TimelineEvent, context: Context): Option[TypedTag[String]] =
    (event.details \ "alert").asOpt[OutputAlert].map { alert =>
      val kindColor = "alert"
      val firstLines = Seq(
        div(
          cls := "timeline__intro",
          p(cls := "timeline__title", alert.title)
        )
      )

      val details = renderTimelineEventDetails { builder =>
        builder += context.data.translations.common("created-by") -> stringFrag(context.getUserName(alert._createdBy))
        alert.inProgressDate.foreach { inProgressDate =>
          // The start date shown for an alert is its in-progress date and is present only once
          // that date is set.
          builder += context.data.translations.common("start-date") -> stringFrag(context.formatDateTime(inProgressDate))
        }
        builder
      }
      renderTimelineEventItem(kindColor, event.kind, event.date, firstLines, details, context)
    }

  private def renderObservableTimelineEvent(event: TimelineEvent, context: Context): Option[TypedTag[String]] =
    (event.details \ "observable").asOpt[OutputObservable].map { observable =>
      val kindColor = "ioc"
      val firstLines = Seq(
        div(
          cls := "timeline__intro",
          p(cls := "timeline__title", observable.data.map(Data.protectObservableData))
        )
      )
      val details = renderTimelineEventDetails { builder =>
        builder += context.data.translations.observable("dataType") -> stringFrag(observable.dataType)
        observable.sightedAt.foreach { sightedAt =>
          builder += context.data.translations.common("sighted-at") -> stringFrag(context.formatDateTime(sightedAt))
        }
        builder
      }
      renderTimelineEventItem(kindColor, event.kind, event.date, firstLines, details, context)
    }

  private def renderTaskTimelineEvent(event: TimelineEvent, context: Context): Option[TypedTag[String]] =
    (event.details \ "task").asOpt[OutputTask].map { task =>
      val kindColor = "task"
      // A task without an end date is shown under the task-progress kind instead of the event's
      // own kind, which changes the translation key used by the header. The colour stays task in
      // both cases.
      val kind      = if (task.endDate.isDefined) "task" else "task-progress"
      val firstLines = Seq(
        div(
          cls := "timeline__intro",
          span(cls := "timeline__category", task.group),
          p(cls    := "timeline__title", task.title)
        )
      )
      val details = renderTimelineEventDetails { builder =>
        task.startDate.foreach(startDate =>
          builder += context.data.translations.common("start-date") -> stringFrag(context.formatDateTime(startDate))
        )
        // Start and end dates are each optional, so a task event can end up with no detail rows at
        // all.
        task.endDate.foreach(endDate => builder += context.data.translations.common("end-date") -> stringFrag(context.formatDateTime(endDate)))
        builder
      }
      renderTimelineEventItem(kindColor, kind, event.date, firstLines, details, context)
    }

  private def renderLogTimelineEvent(event: TimelineEvent, context: Context): Option[TypedTag[String]] =
    (event.details \ "log").asOpt[OutputLog].map { log =>
      val kindColor = "log"
      // The log message is placed as a plain string, so it is escaped and not rendered as
      // markdown, unlike log messages in the task list widget.
      val firstLines = Seq(
        p(cls := "timeline__description", b(context.data.translations.common("description"))),
        div(
          cls := "timeline__intro",
          p(cls := "timeline__title", log.message)
        )
      )
      val details = renderTimelineEventDetails { builder =>
        builder += context.data.translations.common("created-by") -> stringFrag(context.getUserName(log._createdBy))
        builder += context.data.translations.common("start-date") -> stringFrag(context.formatDateTime(log._createdAt))
        log.includeInTimeline.foreach { includeInTimeline =>
          // The includeInTimeline date is labelled through the log translations rather than the
          // common ones.
          builder += context.data.translations.log("includeInTimeline") -> stringFrag(context.formatDateTime(includeInTimeline))
        }
        builder
      }
      renderTimelineEventItem(kindColor, event.kind, event.date, firstLines, details, context)
    }

  private def renderProcedureTimelineEvent(event: TimelineEvent, context: Context): Option[TypedTag[String]] =
    (event.details \ "procedure").asOpt[OutputProcedure].map { procedure =>
      val kindColor = "ttp"
      val firstLines = Seq(
        p(cls := "timeline__description", b(context.data.translations.common("description"))),
        div(
          cls := "timeline__intro",
          p(cls := "timeline__title", List(procedure.patternId, procedure.patternName).flatten.mkString(" - "))
        )
      )
      val details = renderTimelineEventDetails { builder =>
        builder += context.data.translations.common("created-by") -> stringFrag(context.getUserName(procedure._createdBy))
        builder += context.data.translations.common("created-at") -> stringFrag(context.formatDateTime(procedure._createdAt))
        builder
      }
      renderTimelineEventItem(kindColor, event.kind, event.date, firstLines, details, context)
    }

  private def renderCustomTimelineEvent(event: TimelineEvent, context: Context, withDescription: Boolean): Option[TypedTag[String]] =
    (event.details \ "customEvent").asOpt[OutputCustomEvent].map { customEvent =>
      val kindColor = "case"
      val firstLines = Seq(
        div(
          cls := "timeline__intro",
          p(cls := "timeline__title", customEvent.title)
        )
      ) ++ (
        if (withDescription && customEvent.description.isDefined)
          Seq(
            div(
              p(cls := "timeline__description", b(context.data.translations.common("description"))),
              p(cls := "timeline__descriptionContent", customEvent.description.get)
            )
          )
        else Nil
      )
      val details = renderTimelineEventDetails { builder =>
        builder += context.data.translations.common("created-by") -> stringFrag(context.getUserName(customEvent._createdBy))
        // For custom events the start date is the event's own date field; the end date row is
        // added only when one is set.
        builder += context.data.translations.common("start-date") -> stringFrag(context.formatDateTime(customEvent.date))
        customEvent.endDate.foreach(endDate =>
          builder += context.data.translations.common("end-date") -> stringFrag(context.formatDateTime(endDate))
        )
        builder
      }
      renderTimelineEventItem(kindColor, event.kind, event.date, firstLines, details, context)
    }

  private def renderTimelineEventItem(
      kindColor: String,
      kind: String,
      date: java.util.Date,
      firstLines: Seq[TypedTag[String]],
      details: TypedTag[String],
      context: Context
  ): TypedTag[String] =
    // The kindColor picks the CSS custom property used as this item's accent colour, for example
    // ttp gives var(--cl-timeline-ttp).
    li(
      cls   := "timeline__item",
      style := s"--timeline-color: var(--cl-timeline-$kindColor)",
      tag("article")(
        cls := "timeline__element",
        renderTimelineEventHeader(kind, date, context),
        div(cls := "timeline__separator"),
        div(
          cls := "timeline__body",
          firstLines,
          details
        )
      )
    )

  /**
   * The caller receives a fresh builder, appends (label, content) pairs to it and returns it. The
   * pairs keep their insertion order, and an entry that is never appended leaves out both its dt
   * and its dd.
   */
  private def renderTimelineEventDetails(
      renderDetails: scala.collection.mutable.Builder[(String, Modifier), Seq[(String, Modifier)]] => scala.collection.mutable.Builder[
        (String, Modifier),
        Seq[(String, Modifier)]
      ]
  ): TypedTag[String] =
    dl(
      cls := "timeline__details",
      renderDetails(Seq.newBuilder[(String, Modifier)]).result().flatMap {
        // Each pair becomes a dt label followed by its dd value, so labels and values always
        // alternate inside the dl.
        case (label, descriptions) =>
          val title       = dt(cls := "timeline__detailLabel", label)
          val description = dd(cls := "timeline__detailValue", descriptions)
          Seq(title, description)
      }
    )

  /**
   * The visible kind label comes from the key timeline.kind.<kind>, with the raw kind passed as
   * the second argument; the visible date uses the Context formatting, while the datetime
   * attribute uses the fixed pattern field.
   */
  private def renderTimelineEventHeader(kind: String, date: java.util.Date, context: Context): TypedTag[String] =
    header(
      cls := "timeline__header",
      h3(cls := "timeline__type", context.data.translations.translate(s"timeline.kind.$kind", kind)),
      tag("time")(
        cls              := "timeline__date",
        attr("datetime") := htmlDatetimeFormatter.format(date),
        context.formatDateTime(date)
      )
    )

  /**
   * Comments are rendered in the order commentsWidgetData returns them; a comment tied to an alert
   * gets an extra line linking to that alert.
   */
  private def renderComments(widget: CaseReportWidget.Comments, context: Context): TypedTag[String] = {
    val comments = context.data.commentsWidgetData(widget)
    // The base URL is read on every call, so a change in the config item shows up in the next
    // report without a restart.
    val baseUrl  = baseUrlConfig.get
    div(
      cls := "commentsWidget",
      comments.map {
        case (comment, alertOpt) =>
          val alertLine = alertOpt.map { alert =>
            // With base URL B, an alert whose id is X links to "B/alerts/X/details".
            val alertUrl   = s"$baseUrl/alerts/${alert._id}/details"
            val alertType  = context.data.translations.translate("object-types.alert", "Alert")
            val alertLabel = s"$alertType ${context.formatAlertName(alert)}"
            p(a(href := alertUrl, alertLabel), " :")
          }
          // The comment message is placed as a plain string, so it is escaped and shown as text,
          // not markdown.
          div(
            cls := "font-text",
            p(s"${context.formatDate(comment._createdAt)} : ${context.getUserName(comment._createdBy)}"),
            alertLine,
            p(cls := "commentsWidget__content", comment.message)
          )
      }
    )
  }

  private def renderPages(widget: CaseReportWidget.Pages, context: Context): TypedTag[String] = {
    val pages = context.data.pagesWidgetData(widget)
    div(
      cls := "pageWidget",
      pages.map { page =>
        // The heading reads "category | title"; the page content then goes through the same
        // Handlebars-then-markdown pipeline as text widgets.
        val title               = h2(cls := "font-h2 underline-bold pageWidget__item__title", s"${page.category} | ${page.title}")
        val markdownPageContent = context.renderHandlebarsTemplate(page.content)
        div(
          cls := "pageWidget__item",
          title,
          div(cls := "markdown pageWidget__item__content", markdownToHtml(markdownPageContent))
        )
      }
    )
  }

  /**
   * Missing optional values render as empty strings, so every column keeps a cell.
   */
  private def renderTTPField(field: CaseReportWidget.TTPField, procedure: RichProcedure, context: Context): Modifier =
    field match {
      case CaseReportWidget.TTPField.Tactic => procedure.tacticName.getOrElse[String]("")
      case CaseReportWidget.TTPField.PatternId =>
        // When the procedure has no pattern, the link still appears with the pattern id as text
        // but with an empty href, and no pattern name follows it.
        val link = a(href := procedure.pattern.map(_.url).getOrElse[String](""), procedure.patternId)
        span(
          link,
          " ",
          procedure.pattern.map(_.name)
        )
      case CaseReportWidget.TTPField.Description => procedure.description.getOrElse[String]("")
      case CaseReportWidget.TTPField.OccurDate   => context.formatDate(procedure.occurDate)
      case CaseReportWidget.TTPField.CreatedAt   => context.formatDate(procedure._createdAt)
      case CaseReportWidget.TTPField.CreatedBy   => procedure._createdBy
      case CaseReportWidget.TTPField.UpdatedAt   => procedure._updatedAt.map(context.formatDate).getOrElse[String]("")
      case CaseReportWidget.TTPField.UpdatedBy   => procedure._updatedBy.getOrElse[String]("")
    }

  private def renderCustomFields(widget: CaseReportWidget.CustomFields, context: Context): TypedTag[String] = {
    val customFields = context.data.`case`.customFields
    // Values are grouped by field name, and each group is ranked by its smallest order, where a
    // missing order counts as Int.MaxValue. For example, a field with orders 3 and none ranks at 3
    // and comes before a field with no order at all. Groups that tie keep the order in which the
    // grouping Map lists them.
    val sortedCFs = customFields
      .groupBy(_.name)
      .toList
      .sortBy {
        case (_, values) =>
          values.map(_.order.getOrElse(Int.MaxValue)).min
      }
    val rows = sortedCFs.flatMap {
      case (name, values) =>
        // Names with no entry in customFieldTypes are dropped by flatMap, so a value whose field
        // definition is missing produces no row.
        context.data.customFieldTypes.get(name).map { cf =>
          // A field with several values shows them in one cell, separated by ", " through
          // intersperse.
          val elems = values.map(v => renderCustomFieldValue(cf, v, context))
          tr(
            cls := s"customField_${cf.group}_${cf.name}",
            td(cls := "tableCustomField__title", cf.displayName),
            td(cls := "tableCustomField__value", intersperse(elems, stringFrag(", ")))
          )
        }
    }
    // The tr class combines the field's group and name, so individual custom fields can be styled;
    // renderCustomFieldsList repeats the same grouping and sort, and the two must be changed
    // together.
    table(cls := s"tableCustomField ${widget._kind.entryName}", tbody(rows))
  }

  /**
   * List form of renderCustomFields, with the same grouping, ordering and filtering but li, dt and
   * dd elements instead of table rows.
   */
  private def renderCustomFieldsList(widget: CaseReportWidget.CustomFieldsList, context: Context): TypedTag[String] = {
    val customFields = context.data.`case`.customFields
    val sortedCFs = customFields
      .groupBy(_.name)
      .toList
      .sortBy {
        case (_, values) =>
          values.map(_.order.getOrElse(Int.MaxValue)).min
      }
    val lines = sortedCFs.flatMap {
      case (name, values) =>
        context.data.customFieldTypes.get(name).map { cf =>
          val elems = values.map(v => renderCustomFieldValue(cf, v, context))
          li(
            cls := s"listWidget__item customField_${cf.group}_${cf.name}",
            dt(cf.displayName),
            dd(intersperse(elems, stringFrag(", ")))
          )
        }
    }
    ul(cls := s"${widget._kind.entryName} listWidget", lines)
  }

  /**
   * The output depends on the field type: booleans become checkboxes, dates use the Context date
   * format and URLs become links whose text is the URL itself.
   */
  private def renderCustomFieldValue(cf: CustomField, cfValue: CustomFieldValue, context: Context): Modifier =
    cf.`type` match {
      case CustomFieldString  => CustomFieldString.getValue(cfValue)
      case CustomFieldBoolean => CustomFieldBoolean.getValue(cfValue).map(renderBoolean)
      case CustomFieldInteger => CustomFieldInteger.getValue(cfValue).map(_.toString)
      // Floats are always shown with two decimals, so 3.14159 becomes 3.14 and 2 becomes 2.00.
      case CustomFieldFloat   => CustomFieldFloat.getValue(cfValue).map(v => f"$v%.2f")
      case CustomFieldDate    => CustomFieldDate.getValue(cfValue).map(context.formatDate)
      case CustomFieldUrl     => CustomFieldUrl.getValue(cfValue).map(url => a(href := url, url))
    }

  private[reports] def renderAlertField(field: CaseReportWidget.AlertField, alert: Alert with Entity, context: Context): Modifier =
    field match {
      case CaseReportWidget.AlertField.Id           => alert._id.toString
      case CaseReportWidget.AlertField.Type         => alert.`type`
      case CaseReportWidget.AlertField.Source       => alert.source
      case CaseReportWidget.AlertField.SourceRef    => alert.sourceRef
      case CaseReportWidget.AlertField.ExternalLink => alert.externalLink
      case CaseReportWidget.AlertField.Title        => alert.title
      // The description is converted from markdown; the summary below is converted only when
      // present and otherwise becomes an empty string.
      case CaseReportWidget.AlertField.Description  => renderMarkdown(alert.description)
      case CaseReportWidget.AlertField.Severity     => renderSeverity(Severity.withValue(alert.severity))
      case CaseReportWidget.AlertField.Date         => context.formatDate(alert.date)
      // Tags are sorted before joining, so their order in the report does not depend on storage
      // order; for example b and a become "a, b".
      case CaseReportWidget.AlertField.Tags         => alert.tags.sorted.mkString(", ")
      case CaseReportWidget.AlertField.Tlp          => renderTlp(Tlp2.withValue(alert.tlp))
      case CaseReportWidget.AlertField.Pap          => renderPap(Pap.withValue(alert.pap))
      case CaseReportWidget.AlertField.Status       => alert.status
      case CaseReportWidget.AlertField.Stage        => alert.stage.entryName
      case CaseReportWidget.AlertField.Assignee     => alert.assignee
      case CaseReportWidget.AlertField.Summary =>
        alert.summary.fold[Modifier]("")(desc => renderMarkdown(desc))
      case CaseReportWidget.AlertField.InProgressDate    => alert.inProgressDate.map(context.formatDate)
      case CaseReportWidget.AlertField.ClosedDate        => alert.closedDate.map(context.formatDate)
      case CaseReportWidget.AlertField.ImportedDate      => alert.importedDate.map(context.formatDate)
      // Time to detect is always present on the alert; the other durations are optional and render
      // nothing when missing.
      case CaseReportWidget.AlertField.TimeToDetect      => context.formatDuration(alert.timeToDetect)
      case CaseReportWidget.AlertField.TimeToTriage      => alert.timeToTriage.map(context.formatDuration)
      case CaseReportWidget.AlertField.TimeToQualify     => alert.timeToQualify.map(context.formatDuration)
      case CaseReportWidget.AlertField.TimeToAcknowledge => alert.timeToAcknowledge.map(context.formatDuration)
      case CaseReportWidget.AlertField.CreatedAt         => context.formatDate(alert._createdAt)
      case CaseReportWidget.AlertField.CreatedBy         => alert._createdBy
      case CaseReportWidget.AlertField.UpdatedAt         => alert._updatedAt.map(context.formatDate)
      case CaseReportWidget.AlertField.UpdatedBy         => alert._updatedBy
    }

  /**
   * Column order follows fields: the header row shows each field's entryName passed through
   * translations, and each value becomes one row with one cell per field in the same order. Empty
   * values give a table with only the header row.
   */
  private def toHtmlTable[FIELD <: EnumEntry, T](fields: Seq[FIELD], translations: String => String, values: Seq[T])(
      renderField: (FIELD, T) => Modifier
  ): TypedTag[String] = {
    val header = fields.map(_.entryName)
    val rows = values.map { value =>
      fields.map { field =>
        // The cell class interpolates the field itself, so it depends on that enum entry's string
        // form.
        td(cls := s"field_$field tableWidget__div", renderField(field, value))
      }
    }
    table(
      cls := "tableWidget",
      thead(
        cls := "tableWidget__head",
        tr(cls := "tableWidget__row", header.map(h => th(cls := "tableWidget__div", translations(h))))
      ),
      tbody(cls := "tableWidget__body", rows.map(row => tr(cls := "tableWidget__row", row)))
    )
  }

  /**
   * Each value becomes one li holding a dl of translated field name and rendered value pairs, in
   * the order of fields.
   */
  private def toHtmlList[FIELD <: EnumEntry, T](fields: Seq[FIELD], translation: String => String, values: Seq[T])(
      renderField: (FIELD, T) => Modifier
  ): TypedTag[String] =
    ul(
      cls := "listWidget",
      values.map { value =>
        val fieldsLines = fields.flatMap { field =>
          val renderedValue = renderField(field, value)
          Seq(
            dt(cls := "listWidget__title", translation(field.entryName)),
            dd(cls := "listWidget__description", renderedValue)
          )
        }
        li(
          cls := "listWidget__item",
          dl(
            cls := "listWidget__details",
            fieldsLines
          )
        )
      }
    )

  private[reports] def renderObservableField(
      field: CaseReportWidget.ObservableField,
      observable: RichObservable,
      context: Context,
      protectData: Boolean
  ): Modifier =
    field match {
      case CaseReportWidget.ObservableField.DataType => observable.dataType
      case CaseReportWidget.ObservableField.Data =>
        // Plain data is protected only when the widget's protectData is set; an attachment always
        // shows its file name instead.
        observable.dataOrAttachment.fold[Modifier](d => if (protectData) Data.protectObservableData(d) else d, _.name)
      // StartDate and CreatedAt both show _createdAt; StartDate uses the Context formatter while
      // CreatedAt calls formatDate with the definition's dateFormat directly.
      case CaseReportWidget.ObservableField.StartDate => context.formatDate(observable._createdAt)
      case CaseReportWidget.ObservableField.Tlp       => renderTlp(Tlp2.withValue(observable.tlp))
      case CaseReportWidget.ObservableField.Pap       => renderPap(Pap.withValue(observable.pap))
      case CaseReportWidget.ObservableField.Tags =>
        // Tags are sorted and each one gets its own span inside a span-list div.
        div(cls := "span-list", observable.tags.sorted.map(t => span(t)))
      case CaseReportWidget.ObservableField.IOC       => renderBoolean(observable.ioc)
      case CaseReportWidget.ObservableField.Sighted   => renderBoolean(observable.sighted)
      case CaseReportWidget.ObservableField.SightedAt => observable.sightedAt.map(context.formatDate).getOrElse[String]("")
      case CaseReportWidget.ObservableField.Reports =>
        // Each report tag renders as its own span through renderReportTag.
        div(observable.reportTags.map(renderReportTag))
      case CaseReportWidget.ObservableField.Message   => renderMarkdown(observable.message.getOrElse(""))
      case CaseReportWidget.ObservableField.CreatedAt => formatDate(observable._createdAt, context.definition.dateFormat)
      case CaseReportWidget.ObservableField.CreatedBy => observable._createdBy
      case CaseReportWidget.ObservableField.UpdatedAt => observable._updatedAt.map(context.formatDate).getOrElse[String]("")
      case CaseReportWidget.ObservableField.UpdatedBy => observable._updatedBy.getOrElse[String]("")
    }

  /**
   * Optional task values fall back to empty strings, except description, which is simply omitted
   * when absent.
   */
  private def renderTaskField(task: RichTask, field: CaseReportWidget.TaskField, context: Context): Modifier =
    field match {
      case CaseReportWidget.TaskField.Group       => task.group
      case CaseReportWidget.TaskField.Title       => task.title
      case CaseReportWidget.TaskField.Description => task.description.map(desc => renderMarkdown(desc))
      case CaseReportWidget.TaskField.Status      => task.status.entryName
      case CaseReportWidget.TaskField.Flag        => renderBoolean(task.flag)
      case CaseReportWidget.TaskField.StartDate   => task.startDate.map(context.formatDate).getOrElse[String]("")
      case CaseReportWidget.TaskField.EndDate     => task.endDate.map(context.formatDate).getOrElse[String]("")
      case CaseReportWidget.TaskField.Assignee    => task.assignee.getOrElse[String]("")
      case CaseReportWidget.TaskField.DueDate     => task.dueDate.map(context.formatDate).getOrElse[String]("")
      case CaseReportWidget.TaskField.Mandatory   => renderBoolean(task.mandatory)
      case CaseReportWidget.TaskField.CreatedAt   => context.formatDate(task._createdAt)
      case CaseReportWidget.TaskField.CreatedBy   => task._createdBy
      case CaseReportWidget.TaskField.UpdatedAt   => task._updatedAt.map(context.formatDate).getOrElse[String]("")
      case CaseReportWidget.TaskField.UpdatedBy   => task._updatedBy.getOrElse[String]("")
    }

  private def renderTlp(tlp: Tlp2, includeName: Boolean = false): TypedTag[String] = {
    // Each TLP level maps to a tag--<colour> CSS class; Amber+Strict becomes amber-strict because
    // the + cannot appear in a plain class name. includeName is passed on to show and defaults to
    // false.
    val color = tlp match {
      case Tlp2.Clear          => "clear"
      case Tlp2.Green          => "green"
      case Tlp2.Amber          => "amber"
      case Tlp2.`Amber+Strict` => "amber-strict"
      case Tlp2.Red            => "red"
    }
    span(cls := s"tag--$color", tlp.show(includeName))
  }

  private def renderPap(pap: Pap, includeName: Boolean = false): TypedTag[String] = {
    // Same colour-to-class scheme as renderTlp, with four PAP levels and no strict variant.
    val color = pap match {
      case Pap.Clear => "clear"
      case Pap.Green => "green"
      case Pap.Amber => "amber"
      case Pap.Red   => "red"
    }
    span(cls := s"tag--$color", pap.show(includeName))
  }

  private def renderSeverity(severity: Severity, includeName: Boolean = false): TypedTag[String] = {
    // Severities map to tag--low through tag--critical; renderAlertField and the case timeline
    // event both use this.
    val color = severity match {
      case Severity.Low      => "low"
      case Severity.Medium   => "medium"
      case Severity.High     => "high"
      case Severity.Critical => "critical"
    }
    span(cls := s"tag--$color", severity.show(includeName))
  }

  private def renderBoolean(bool: Boolean): TypedTag[String] =
    // Always a disabled checkbox, so the value is shown but cannot be changed; only true adds the
    // checked attribute.
    if (bool) input(`type` := "checkbox", disabled := "", checked := "checked", cls := "checkbox")
    else input(`type` := "checkbox", cls := "checkbox", disabled := "")

  /**
   * Renders as "namespace:predicate=value"; for example namespace ns, predicate p and value v give
   * "ns:p=v".
   */
  private def renderReportTag(tag: ReportTag): TypedTag[String] = span(s"${tag.namespace}:${tag.predicate}=${tag.value}")

  private def fileIcon(): TypedTag[String] =
    // Inline SVG used before each log attachment name; its fill is currentColor, so it follows the
    // surrounding text colour.
    svgTags.svg(
      cls              := "link__icon link__icon--mr",
      svgAttrs.xmlns   := "http://www.w3.org/2000/svg",
      svgAttrs.viewBox := "0 0 448 512",
      svgAttrs.fill    := "currentColor",
      svgTags.path(
        svgAttrs.d := "M364.2 83.8c-24.4-24.4-64-24.4-88.4 0l-184 184c-42.1 42.1-42.1 110.3 0 152.4s110.3 42.1 152.4 0l152-152c10.9-10.9 28.7-10.9 39.6 0s10.9 28.7 0 39.6l-152 152c-64 64-167.6 64-231.6 0s-64-167.6 0-231.6l184-184c46.3-46.3 121.3-46.3 167.6 0s46.3 121.3 0 167.6l-176 176c-28.6 28.6-75 28.6-103.6 0s-28.6-75 0-103.6l144-144c10.9-10.9 28.7-10.9 39.6 0s10.9 28.7 0 39.6l-144 144c-6.7 6.7-6.7 17.7 0 24.4s17.7 6.7 24.4 0l176-176c24.4-24.4 24.4-64 0-88.4z"
      )
    )

  /**
   * Wraps converted markdown in a div with the markdown class, the same wrapper the text widgets
   * use.
   */
  private def renderMarkdown(desc: String): TypedTag[String] =
    div(cls := "markdown", markdownToHtml(desc))

  /**
   * Puts sep between neighbouring elements only, never at either end: a, b, c with ", " gives a,
   * ", ", b, ", ", c. An empty Seq stays empty and a single element is returned alone.
   */
  private def intersperse[T](seq: Seq[T], sep: T): Seq[T] = {
    val builder = Seq.newBuilder[T]
    val it      = seq.iterator
    if (it.hasNext) {
      builder += it.next()
      while (it.hasNext) {
        builder += sep
        builder += it.next()
      }
    }
    builder.result()
  }
}

object CaseReportRendererHtml {
  /**
   * Read once, when the companion object is first initialised, from the classpath resource
   * caseReports/main.css as UTF-8. Using closes the stream, and get rethrows any failure from
   * reading it, so every page embeds the same stylesheet text.
   */
  private val defaultStyleSheet: String = scala.util.Using(getClass.getClassLoader.getResourceAsStream("caseReports/main.css")) { file =>
    new String(file.readAllBytes(), "UTF-8")
  }.get
}
