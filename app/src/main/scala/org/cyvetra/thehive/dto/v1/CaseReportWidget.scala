package org.cyvetra.thehive.dto.v1

import be.venneborg.refined.play.RefinedJsonFormats._
import enumeratum.{Enum, EnumEntry, PlayJsonEnum}
import org.cyvetra.scalligraph.EntityId
import org.cyvetra.thehive.dto.IntPositive
import play.api.libs.json._
import sttp.tapir.Schema
import sttp.tapir.Schema.annotations.{description, encodedExample}
import sttp.tapir.codec.enumeratum.TapirCodecEnumeratum
import sttp.tapir.codec.refined._

/**
 * The widgets of a case report template. In JSON, a widget is an object whose `_kind` names its
 * kind. The list and table widgets show the selected fields (`fields`, `columns`) of the entities
 * that match their filter, in the given order, at most `maxElements` of them.
 */
object CaseReportWidget {

  sealed abstract class Kind extends EnumEntry

  object Kind extends Enum[Kind] with PlayJsonEnum[Kind] with TapirCodecEnumeratum {
    case object Text             extends Kind
    case object Image            extends Kind
    case object CustomFields     extends Kind
    case object CustomFieldsList extends Kind
    case object AlertTable       extends Kind
    case object AlertList        extends Kind
    case object ObservableTable  extends Kind
    case object ObservableList   extends Kind
    case object TaskTable        extends Kind
    case object TaskList         extends Kind
    case object TTPTable         extends Kind
    case object TTPList          extends Kind
    case object Timeline         extends Kind
    case object Comments         extends Kind
    case object Pages            extends Kind

    override def values: IndexedSeq[Kind] = findValues
  }

  sealed abstract class AlertField(override val entryName: String) extends EnumEntry

  object AlertField extends Enum[AlertField] with PlayJsonEnum[AlertField] with TapirCodecEnumeratum {
    case object Id                extends AlertField("_id")
    case object Assignee          extends AlertField("assignee")
    case object ClosedDate        extends AlertField("closedDate")
    case object CreatedAt         extends AlertField("createdAt")
    case object CreatedBy         extends AlertField("createdBy")
    case object Date              extends AlertField("date")
    case object Description       extends AlertField("description")
    case object ExternalLink      extends AlertField("externalLink")
    case object ImportedDate      extends AlertField("importedDate")
    case object InProgressDate    extends AlertField("inProgressDate")
    case object Pap               extends AlertField("pap")
    case object Severity          extends AlertField("severity")
    case object Source            extends AlertField("source")
    case object SourceRef         extends AlertField("sourceRef")
    case object Stage             extends AlertField("stage")
    case object Status            extends AlertField("status")
    case object Summary           extends AlertField("summary")
    case object Tags              extends AlertField("tags")
    case object TimeToAcknowledge extends AlertField("timeToAcknowledge")
    case object TimeToDetect      extends AlertField("timeToDetect")
    case object TimeToQualify     extends AlertField("timeToQualify")
    case object TimeToTriage      extends AlertField("timeToTriage")
    case object Title             extends AlertField("title")
    case object Tlp               extends AlertField("tlp")
    case object Type              extends AlertField("type")
    case object UpdatedAt         extends AlertField("updatedAt")
    case object UpdatedBy         extends AlertField("updatedBy")

    override def values: IndexedSeq[AlertField] = findValues
  }

  sealed abstract class ObservableField(override val entryName: String) extends EnumEntry

  object ObservableField extends Enum[ObservableField] with PlayJsonEnum[ObservableField] with TapirCodecEnumeratum {
    case object CreatedAt extends ObservableField("createdAt")
    case object CreatedBy extends ObservableField("createdBy")
    case object Data      extends ObservableField("data")
    case object DataType  extends ObservableField("dataType")
    case object IOC       extends ObservableField("ioc")
    case object Message   extends ObservableField("message")
    case object Pap       extends ObservableField("pap")
    case object Reports   extends ObservableField("reports")
    case object Sighted   extends ObservableField("sighted")
    case object SightedAt extends ObservableField("sightedAt")
    case object StartDate extends ObservableField("startDate")
    case object Tags      extends ObservableField("tags")
    case object Tlp       extends ObservableField("tlp")
    case object UpdatedAt extends ObservableField("updatedAt")
    case object UpdatedBy extends ObservableField("updatedBy")

    override def values: IndexedSeq[ObservableField] = findValues
  }

  sealed abstract class TaskField(override val entryName: String) extends EnumEntry

  object TaskField extends Enum[TaskField] with PlayJsonEnum[TaskField] with TapirCodecEnumeratum {
    case object Assignee    extends TaskField("assignee")
    case object CreatedAt   extends TaskField("createdAt")
    case object CreatedBy   extends TaskField("createdBy")
    case object Description extends TaskField("description")
    case object DueDate     extends TaskField("dueDate")
    case object EndDate     extends TaskField("endDate")
    case object Flag        extends TaskField("flag")
    case object Group       extends TaskField("group")
    case object Mandatory   extends TaskField("mandatory")
    case object StartDate   extends TaskField("startDate")
    case object Status      extends TaskField("status")
    case object Title       extends TaskField("title")
    case object UpdatedAt   extends TaskField("updatedAt")
    case object UpdatedBy   extends TaskField("updatedBy")

    override def values: IndexedSeq[TaskField] = findValues
  }

  sealed abstract class TTPField(override val entryName: String) extends EnumEntry

  object TTPField extends Enum[TTPField] with PlayJsonEnum[TTPField] with TapirCodecEnumeratum {
    case object CreatedAt   extends TTPField("createdAt")
    case object CreatedBy   extends TTPField("createdBy")
    case object Description extends TTPField("description")
    case object OccurDate   extends TTPField("occurDate")
    case object PatternId   extends TTPField("patternId")
    case object Tactic      extends TTPField("tactic")
    case object UpdatedAt   extends TTPField("updatedAt")
    case object UpdatedBy   extends TTPField("updatedBy")

    override def values: IndexedSeq[TTPField] = findValues
  }

  sealed abstract class LogField(override val entryName: String) extends EnumEntry

  object LogField extends Enum[LogField] with PlayJsonEnum[LogField] with TapirCodecEnumeratum {
    case object CreatedAt         extends LogField("createdAt")
    case object CreatedBy         extends LogField("createdBy")
    case object Date              extends LogField("date")
    case object IncludeInTimeline extends LogField("includeInTimeline")
    case object Message           extends LogField("message")
    case object UpdatedAt         extends LogField("updatedAt")
    case object UpdatedBy         extends LogField("updatedBy")

    override def values: IndexedSeq[LogField] = findValues
  }

  /**
   * The events that a timeline widget can show; each stands for the kinds of the timeline events
   * of its entity.
   */
  sealed abstract class TimelineEvents(val eventKinds: Set[String]) extends EnumEntry

  object TimelineEvents extends Enum[TimelineEvents] with PlayJsonEnum[TimelineEvents] with TapirCodecEnumeratum {
    case object Case       extends TimelineEvents(Set("case.start", "case.created", "case.new", "case.inProgress", "case.closed", "case.end"))
    case object Alert      extends TimelineEvents(Set("alert.occurred"))
    case object Observable extends TimelineEvents(Set("observable.sighted"))
    case object Task       extends TimelineEvents(Set("task"))
    case object Log        extends TimelineEvents(Set("log.created"))
    case object Procedure  extends TimelineEvents(Set("procedure.occurred"))
    case object Custom     extends TimelineEvents(Set("custom"))

    override def values: IndexedSeq[TimelineEvents] = findValues
  }

  sealed trait Widget {
    def _kind: Kind
    def title: Option[String]
  }

  case class Text(
      @description("Title of the widget.") title: Option[String],
      @description("Handlebars template of the text, in Markdown.")
      @encodedExample("## {{case.title}}")
      template: String
  ) extends Widget { val _kind: Kind = Kind.Text }

  case class Image(
      @description("Title of the widget.") title: Option[String],
      @description("ID of the image attachment of the template.")
      @encodedExample("~41104")
      attachmentId: EntityId
  ) extends Widget { val _kind: Kind = Kind.Image }

  case class CustomFields(@description("Title of the widget.") title: Option[String]) extends Widget { val _kind: Kind = Kind.CustomFields }

  case class CustomFieldsList(@description("Title of the widget.") title: Option[String]) extends Widget { val _kind: Kind = Kind.CustomFieldsList }

  case class AlertTable(
      title: Option[String],
      columns: Seq[AlertField],
      filter: Option[InputQueryFilter.Filter] = None,
      sort: Seq[InputQuerySort.FieldDirection] = Nil,
      maxElements: Option[IntPositive] = None
  ) extends Widget { val _kind: Kind = Kind.AlertTable }

  case class AlertList(
      title: Option[String],
      fields: Seq[AlertField],
      filter: Option[InputQueryFilter.Filter] = None,
      sort: Seq[InputQuerySort.FieldDirection] = Nil,
      maxElements: Option[IntPositive] = None
  ) extends Widget { val _kind: Kind = Kind.AlertList }

  case class ObservableTable(
      title: Option[String],
      columns: Seq[ObservableField],
      filter: Option[InputQueryFilter.Filter] = None,
      sort: Seq[InputQuerySort.FieldDirection] = Nil,
      maxElements: Option[IntPositive] = None,
      @description("Whether the observable values are defanged.") protectData: Boolean = false
  ) extends Widget { val _kind: Kind = Kind.ObservableTable }

  case class ObservableList(
      title: Option[String],
      fields: Seq[ObservableField],
      filter: Option[InputQueryFilter.Filter] = None,
      sort: Seq[InputQuerySort.FieldDirection] = Nil,
      maxElements: Option[IntPositive] = None,
      @description("Whether the observable values are defanged.") protectData: Boolean = false
  ) extends Widget { val _kind: Kind = Kind.ObservableList }

  case class TaskTable(
      title: Option[String],
      columns: Seq[TaskField],
      filter: Option[InputQueryFilter.Filter] = None,
      sort: Seq[InputQuerySort.FieldDirection] = Nil,
      maxElements: Option[IntPositive] = None
  ) extends Widget { val _kind: Kind = Kind.TaskTable }

  case class TaskList(
      title: Option[String],
      fields: Seq[TaskField],
      filter: Option[InputQueryFilter.Filter] = None,
      sort: Seq[InputQuerySort.FieldDirection] = Nil,
      maxElements: Option[IntPositive] = None,
      @description("Whether the logs of each task are shown under it.") withTaskLogs: Boolean = false,
      @description("Fields of the task logs to show.") logColumns: Seq[LogField] = Nil
  ) extends Widget { val _kind: Kind = Kind.TaskList }

  case class TTPTable(
      title: Option[String],
      columns: Seq[TTPField],
      filter: Option[InputQueryFilter.Filter] = None,
      sort: Seq[InputQuerySort.FieldDirection] = Nil,
      maxElements: Option[IntPositive] = None
  ) extends Widget { val _kind: Kind = Kind.TTPTable }

  case class TTPList(
      title: Option[String],
      fields: Seq[TTPField],
      filter: Option[InputQueryFilter.Filter] = None,
      sort: Seq[InputQuerySort.FieldDirection] = Nil,
      maxElements: Option[IntPositive] = None
  ) extends Widget { val _kind: Kind = Kind.TTPList }

  case class Timeline(
      title: Option[String],
      @description("Events shown in the timeline.") events: Set[TimelineEvents],
      @description("Whether the description of the custom events is shown; needs the `Custom` events.") withCustomEventsDescription: Boolean = false
  ) extends Widget { val _kind: Kind = Kind.Timeline }

  case class Comments(
      title: Option[String],
      filter: Option[InputQueryFilter.Filter] = None,
      sort: Seq[InputQuerySort.FieldDirection] = Nil,
      maxElements: Option[IntPositive] = None
  ) extends Widget { val _kind: Kind = Kind.Comments }

  case class Pages(title: Option[String], filter: Option[InputQueryFilter.Filter] = None) extends Widget { val _kind: Kind = Kind.Pages }

  object Widget {
    private val formats: Map[Kind, OFormat[_ <: Widget]] = Map(
      Kind.Text             -> Json.using[Json.WithDefaultValues].format[Text],
      Kind.Image            -> Json.using[Json.WithDefaultValues].format[Image],
      Kind.CustomFields     -> Json.using[Json.WithDefaultValues].format[CustomFields],
      Kind.CustomFieldsList -> Json.using[Json.WithDefaultValues].format[CustomFieldsList],
      Kind.AlertTable       -> Json.using[Json.WithDefaultValues].format[AlertTable],
      Kind.AlertList        -> Json.using[Json.WithDefaultValues].format[AlertList],
      Kind.ObservableTable  -> Json.using[Json.WithDefaultValues].format[ObservableTable],
      Kind.ObservableList   -> Json.using[Json.WithDefaultValues].format[ObservableList],
      Kind.TaskTable        -> Json.using[Json.WithDefaultValues].format[TaskTable],
      Kind.TaskList         -> Json.using[Json.WithDefaultValues].format[TaskList],
      Kind.TTPTable         -> Json.using[Json.WithDefaultValues].format[TTPTable],
      Kind.TTPList          -> Json.using[Json.WithDefaultValues].format[TTPList],
      Kind.Timeline         -> Json.using[Json.WithDefaultValues].format[Timeline],
      Kind.Comments         -> Json.using[Json.WithDefaultValues].format[Comments],
      Kind.Pages            -> Json.using[Json.WithDefaultValues].format[Pages]
    )

    implicit val format: OFormat[Widget] = OFormat(
      Reads(json => (json \ "_kind").validate[Kind].flatMap(kind => formats(kind).reads(json))),
      OWrites((widget: Widget) => formats(widget._kind).asInstanceOf[OFormat[Widget]].writes(widget) + ("_kind" -> Json.toJson(widget._kind)))
    )

    implicit val schema: Schema[Widget] =
      Schema.oneOfUsingField[Widget, Kind](_._kind, _.entryName)(
        Kind.Text             -> Schema.derived[Text],
        Kind.Image            -> Schema.derived[Image],
        Kind.CustomFields     -> Schema.derived[CustomFields],
        Kind.CustomFieldsList -> Schema.derived[CustomFieldsList],
        Kind.AlertTable       -> Schema.derived[AlertTable],
        Kind.AlertList        -> Schema.derived[AlertList],
        Kind.ObservableTable  -> Schema.derived[ObservableTable],
        Kind.ObservableList   -> Schema.derived[ObservableList],
        Kind.TaskTable        -> Schema.derived[TaskTable],
        Kind.TaskList         -> Schema.derived[TaskList],
        Kind.TTPTable         -> Schema.derived[TTPTable],
        Kind.TTPList          -> Schema.derived[TTPList],
        Kind.Timeline         -> Schema.derived[Timeline],
        Kind.Comments         -> Schema.derived[Comments],
        Kind.Pages            -> Schema.derived[Pages]
      )
  }
}
