/*
 * Turns a case report definition and its pre-fetched data into one Markdown document.
 * `renderString` builds a `Context` from the data, then renders the optional header template, each
 * widget in definition order and the optional footer, joining them with blank lines; `render`
 * wraps that string in a one-element byte stream. `renderWidget` sends each widget kind to its own
 * renderer, which pulls its rows from `context.data` and formats them through shared helpers: pipe
 * tables, bold-labelled bullet lists and indented timeline bullets. The field renderers map enum
 * fields to strings through `context` for dates, durations and user names, and use an empty string
 * for absent optional values.
 */
package org.cyvetra.thehive.services.reports

import enumeratum.EnumEntry
import org.apache.pekko.stream.scaladsl.Source
import org.apache.pekko.util.ByteString
import org.cyvetra.scalligraph.models.Entity
import org.cyvetra.thehive.dto.v1._
import org.cyvetra.thehive.dto.v1.CaseReportWidget._
import org.cyvetra.thehive.dto.{Pap, Severity, Tlp2}
import org.cyvetra.thehive.models._
import play.api.libs.json._

import java.util.Date
import scala.collection.mutable

/**
 * Stateless renderer: every call builds a fresh `Context`, so one instance can serve many reports.
 */
class CaseReportRendererMd extends CaseReportRenderer {
  override val format: String      = "markdown"
  override val contentType: String = "text/plain"
  override val fileExtension       = "md"

  override def render(data: CaseReportData, sanitize: Boolean): Source[ByteString, _] =
    // When the rendered string is empty, the filter drops the single element and the stream
    // completes with no bytes.
    Source.single(ByteString.fromString(renderString(data))).filter(_.nonEmpty)

  def renderString(data: CaseReportData): String = {
    val context: Context = Context(data)
    // The header and footer are Options turned into Seqs, so a missing one adds nothing, not even
    // an extra blank separator; widgets keep the order given in the definition.
    val items = data.definition.header.map(header => context.renderHandlebarsTemplate(header.template)).toSeq ++
      data.definition.widgets.map(renderWidget(_, context)) ++
      data.definition.footer.map(footer => context.renderHandlebarsTemplate(footer.template))
    items.mkString("\n\n")
  }

  /**
   * With `withTitle` set, a widget titled "Summary" is prefixed with "# Summary\n---\n\n"; an
   * untitled widget gets no prefix either way.
   */
  private[reports] def renderWidget(widget: Widget, context: Context, withTitle: Boolean = true): String = {
    val title = widget.title.map("# " + _ + "\n---\n\n").getOrElse("")
    // Each case hands the widget to the renderer for its kind; the two custom-field widgets take
    // no widget argument because they read the case's own custom fields.
    val content = widget match {
      case w: Text             => context.renderHandlebarsTemplate(w.template)
      case w: Image            => renderImageWidget(w, context)
      case w: ObservableTable  => renderObservableTable(w, context)
      case w: ObservableList   => renderObservableList(w, context)
      case w: TaskTable        => renderTaskTable(w, context)
      case w: TaskList         => renderTaskList(w, context)
      case w: TTPTable         => renderTTPTable(w, context)
      case w: TTPList          => renderTTPList(w, context)
      case _: CustomFields     => renderCustomFields(context)
      case _: CustomFieldsList => renderCustomFieldsList(context)
      case w: AlertTable       => renderAlertTable(w, context)
      case w: AlertList        => renderAlertList(w, context)
      case w: Timeline         => renderTimeline(w, context)
      case w: Comments         => renderComments(w, context)
      case w: Pages            => renderPages(w, context)
    }

    if (withTitle) title + content
    else content
  }

  private def renderImageWidget(widget: Image, context: Context): String = {
    // The image is embedded inline through the `base64Encoded` string rather than linked to a
    // file, with the fixed alt text "image".
    val data: ImageData = context.data.images(widget)
    "![image](" + data.base64Encoded + ")"
  }

  private def renderObservableTable(widget: ObservableTable, context: Context): String = {
    val observables = context.data.observableTableWidgetData(widget)
    // Header labels are translated from each column's `entryName`, in column order, so they line
    // up with the cells built below.
    val headers     = widget.columns.map(column => context.data.translations.observable(column.entryName))
    // One row per observable, with one cell per configured column in the same order as the
    // headers.
    val rows        = observables.map(observable => widget.columns.map(column => renderObservableField(column, observable, context, widget.protectData)))
    toMarkdownTable(headers, rows)
  }

  private def renderObservableList(widget: ObservableList, context: Context): String = {
    val observables = context.data.observableListWidgetData(widget)
    toMarkdownList(observables, widget.fields, context.data.translations.observable)(renderObservableField(_, _, context, widget.protectData))
  }

  private def renderObservableField(field: ObservableField, observable: RichObservable, context: Context, protectData: Boolean): String =
    field match {
      case ObservableField.DataType => observable.dataType
      case ObservableField.Data =>
        // `dataOrAttachment` is an Either: plain data is masked with `protectObservableData` when
        // the widget asks for it, while an attachment shows only its name.
        observable.dataOrAttachment.fold(d => if (protectData) Data.protectObservableData(d) else d, _.name)
      // StartDate and CreatedAt both read `_createdAt`, so they always show the same value.
      case ObservableField.StartDate => context.formatDate(observable._createdAt)
      case ObservableField.Tlp       => renderTlp(Tlp2.withValue(observable.tlp))
      case ObservableField.Pap       => renderPap(Pap.withValue(observable.pap))
      // Tags are sorted alphabetically and separated by spaces; alert tags use ", " instead.
      case ObservableField.Tags      => observable.tags.sorted.mkString(" ")
      case ObservableField.IOC       => renderBoolean(observable.ioc)
      case ObservableField.Sighted   => renderBoolean(observable.sighted)
      case ObservableField.SightedAt => observable.sightedAt.map(context.formatDate).getOrElse("")
      case ObservableField.Reports =>
        // Each report tag renders as "namespace:predicate=value", all tags on one line separated
        // by spaces.
        observable.reportTags.map(tag => s"${tag.namespace}:${tag.predicate}=${tag.value}").mkString(" ")
      case ObservableField.Message   => observable.message.getOrElse("")
      case ObservableField.CreatedAt => context.formatDate(observable._createdAt)
      case ObservableField.CreatedBy => observable._createdBy
      case ObservableField.UpdatedAt => observable._updatedAt.map(context.formatDate).getOrElse("")
      case ObservableField.UpdatedBy => observable._updatedBy.getOrElse("")
    }

  private def renderTaskTable(widget: TaskTable, context: Context): String = {
    val tasks   = context.data.taskTableWidgetData(widget)
    val headers = widget.columns.map(column => context.data.translations.task(column.entryName))
    val rows    = tasks.map(task => widget.columns.map(field => renderTaskField(field, task, context)))
    toMarkdownTable(headers, rows)
  }

  private def renderTTPTable(widget: TTPTable, context: Context): String = {
    val procedures = context.data.ttpTableWidgetData(widget)
    val headers    = widget.columns.map(column => context.data.translations.ttp(column.entryName))
    val rows       = procedures.map(procedure => widget.columns.map(field => renderTTPField(field, procedure, context)))
    toMarkdownTable(headers, rows)
  }

  private def renderTTPList(widget: TTPList, context: Context): String = {
    val procedures = context.data.ttpListWidgetData(widget)
    toMarkdownList(procedures, widget.fields, context.data.translations.ttp)(renderTTPField(_, _, context))
  }

  /**
   * Each task becomes one bullet whose fields sit on continuation lines indented two spaces,
   * followed by its logs as nested bullets.
   */
  private def renderTaskList(widget: TaskList, context: Context): String =
    context.data
      .taskListWidgetData(widget)
      .map {
        case (task, logs) =>
          val taskLines =
            widget.fields
              .map(field => s"**${context.data.translations.task(field.entryName)}**: ${renderTaskField(field, task, context)}")
              .mkString("- ", "\n  ", "\n")
          val logsLines = logs
            .map { log =>
              // All log columns are joined by newlines and then split again, so that each line of
              // a multi-line message is re-indented four spaces and stays inside the nested log
              // bullet.
              val logWithPadding = widget
                .logColumns
                .map(renderLogField(_, log, context))
                .mkString("\n")
                .linesIterator
                .mkString("\n" + " " * 4)
              s"  - $logWithPadding"
            }
            .mkString("\n", "\n\n", "\n")
          taskLines + logsLines
      }
      .mkString("\n")

  private def renderCustomFields(context: Context): String = {
    val customFields = context.data.`case`.customFields
    // Values are grouped by field name, so a field holding several values gives one row; groups
    // sort by their smallest `order`, and a missing order counts as Int.MaxValue, which puts
    // unordered fields last.
    val sortedCFs = customFields
      .groupBy(_.name)
      .toList
      .sortBy(_._2.map(_.order.getOrElse(Int.MaxValue)).min)
    // The flatMap over the Option drops any field whose name has no entry in `customFieldTypes`;
    // values that render to None are skipped inside the joined cell.
    val rows = sortedCFs.flatMap {
      case (name, values) =>
        context
          .data
          .customFieldTypes
          .get(name)
          .map(cf => List(cf.displayName, values.flatMap(renderCustomFieldValue(cf, _, context)).mkString(", ")))
    }
    toMarkdownTable(Seq("Name", "Value(s)"), rows)
  }

  /**
   * Same grouping and ordering as the table form, but each field becomes a "- **Display name**:
   * v1, v2" bullet.
   */
  private def renderCustomFieldsList(context: Context): String = {
    val customFields = context.data.`case`.customFields
    val sortedCFs = customFields
      .groupBy(_.name)
      .toList
      .sortBy(_._2.map(_.order.getOrElse(Int.MaxValue)).min)
    val rows = sortedCFs.flatMap {
      case (name, values) =>
        context
          .data
          .customFieldTypes
          .get(name)
          .map(cf => s"- **${cf.displayName}**: " + values.flatMap(renderCustomFieldValue(cf, _, context)).mkString(", "))
    }
    rows.mkString("\n")
  }

  private def renderAlertTable(widget: AlertTable, context: Context): String = {
    val alerts  = context.data.alertTableWidgetData(widget)
    val headers = widget.columns.map(column => context.data.translations.alert(column.entryName))
    val rows    = alerts.map(alert => widget.columns.map(field => renderAlertField(field, alert, context)))
    toMarkdownTable(headers, rows)
  }

  private def renderAlertList(widget: AlertList, context: Context): String = {
    val alerts = context.data.alertListWidgetData(widget)
    toMarkdownList(alerts, widget.fields, context.data.translations.alert)(renderAlertField(_, _, context))
  }

  /**
   * Picks the typed reader from the field's declared type; a value not stored in that type gives
   * None, and the callers then leave it out.
   */
  private def renderCustomFieldValue(cf: CustomField, cfValue: CustomFieldValue, context: Context): Option[String] =
    cf.`type` match {
      case CustomFieldString  => CustomFieldString.getValue(cfValue)
      case CustomFieldBoolean => CustomFieldBoolean.getValue(cfValue).map(renderBoolean)
      case CustomFieldInteger => CustomFieldInteger.getValue(cfValue).map(_.toString)
      // Floats get two decimals, so 3.14159 renders as "3.14".
      case CustomFieldFloat   => CustomFieldFloat.getValue(cfValue).map(v => f"$v%.2f")
      case CustomFieldDate    => CustomFieldDate.getValue(cfValue).map(context.formatDate)
      // The URL serves as both link text and target, giving "[u](u)".
      case CustomFieldUrl     => CustomFieldUrl.getValue(cfValue).map(url => s"[$url]($url)")
    }

  /**
   * Optional alert attributes render as an empty string when absent, so every table cell and list
   * entry exists.
   */
  private def renderAlertField(field: AlertField, alert: Alert with Entity, context: Context): String =
    field match {
      case AlertField.Id                => alert._id.toString
      case AlertField.Type              => alert.`type`
      case AlertField.Source            => alert.source
      case AlertField.SourceRef         => alert.sourceRef
      case AlertField.ExternalLink      => alert.externalLink.getOrElse("")
      case AlertField.Title             => alert.title
      case AlertField.Description       => alert.description
      case AlertField.Severity          => Severity.withValue(alert.severity).show()
      case AlertField.Date              => context.formatDate(alert.date)
      case AlertField.Tags              => alert.tags.sorted.mkString(", ")
      case AlertField.Tlp               => renderTlp(Tlp2.withValue(alert.tlp))
      case AlertField.Pap               => renderPap(Pap.withValue(alert.pap))
      case AlertField.Status            => alert.status
      case AlertField.Stage             => alert.stage.entryName
      case AlertField.Assignee          => alert.assignee.getOrElse("")
      case AlertField.Summary           => alert.summary.getOrElse("")
      case AlertField.InProgressDate    => alert.inProgressDate.map(context.formatDate).getOrElse("")
      case AlertField.ClosedDate        => alert.closedDate.map(context.formatDate).getOrElse("")
      case AlertField.ImportedDate      => alert.importedDate.map(context.formatDate).getOrElse("")
      // TimeToDetect is always present; the other durations are optional and fall back to "".
      case AlertField.TimeToDetect      => context.formatDuration(alert.timeToDetect)
      case AlertField.TimeToTriage      => alert.timeToTriage.map(context.formatDuration).getOrElse("")
      case AlertField.TimeToQualify     => alert.timeToQualify.map(context.formatDuration).getOrElse("")
      case AlertField.TimeToAcknowledge => alert.timeToAcknowledge.map(context.formatDuration).getOrElse("")
      case AlertField.CreatedAt         => context.formatDate(alert._createdAt)
      case AlertField.CreatedBy         => alert._createdBy
      case AlertField.UpdatedAt         => alert._updatedAt.map(context.formatDate).getOrElse("")
      case AlertField.UpdatedBy         => alert._updatedBy.getOrElse("")
    }

  /**
   * Status uses the enum's `entryName` directly, untranslated, while booleans use the same
   * "x"/space marks as elsewhere.
   */
  private def renderTaskField(field: TaskField, task: RichTask, context: Context): String =
    field match {
      case TaskField.Title       => task.title
      case TaskField.Group       => task.group
      case TaskField.Description => task.description.getOrElse("")
      case TaskField.Status      => task.status.entryName
      case TaskField.Flag        => renderBoolean(task.flag)
      case TaskField.StartDate   => task.startDate.map(context.formatDate).getOrElse("")
      case TaskField.EndDate     => task.endDate.map(context.formatDate).getOrElse("")
      case TaskField.Assignee    => task.assignee.getOrElse("")
      case TaskField.DueDate     => task.dueDate.map(context.formatDate).getOrElse("")
      case TaskField.Mandatory   => renderBoolean(task.mandatory)
      case TaskField.CreatedAt   => context.formatDate(task._createdAt)
      case TaskField.CreatedBy   => task._createdBy
      case TaskField.UpdatedAt   => task._updatedAt.map(context.formatDate).getOrElse("")
      case TaskField.UpdatedBy   => task._updatedBy.getOrElse("")
    }

  private def renderLogField(field: LogField, log: RichLog, context: Context): String =
    field match {
      case LogField.Message           => log.message
      // Date and CreatedAt both format `_createdAt`; IncludeInTimeline shows the date the log was
      // placed on the timeline, or "" when none.
      case LogField.Date              => context.formatDate(log._createdAt)
      case LogField.IncludeInTimeline => log.includeInTimeline.map(context.formatDate).getOrElse("")
      case LogField.CreatedAt         => context.formatDate(log._createdAt)
      case LogField.CreatedBy         => log._createdBy
      case LogField.UpdatedAt         => log._updatedAt.map(context.formatDate).getOrElse("")
      case LogField.UpdatedBy         => log._updatedBy.getOrElse("")
    }

  private def renderTTPField(field: TTPField, procedure: RichProcedure, context: Context): String =
    field match {
      case TTPField.Tactic      => procedure.tacticName.getOrElse("")
      // Renders a link with the pattern id as text, e.g. "[T1059](url) Name"; without a pattern
      // both the URL and the name are empty.
      case TTPField.PatternId   => s"[${procedure.patternId}](${procedure.pattern.map(_.url).getOrElse("")}) ${procedure.pattern.map(_.name).getOrElse("")}"
      case TTPField.Description => procedure.description.getOrElse("")
      case TTPField.OccurDate   => context.formatDate(procedure.occurDate)
      case TTPField.CreatedAt   => context.formatDate(procedure._createdAt)
      case TTPField.CreatedBy   => procedure._createdBy
      case TTPField.UpdatedAt   => procedure._updatedAt.map(context.formatDate).getOrElse("")
      case TTPField.UpdatedBy   => procedure._updatedBy.getOrElse("")
    }

  /**
   * Events come pre-selected by `timelineWidgetData`, one bullet each, joined by newlines.
   */
  def renderTimeline(widget: Timeline, context: Context): String = {
    val events = context.data.timelineWidgetData(widget)
    events
      .map { event =>
        renderTimelineEvent(widget, event, context)
      }
      .mkString("\n")
  }

  /**
   * The guards run in order and the first category whose kind set contains the kind wins; a kind
   * found in no set raises a MatchError.
   */
  private def renderTimelineEvent(widget: Timeline, event: TimelineEvent, context: Context): String =
    event.kind match {
      case kind if TimelineEvents.Case.eventKinds(kind)       => renderCaseTimelineEvent(event, context)
      case kind if TimelineEvents.Alert.eventKinds(kind)      => renderAlertTimelineEvent(event, context)
      case kind if TimelineEvents.Observable.eventKinds(kind) => renderObservableTimelineEvent(event, context)
      case kind if TimelineEvents.Task.eventKinds(kind)       => renderTaskTimelineEvent(event, context)
      case kind if TimelineEvents.Log.eventKinds(kind)        => renderLogTimelineEvent(event, context)
      case kind if TimelineEvents.Procedure.eventKinds(kind)  => renderProcedureTimelineEvent(event, context)
      case kind if TimelineEvents.Custom.eventKinds(kind)     => renderCustomTimelineEvent(event, context, widget.withCustomEventsDescription)
    }

  private def renderCaseTimelineEvent(event: TimelineEvent, context: Context): String =
    // Case events read the report's own case rather than `event.details`, so the Some here always
    // yields a bullet.
    toMarkdownTimelineItem(Some(context.data.`case`)) { (`case`, builder) =>
      builder += renderTimelineEventTitle(event.kind, event.date, context)
      builder += context.data.translations.common("case") + s": #${`case`.number} - ${`case`.title}"
      builder += context.data.translations.common("severity") + ": " + renderSeverity(Severity.withValue(`case`.severity))
      // `++=` with an Option adds the assignee line only when the case has an assignee.
      builder ++= `case`.assignee.map(a => s"${context.data.translations.common("assignee")}: ${context.getUserName(a)}")
      builder += context.data.translations.common("start-date") + ": " + context.formatDateTime(`case`.startDate)
    }

  private def renderAlertTimelineEvent(event: TimelineEvent, context: Context): String =
    // The other event kinds decode their entity from a key in the JSON details; a missing or
    // undecodable value makes `asOpt` return None, and the event renders as an empty string.
    toMarkdownTimelineItem((event.details \ "alert").asOpt[OutputAlert]) { (alert, builder) =>
      builder += renderTimelineEventTitle(event.kind, event.date, context)
      builder += alert.title
      builder += context.data.translations.common("created-by") + ": " + context.getUserName(alert._createdBy)
      builder ++= alert.inProgressDate.map(d => context.data.translations.common("start-date") + ": " + context.formatDateTime(d))
    }

  private def renderObservableTimelineEvent(event: TimelineEvent, context: Context): String =
    toMarkdownTimelineItem((event.details \ "observable").asOpt[OutputObservable]) { (observable, builder) =>
      builder += renderTimelineEventTitle(event.kind, event.date, context)
      // Timeline observables always pass through `protectObservableData`, whatever the table or
      // list widgets choose.
      builder += s"[${observable.dataType}] ${observable.data.map(Data.protectObservableData).getOrElse("")}"
      builder ++= observable.sightedAt.map(d => context.data.translations.common("sighted-at") + ": " + context.formatDateTime(d))
    }

  private def renderTaskTimelineEvent(event: TimelineEvent, context: Context): String =
    toMarkdownTimelineItem((event.details \ "task").asOpt[OutputTask]) { (task, builder) =>
      // The title kind comes from the task's state, not from `event.kind`: a task with an end date
      // is titled as "task", otherwise as "task-progress".
      val kind = if (task.endDate.isDefined) "task" else "task-progress"
      builder += renderTimelineEventTitle(kind, event.date, context)
      builder += s"[${task.group}] ${task.title}"
      builder ++= task.startDate.map(d => context.data.translations.common("start-date") + ": " + context.formatDateTime(d))
      builder ++= task.endDate.map(d => context.data.translations.common("end-date") + ": " + context.formatDateTime(d))
    }

  private def renderLogTimelineEvent(event: TimelineEvent, context: Context): String =
    toMarkdownTimelineItem((event.details \ "log").asOpt[OutputLog]) { (log, builder) =>
      builder += renderTimelineEventTitle(event.kind, event.date, context)
      builder += context.data.translations.common("description") + ":"
      builder += log.message
      builder += context.data.translations.common("created-by") + ": " + context.getUserName(log._createdBy)
      builder += context.data.translations.common("start-date") + ": " + context.formatDateTime(log._createdAt)
      builder ++= log.includeInTimeline.map(d => context.data.translations.log("includeInTimeline") + ": " + context.formatDateTime(d))
    }

  private def renderProcedureTimelineEvent(event: TimelineEvent, context: Context): String =
    toMarkdownTimelineItem((event.details \ "procedure").asOpt[OutputProcedure]) { (procedure, builder) =>
      builder += renderTimelineEventTitle(event.kind, event.date, context)
      // Absent parts are dropped before joining, so both parts give "T1059 - Name" and only the id
      // gives "T1059".
      builder += Seq(procedure.patternId, procedure.patternName).flatten.mkString(" - ")
      builder += context.data.translations.common("created-by") + ": " + context.getUserName(procedure._createdBy)
      builder += context.data.translations.common("created-at") + ": " + context.formatDateTime(procedure._createdAt)
    }

  private def renderCustomTimelineEvent(event: TimelineEvent, context: Context, withDescription: Boolean): String =
    toMarkdownTimelineItem((event.details \ "customEvent").asOpt[OutputCustomEvent]) { (customEvent, builder) =>
      builder += renderTimelineEventTitle(event.kind, event.date, context)
      builder += customEvent.title
      builder += context.data.translations.common("created-by") + ": " + context.getUserName(customEvent._createdBy)
      builder += context.data.translations.common("start-date") + ": " + context.formatDateTime(customEvent.date)
      builder ++= customEvent.endDate.map(d => context.data.translations.common("end-date") + ": " + context.formatDateTime(d))
      // The description line appears only when the widget enables it and the event actually has a
      // description.
      builder ++= (if (withDescription)
                     customEvent.description.map(d => context.data.translations.common("description") + ": " + d)
                   else None)
    }

  private def renderTimelineEventTitle(kind: String, date: Date, context: Context): String =
    // Looks up the label under "timeline.kind.<kind>", passing the raw kind as the second
    // argument, and appends the formatted event date.
    s"**${context.data.translations.translate(s"timeline.kind.$kind", kind)}** - ${context.formatDateTime(date)}"

  /**
   * The callback appends lines to a fresh builder; the first line gets the "- " bullet, the rest
   * are indented four spaces, and a trailing newline is added. A None entity yields "".
   */
  private def toMarkdownTimelineItem[E](entity: Option[E])(renderLines: (E, mutable.Builder[String, Seq[String]]) => mutable.Builder[String, Seq[String]]): String =
    entity
      .map(e => renderLines(e, Seq.newBuilder[String]).result().mkString("- ", "\n    ", "\n"))
      .getOrElse("")

  /**
   * Each comment becomes a bullet headed by its bold date and author name, then an optional italic
   * line naming the linked alert, then the message in triple backticks; comments are separated by
   * blank lines.
   */
  def renderComments(widget: Comments, context: Context): String = {
    val comments = context.data.commentsWidgetData(widget)
    comments
      .map {
        case (comment, alert) =>
          val alertLine =
            alert
              .map(a => s"*${context.data.translations.translate("object-types.alert", "Alert")} ${context.formatAlertName(a)} :*\n")
              .getOrElse("")
          s"- **${context.formatDateTime(comment._createdAt)} : ${context.getUserName(comment._createdBy)}**\n$alertLine```${comment.message}```"
      }
      .mkString("\n\n")
  }

  private def renderPages(widget: Pages, context: Context): String = {
    val pages = context.data.pagesWidgetData(widget)
    pages
      .map { page =>
        // Pages use level-two headings, one level below widget titles, and their content is
        // inserted without escaping.
        s"## ${page.category} | ${page.title}\n---\n\n${page.content}"
      }
      .mkString("\n\n")
  }

  /**
   * The separator row repeats "-" as many times as each header is long, e.g. "Name" becomes
   * "----"; all cells, header cells included, are escaped.
   */
  private def toMarkdownTable(headers: Seq[String], rows: Seq[Seq[String]]): String = {
    val lines = Seq(toMarkdownColumns(headers), toMarkdownColumns(headers.map(h => "-" * h.length))) ++ rows.map(toMarkdownColumns)
    lines.mkString("\n")
  }

  /**
   * Generic bullet list: one bullet per entity, with every field on its own line labelled by
   * `i18n(entryName)`; each bullet ends in "\n" and entities are joined by "\n", which leaves a
   * blank line between them.
   */
  private def toMarkdownList[T, F <: EnumEntry](entities: Seq[T], fields: Seq[F], i18n: String => String)(renderField: (F, T) => String): String =
    entities
      .map { entity =>
        fields
          .map(field => s"**${i18n(field.entryName)}**: ${renderField(field, entity)}")
          .mkString("- ", "\n  ", "\n")
      }
      .mkString("\n")

  /**
   * Wraps the escaped cells as "| a | b |".
   */
  private def toMarkdownColumns(cols: Seq[String]): String =
    cols
      .map(escapeForMarkdownTable)
      .mkString("| ", " | ", " |")

  /**
   * Newlines become "<br/>" so a cell stays on one table row, and pipes are escaped so they are
   * not read as column breaks; "a|b\nc" becomes "a\|b<br/>c".
   */
  private def escapeForMarkdownTable(str: String): String = str.replaceAll("\n", "<br/>").replaceAll("\\|", "\\\\|")

  /**
   * False renders as a single space rather than "", so the cell still holds something.
   */
  private def renderBoolean(bool: Boolean): String = if (bool) "x" else " "

  /**
   * The name is left out by default; every call in this renderer uses that default.
   */
  private def renderTlp(tlp: Tlp2, includeName: Boolean = false): String = tlp.show(includeName)

  private def renderPap(pap: Pap, includeName: Boolean = false): String = pap.show(includeName)

  private def renderSeverity(severity: Severity, includeName: Boolean = false): String = severity.show(includeName)
}
