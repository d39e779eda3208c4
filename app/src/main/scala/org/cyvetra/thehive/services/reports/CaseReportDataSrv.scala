/*
 * Gathers everything needed to render a case report from a template definition, keyed by each
 * widget of that definition. fetchData does all its reads in one read-only transaction: every list
 * widget runs a query scoped to the case through applyFilterAndSortOnQuery, which applies the
 * widget's filter, then its sort, then an element limit. Markdown image links that point to
 * attachments, in the case description and summary, task descriptions, log messages and text,
 * header and footer templates, are rewritten into inline base64 data URIs. makePreviewData builds
 * the same CaseReportData from fixed and random sample entities, reading only the current user,
 * the organisation and a few patterns. The companion object holds the markdown image regex and
 * helpers that pull base64 payloads back out of rewritten content.
 */
package org.cyvetra.thehive.services.reports

import java.util.{Base64, Date}

import org.apache.commons.io.IOUtils
import org.apache.tinkerpop.gremlin.process.traversal.Order
import org.apache.tinkerpop.gremlin.structure.Vertex
import org.cyvetra.scalligraph.EntityId
import org.cyvetra.scalligraph.auth.AuthContext
import org.cyvetra.scalligraph.controllers.{Field, FieldsParser, Renderer}
import org.cyvetra.scalligraph.models.{Database, Entity}
import org.cyvetra.scalligraph.query.{InputFilter, InputSort, Query}
import org.cyvetra.scalligraph.traversal.{Graph, Traversal}
import org.cyvetra.scalligraph.utils.FunctionalCondition._
import org.cyvetra.thehive.controllers.v1.TheHiveQueryExecutor
import org.cyvetra.thehive.dto.v1.{CaseReportTemplateDefinition, CaseReportWidget, InputQueryFilter, InputQuerySort}
import org.cyvetra.thehive.models._
import org.cyvetra.thehive.services._
import play.api.cache.SyncCacheApi
import play.api.libs.json.{JsNumber, Json}
import play.api.Logger

import scala.reflect.runtime.{universe => ru}
import scala.util.matching.Regex
import scala.util.{Random, Try}

/**
 * Result of fetchData and makePreviewData: the case, user and organisation plus one map per widget
 * kind, each going from a widget of the definition to the rows fetched for it. A widget kind
 * absent from the definition gives an empty map, not a missing entry.
 */
case class CaseReportData(
    definition: CaseReportTemplateDefinition,
    translations: Translations,
    `case`: Case with Entity,
    user: User with Entity,
    organisation: Organisation with Entity,
    visibleUsersNameByLogin: Map[String, String],
    observableTableWidgetData: Map[CaseReportWidget.ObservableTable, Seq[RichObservable]],
    observableListWidgetData: Map[CaseReportWidget.ObservableList, Seq[RichObservable]],
    taskTableWidgetData: Map[CaseReportWidget.TaskTable, Seq[RichTask]],
    taskListWidgetData: Map[CaseReportWidget.TaskList, Seq[(RichTask, Seq[RichLog])]],
    ttpTableWidgetData: Map[CaseReportWidget.TTPTable, Seq[RichProcedure]],
    ttpListWidgetData: Map[CaseReportWidget.TTPList, Seq[RichProcedure]],
    alertTableWidgetData: Map[CaseReportWidget.AlertTable, Seq[Alert with Entity]],
    alertListWidgetData: Map[CaseReportWidget.AlertList, Seq[Alert with Entity]],
    timelineWidgetData: Map[CaseReportWidget.Timeline, Seq[TimelineEvent]],
    commentsWidgetData: Map[CaseReportWidget.Comments, Seq[(Comment with Entity, Option[Alert with Entity])]],
    pagesWidgetData: Map[CaseReportWidget.Pages, Seq[Page with Entity]],
    customFieldTypes: Map[String, CustomField],
    images: Map[CaseReportWidget.Image, ImageData]
)

/**
 * Raw bytes of an image attachment with the content type used to build its data URI.
 */
case class ImageData(raw: Array[Byte], contentType: String, name: String) {
  /**
   * Computed on first use and then kept, so an image reused in several places is encoded once per
   * instance. With contentType image/png the result has the form data:image/png;base64,<encoded
   * bytes>.
   */
  lazy val base64Encoded: String = {
    val base64Str = Base64.getEncoder.encodeToString(raw)
    s"data:$contentType;base64,$base64Str"
  }
}

class CaseReportDataSrv(
    db: Database,
    userSrv: UserSrv,
    queryExecutor: TheHiveQueryExecutor,
    observableSrv: ObservableSrv,
    tasksSrv: TaskSrv,
    procedureSrv: ProcedureSrv,
    patternSrv: PatternSrv,
    alertSrv: AlertSrv,
    override val organisationSrv: OrganisationSrv,
    override val customFieldSrv: CustomFieldSrv,
    attachmentSrv: AttachmentSrv,
    timelineSrv: TimelineSrv,
    caseSrv: CaseSrv,
    cache: SyncCacheApi
) extends TheHiveOps {
  import CaseReportDataSrv._

  lazy val logger: Logger = Logger(getClass)

  /**
   * Loads an attachment and reads its whole body into memory. An unknown id, a failing stream or a
   * failing read all end as a Failure, not an exception.
   */
  def getImageData(attachmentId: EntityId)(implicit graph: Graph): Try[ImageData] =
    attachmentSrv
      .get(attachmentId)
      .getOrFail(s"Attachment $attachmentId")
      .flatMap { attachment =>
        // The finally closes the stream even when the read throws. The content type is set to
        // image/png for every attachment, whatever its bytes hold.
        Try(attachmentSrv.stream(attachment))
          .flatMap(body => Try(try IOUtils.toByteArray(body) finally body.close()))
          .map(raw => ImageData(raw, "image/png", attachment.name))
      }

  /**
   * Each result is computed once, in order, inside one read-only transaction, so all widgets see
   * the same graph state. A failing image widget or an unparsable filter throws out of the whole
   * call, and no partial result is returned.
   */
  def fetchData(`case`: Case with Entity, definition: CaseReportTemplateDefinition, globalMaxElements: Option[Int])(implicit
      authContext: AuthContext,
      rendererAlert: Renderer[RichAlert],
      rendererProcedure: Renderer[RichProcedure],
      rendererObservable: Renderer[RichObservable],
      rendererTask: Renderer[RichTask],
      rendererLog: Renderer[RichLog],
      rendererCustomEvent: Renderer[CustomEvent with Entity]
  ): CaseReportData =
    db.roTransaction { implicit graph =>
      // Shared by getTasks and getTasksWithLogs. It starts from the visible tasks whose relatedId
      // is this case.
      val initQueryTasks: Query =
        Query.init[Traversal.V[Task]]("listTasks", (graph, _) => tasksSrv.startTraversal(graph).has(_.relatedId, `case`._id).visible)

      // Captures the numeric id that follows attachment/~. For example, a link target ending in
      // attachment/~4120 yields 4120.
      val attachmentRegex: Regex = "attachment/~(\\d+)".r

      // Pairs each attachment id found in a snippet with the full snippet, so the snippet can be
      // replaced later. A snippet with no attachment/~ path yields nothing and is left untouched.
      def findAttachmentId(imgMkd: String): Iterator[(String, String)] =
        attachmentRegex.findAllIn(imgMkd).matchData.map(m => (m.group(1), imgMkd))

      // An attachment that can't be loaded is dropped here, so its markdown link stays as it was
      // instead of failing the report.
      def getImgData(idString: String, mkd: String): Option[(ImageData, String)] =
        getImageData(EntityId(idString))
          .map(imageData => (imageData, mkd))
          .toOption

      // Images of the markdown which reference an attachment, with their markdown snippet
      def getImgMkdList(maybeStr: Option[String]): Option[Iterator[(ImageData, String)]] =
        // Returns None only when the text itself is None. The iterator is lazy, so attachments are
        // loaded only when it is folded, and it can be consumed only once.
        maybeStr
          .map(str =>
            markdownImageRegex
              .findAllIn(str)
              .flatMap(imgMkd => findAttachmentId(imgMkd))
              .flatMap {
                case (id, mkd) => getImgData(id, mkd)
              }
          )

      // Replaces each image snippet by the same image inlined as a base64 data URI
      def base64Template(template: String, imageList: Iterator[(ImageData, String)]): String =
        // String.replace swaps every occurrence of a snippet. When the same image appears twice,
        // the first step rewrites both and the second finds nothing left to replace.
        imageList
          .foldLeft(template) {
            case (acc, (imageData, imgMkd)) =>
              acc.replace(imgMkd, s"![image](${imageData.base64Encoded})")
          }

      // Observables are limited to the visible ones whose relatedId is this case, before the
      // widget filter, sort and limit are applied.
      def getObservables(
          filterOpt: Option[InputQueryFilter.Filter],
          sort: Seq[InputQuerySort.FieldDirection],
          maxElements: Option[Int]
      ): Seq[RichObservable] = {
        val initQueryObservables: Query =
          Query.init[Traversal.V[Observable]](
            "listObservables",
            (graph, _) => observableSrv.startTraversal(graph).has(_.relatedId, `case`._id).visible
          )
        val traversal = applyFilterAndSortOnQuery(initQueryObservables, filterOpt, sort, maxElements).cast[Observable with Entity, Vertex]
        traversal.richObservable.toSeq
      }

      // The get is reached only when the description is Some, since getImgMkdList maps over that
      // same Option.
      def getTaskDescriptionBase64Encoded(task: RichTask): Option[String] =
        getImgMkdList(task.description)
          .map(itdl => base64Template(task.description.get, itdl))

      def getTasks(
          filterOpt: Option[InputQueryFilter.Filter],
          sort: Seq[InputQuerySort.FieldDirection],
          maxElements: Option[Int]
      ): Seq[RichTask] = {
        // Any limit is applied after sorting, so the widget gets the first N tasks in its
        // requested order.
        val traversal = applyFilterAndSortOnQuery(initQueryTasks, filterOpt, sort, maxElements).cast[Task with Entity, Vertex]
        traversal.richTask.toSeq.map { t =>
          val b64Description: Option[String] = getTaskDescriptionBase64Encoded(t)
          // Task.model.addEntity pairs the copied task, with its rewritten description, with the
          // original entity, so the result is again a Task with Entity. A task without a
          // description keeps None.
          t.copy(task = Task.model.addEntity(t.task.copy(description = b64Description), t.task))
        }
      }

      def getTasksWithLogs(
          filterOpt: Option[InputQueryFilter.Filter],
          sort: Seq[InputQuerySort.FieldDirection],
          maxElements: Option[Int]
      ): Seq[(RichTask, Seq[RichLog])] = {
        val traversal = applyFilterAndSortOnQuery(initQueryTasks, filterOpt, sort, maxElements).cast[Task with Entity, Vertex]
        // Projects each task together with all of its visible logs, oldest first, folded into a
        // single list per task.
        traversal
          .project(
            _.by(_.richTask)
              .by(_.logs.visible.sort(_.by("_createdAt", Order.asc)).richLog.fold)
          )
          .toSeq
          .map {
            case (task, logs) =>
              val b64Description: Option[String] = getTaskDescriptionBase64Encoded(task)
              (
                task.copy(task = Task.model.addEntity(task.task.copy(description = b64Description), task.task)),
                logs.map { l =>
                  // The same inlining as base64Template, applied to each log message, which is a
                  // plain String rather than an Option.
                  val imgList = markdownImageRegex
                    .findAllIn(l.log.message)
                    .flatMap(imgMkd => findAttachmentId(imgMkd))
                    .flatMap {
                      case (id, mkd) => getImgData(id, mkd)
                    }
                  val messageWithBase64Img: String = imgList
                    .foldLeft(l.log.message) {
                      case (acc, (imageData, imgMkd)) =>
                        acc.replace(imgMkd, s"![image](${imageData.base64Encoded})")
                    }
                  l.copy(log = Log.model.addEntity(l.log.copy(message = messageWithBase64Img), l.log))
                }
              )
          }
      }

      def getProcedures(
          filterOpt: Option[InputQueryFilter.Filter],
          sort: Seq[InputQuerySort.FieldDirection],
          maxElements: Option[Int]
      ): Seq[RichProcedure] = {
        val initQueryProcedure: Query =
          // Procedures are selected only by relatedId equal to this case. No visible step is
          // applied here, unlike the other queries.
          Query.init[Traversal.V[Procedure]]("listProcedures", (graph, _) => procedureSrv.startTraversal(graph).has(_.relatedId, `case`._id))
        val traversal = applyFilterAndSortOnQuery(initQueryProcedure, filterOpt, sort, maxElements).cast[Procedure with Entity, Vertex]
        traversal.richProcedure.toSeq
      }

      def getCustomFields: Map[String, CustomField] = {
        // The names are deduplicated, so a field used twice on the case is looked up once. A name
        // with no definition found is left out of the map, and for each name only the first
        // definition returned is used.
        val names = `case`.customFields.map(_.name).distinct
        names.flatMap(n => customFieldSrv.getByName(n).headOption.map(t => n -> t)).toMap
      }

      def getAlerts(
          filterOpt: Option[InputQueryFilter.Filter],
          sort: Seq[InputQuerySort.FieldDirection],
          maxElements: Option[Int]
      ): Seq[Alert with Entity] = {
        val initQueryAlert: Query =
          // Alerts are matched through their caseId, i.e. those attached to this case.
          Query.init[Traversal.V[Alert]]("listAlerts", (graph, _) => alertSrv.startTraversal(graph).has(_.caseId, `case`._id).visible)
        val traversal = applyFilterAndSortOnQuery(initQueryAlert, filterOpt, sort, maxElements).cast[Alert with Entity, Vertex]
        traversal.toSeq
      }

      // Filters the case timeline down to the event kinds the widget asks for. If the timeline
      // can't be built, the widget gets an empty list rather than an error.
      def getTimelineEvents(eventKinds: Set[String], maxElements: Option[Int]): Seq[TimelineEvent] =
        timelineSrv
          .caseToTimeLineEvents(caseSrv.getByIds(`case`._id), maxElements)
          .getOrFail("Timeline")
          .map(timeline => timeline.events.filter(event => eventKinds(event.kind)))
          .getOrElse(Nil)

      // Each comment is paired with its alert when it has one, otherwise None. Comments come from
      // allComments of the case and only visible ones are kept.
      def getComments(
          filterOpt: Option[InputQueryFilter.Filter],
          sort: Seq[InputQuerySort.FieldDirection],
          maxElements: Option[Int]
      ): Seq[(Comment with Entity, Option[Alert with Entity])] = {
        val initQueryComment: Query =
          Query.init[Traversal.V[Comment]]("listAllComments", (graph, _) => caseSrv.get(`case`)(graph).allComments.visible)
        val traversal = applyFilterAndSortOnQuery(initQueryComment, filterOpt, sort, maxElements).cast[Comment with Entity, Vertex]
        traversal.project(_.by.by(_.alert.option)).toSeq
      }

      // Pages always sort by creation date ascending, and any limit cuts the list before the
      // category grouping below.
      def getPages(filterOpt: Option[InputQueryFilter.Filter], maxElements: Option[Int]): Seq[Page with Entity] = {
        val initQuery: Query =
          Query.init[Traversal.V[Page]]("listPages", (graph, _) => caseSrv.get(`case`)(graph).pages)
        val sort      = Seq(InputQuerySort.FieldDirection("_createdAt", InputQuerySort.Direction.Asc))
        val traversal = applyFilterAndSortOnQuery(initQuery, filterOpt, sort, maxElements).cast[Page with Entity, Vertex]
        // Pages are grouped by category and each group is ordered by its oldest page. Within a
        // group the creation order is kept. Example: A(x, t1), B(y, t2), C(x, t3) give the groups
        // x=[A, C] and y=[B]; since t1 < t2 the result is A, C, B.
        traversal
          .toSeq
          .groupBy(_.category)
          .values
          .toSeq
          .sortBy(p => p.minBy(_._createdAt)._createdAt)
          .flatten
      }

      // Picks the widgets of one kind with pf and fetches data for each. Widgets that compare
      // equal collapse into a single map key.
      def getDataForWidgets[W, D](pf: PartialFunction[CaseReportWidget.Widget, W])(getData: W => D): Map[W, D] =
        definition.widgets.collect(pf).map(w => w -> getData(w)).toMap

      // getImgMkdList(Some(...)) is never None, so update always runs, even when no image was
      // found and the template comes back unchanged.
      def widgetToBase64Widget[H](h: H, template: String, update: String => H): H =
        getImgMkdList(Some(template))
          .map(si => base64Template(template, si))
          .fold(h)(update)

      // head throws when there is no current user or organisation, which aborts the report.
      val user         = userSrv.current.head
      val organisation = organisationSrv.current.head
      // dedup and toMap leave one name per login, even when a user is reached through several
      // organisations.
      val visibleUsersNameByLogin = organisationSrv
        .current
        .visibleOrganisations
        .isNotLocked
        .users
        .dedup
        .toSeq
        .map(user => user.login -> user.name)
        .toMap

      // Each widget's limit is combined with globalMaxElements by getMaxElements before its query
      // runs.
      val observableTableWidgetData = getDataForWidgets { case w: CaseReportWidget.ObservableTable => w } { w =>
        getObservables(w.filter, w.sort, getMaxElements(globalMaxElements, w.maxElements))
      }
      val observableListWidgetData = getDataForWidgets { case w: CaseReportWidget.ObservableList => w } { w =>
        getObservables(w.filter, w.sort, getMaxElements(globalMaxElements, w.maxElements))
      }
      val taskTableWidgetData = getDataForWidgets { case w: CaseReportWidget.TaskTable => w } { w =>
        getTasks(w.filter, w.sort, getMaxElements(globalMaxElements, w.maxElements))
      }
      val taskListWidgetData = getDataForWidgets { case w: CaseReportWidget.TaskList => w } { w =>
        getTasksWithLogs(w.filter, w.sort, getMaxElements(globalMaxElements, w.maxElements))
      }
      val ttpTableWidgetData = getDataForWidgets { case w: CaseReportWidget.TTPTable => w } { w =>
        getProcedures(w.filter, w.sort, getMaxElements(globalMaxElements, w.maxElements))
      }
      val ttpListWidgetData = getDataForWidgets { case w: CaseReportWidget.TTPList => w } { w =>
        getProcedures(w.filter, w.sort, getMaxElements(globalMaxElements, w.maxElements))
      }
      val alertTableWidgetData = getDataForWidgets { case w: CaseReportWidget.AlertTable => w } { w =>
        getAlerts(w.filter, w.sort, getMaxElements(globalMaxElements, w.maxElements))
      }
      val alertListWidgetData = getDataForWidgets { case w: CaseReportWidget.AlertList => w } { w =>
        getAlerts(w.filter, w.sort, getMaxElements(globalMaxElements, w.maxElements))
      }
      // The timeline takes the union of event kinds over all event groups of the widget and only
      // the global limit, which is passed to the timeline builder before kinds are filtered.
      val timelineWidgetData = getDataForWidgets { case w: CaseReportWidget.Timeline => w } { w =>
        getTimelineEvents(w.events.flatMap(_.eventKinds), globalMaxElements)
      }
      val commentsWidgetData = getDataForWidgets { case w: CaseReportWidget.Comments => w } { w =>
        getComments(w.filter, w.sort, getMaxElements(globalMaxElements, w.maxElements))
      }
      // Pages ignore any widget sort and per-widget limit: only the filter and the global limit
      // apply.
      val pagesWidgetData = getDataForWidgets { case w: CaseReportWidget.Pages => w } { w =>
        getPages(w.filter, globalMaxElements)
      }
      // Custom field definitions are loaded only when the template has at least one CustomFields
      // widget. They are shared by all such widgets, not keyed per widget.
      val customFieldTypes: Map[String, CustomField] =
        definition
          .widgets
          .collectFirst { case w: CaseReportWidget.CustomFields => w }
          .map(_ => getCustomFields)
          .getOrElse(Map.empty[String, CustomField])
      // get rethrows the load failure, so a missing image attachment fails the whole report,
      // unlike inline markdown images, which are skipped.
      val images: Map[CaseReportWidget.Image, ImageData] = definition.widgets.collect {
        case w: CaseReportWidget.Image => w -> getImageData(w.attachmentId).get
      }.toMap

      // The description is a plain String and the summary an Option, so they are inlined by
      // separate paths. A None summary stays None.
      val casePrepared: Case with Entity = {
        val descriptionImages = markdownImageRegex
          .findAllIn(`case`.description)
          .flatMap(imgMkd => findAttachmentId(imgMkd))
          .flatMap {
            case (id, mkd) => getImgData(id, mkd)
          }
        val descriptionWithBase64Images =
          descriptionImages.foldLeft(`case`.description) {
            case (acc, (imageData, imgMkd)) =>
              acc.replace(imgMkd, s"![image](${imageData.base64Encoded})")
          }

        val summaryWithBase64Images = getImgMkdList(`case`.summary).map(si =>
          si.foldLeft(`case`.summary.get) {
            case (acc, (imageData, imgMkd)) =>
              acc.replace(imgMkd, s"![image](${imageData.base64Encoded})")
          }
        )

        Case.model.addEntity(`case`.copy(description = descriptionWithBase64Images, summary = summaryWithBase64Images), `case`)
      }
      // Inlines images in the header, the footer and every Text widget. Other widgets pass through
      // unchanged, so their identity as keys of the data maps above is preserved.
      val definitionWithBase64Images = {
        val headerWidget = definition.header.map(h => widgetToBase64Widget(h, h.template, t => h.copy(template = t)))

        val widgets = definition.widgets.map {
          case t: CaseReportWidget.Text =>
            widgetToBase64Widget(t, t.template, s => t.copy(template = s))
          case w => w
        }

        val footerWidget = definition.footer.map(f => widgetToBase64Widget(f, f.template, t => f.copy(template = t)))

        definition.copy(header = headerWidget, widgets = widgets, footer = footerWidget)
      }

      CaseReportData(
        definition = definitionWithBase64Images,
        translations = Translations.getTranslations(definition.lang, cache, logger),
        `case` = casePrepared,
        user = user,
        organisation = organisation,
        visibleUsersNameByLogin = visibleUsersNameByLogin,
        observableTableWidgetData = observableTableWidgetData,
        observableListWidgetData = observableListWidgetData,
        taskTableWidgetData = taskTableWidgetData,
        taskListWidgetData = taskListWidgetData,
        ttpTableWidgetData = ttpTableWidgetData,
        ttpListWidgetData = ttpListWidgetData,
        alertTableWidgetData = alertTableWidgetData,
        alertListWidgetData = alertListWidgetData,
        timelineWidgetData = timelineWidgetData,
        commentsWidgetData = commentsWidgetData,
        pagesWidgetData = pagesWidgetData,
        customFieldTypes = customFieldTypes,
        images = images
      )
    }

  /**
   * Static type handed to the query framework both to resolve the query's output type and to apply
   * the initial query.
   */
  private lazy val graphType: ru.Type = ru.typeOf[Graph]

  /**
   * orElseMerge is given Math.min, so when both limits are set the smaller one wins. For example,
   * a global limit of 50 and a widget limit of 10 give 10.
   */
  private def getMaxElements(globalMaxElements: Option[Int], widgetMaxElements: Option[org.cyvetra.thehive.dto.IntPositive]): Option[Int] =
    globalMaxElements.orElseMerge(widgetMaxElements.map(_.value))(Math.min)

  /**
   * Shared query path for every list widget. Steps run in this order: initial query, filter, sort,
   * limit, so the limit always keeps the top elements of the sorted and filtered result.
   */
  private def applyFilterAndSortOnQuery(
      initQuery: Query,
      filterOpt: Option[InputQueryFilter.Filter],
      sort: Seq[InputQuerySort.FieldDirection],
      maxElements: Option[Int]
  )(implicit graph: Graph, authContext: AuthContext): Traversal.Unk = {
    val queryType     = initQuery.toType(graphType)
    // The initial query takes no parameters, hence the Unit argument. The cast is needed because
    // Query returns an untyped result.
    val initTraversal = initQuery((), graphType, graph, authContext).asInstanceOf[Traversal.Unk]
    val traversalWithFilter = filterOpt
      .map { filter =>
        // The DTO filter is turned back into JSON and parsed by the query executor's own filter
        // parser, which resolves fields against its public properties. A filter that doesn't parse
        // throws at get.
        val filterQueryParser: FieldsParser[InputFilter] = queryExecutor.filterQuery.paramParser(queryType)
        val inputFilter                                  = filterQueryParser(Field(Json.toJson(filter))).get
        inputFilter.apply(queryExecutor.publicProperties, queryType, initTraversal, authContext)
      }
      .getOrElse(initTraversal)
    // An empty sort list still builds an InputSort and is applied. It just adds no ordering.
    val inputSort         = InputSort(sort.map(fd => fd.field -> toQueryOrder(fd.direction)): _*)
    val traversalWithSort = inputSort.apply(queryExecutor.publicProperties, queryType, traversalWithFilter, authContext)
    // With no limit the sorted traversal is returned as is.
    maxElements.fold[Traversal.Unk](traversalWithSort)(max => traversalWithSort.limit(max))
  }

  /**
   * Maps the two DTO directions onto the Gremlin order values.
   */
  private def toQueryOrder(direction: InputQuerySort.Direction): Order =
    direction match {
      case InputQuerySort.Direction.Asc  => Order.asc
      case InputQuerySort.Direction.Desc => Order.desc
    }

  /**
   * Only the current user, the organisation and up to five patterns are read from the database.
   * Every other entity is sample data, so the preview shows the template's layout, not real case
   * content.
   */
  def makePreviewData(definition: CaseReportTemplateDefinition)(implicit authContext: AuthContext): CaseReportData = {
    // Gives sample entities the metadata required by Entity. They all share the id "id", and
    // _createdAt is read anew on each access.
    trait PreviewEntity extends Entity {
      override def _id: EntityId              = EntityId("id")
      override def _label: String             = ""
      override def _createdBy: String         = authContext.userId
      override def _updatedBy: Option[String] = None
      override def _createdAt: Date           = new Date
      override def _updatedAt: Option[Date]   = None
    }

    val now = new Date
    // A short transaction closed before the sample data is built, which needs no graph.
    val (user, organisation, patterns) = db.roTransaction { implicit graph =>
      (
        userSrv.current.head,
        organisationSrv.current.head,
        patternSrv.startTraversal.limit(5).project(_.by.by(_.tactics.option)).toSeq
      )
    }

    val caze = new Case(
      "Case for Preview",
      "Description of the case",
      2,
      now,
      None,
      flag = true,
      3,
      3,
      CaseStatus.inProgress.value,
      None,
      Seq("tagA", "tagB"),
      None,
      Seq.empty
    ) with PreviewEntity

    // Six sample observables with random flags, each carrying one to three report tags with random
    // levels.
    val observables = (1 to 6).map { i =>
      val obs = new Observable(
        Some(s"observable $i"),
        2,
        3,
        Random.nextBoolean(),
        Random.nextBoolean(),
        None,
        false,
        "url",
        Seq("tagA"),
        Some("https://example.org")
      ) with PreviewEntity
      // The inclusive range 0 to n with n drawn from 0 to 2 yields one to three elements, never
      // zero. The same applies to the task logs below.
      val reportTags = (0 to Random.nextInt(3)).map { j =>
        new ReportTag("", randomElement(ReportTagLevel.values), "namespaces", "predicate", JsNumber(j)) with PreviewEntity
      }
      new RichObservable(obs, None, None, None, reportTags)
    }

    val tasks = (1 to 6).map { i =>
      val task = new Task(
        title = s"Task n°$i",
        order = i,
        status = randomElement(TaskStatus.values),
        flag = Random.nextBoolean(),
        mandatory = Random.nextBoolean()
      ) with PreviewEntity
      // Each sample task gets one to three logs, and the pairs feed both task widget kinds: the
      // table takes only the tasks.
      val logs = (0 to Random.nextInt(3)).map { j =>
        new RichLog(new Log(s"Task $i activity log n°$j", now, None) with PreviewEntity, Seq.empty)
      }
      new RichTask(task) -> logs
    }

    // Builds one procedure per loaded pattern, so there may be fewer than five, or none when no
    // pattern exists.
    val procedures = patterns.map {
      case (pattern, tactic) =>
        val procedure =
          new Procedure(Some(s"procedure for TTP ${pattern.patternId}"), now, pattern.tactics.headOption, pattern.patternId) with PreviewEntity
        new RichProcedure(procedure, Some(pattern), tactic)
    }

    // Alert statuses are drawn from AlertStatus.initialValues, and each alert's stage comes from
    // the status drawn.
    val alerts = (1 to 3).map { i =>
      val status = randomElement(AlertStatus.initialValues)
      new Alert(
        "preview",
        "preview",
        s"preview-$i",
        None,
        s"Alert $i",
        "Description for my alert",
        2,
        now,
        now,
        2,
        2,
        true,
        Seq("tagA"),
        status.value,
        None,
        Seq.empty,
        stage = status.stage
      ) with PreviewEntity
    }

    // The preview timeline is fixed and ignores the event kinds selected by the widget.
    val events = Seq(
      TimelineEvent(new Date, "case.start", "Case", caze._id),
      TimelineEvent(new Date, "case.created", "Case", caze._id),
      TimelineEvent(new Date, "case.inProgress", "Case", caze._id)
    )

    val comments = (1 to 3).map { i =>
      val comment = new Comment(message = s"Comment $i", entityId = caze._id, relatedEntityType = CommentEntityType.Case) with PreviewEntity
      (comment, None)
    }

    // Two categories with two pages in "default" and one in "other", so the pages widget shows
    // grouped output in the preview.
    val pages = Seq(
      new Page("page 1", "content 1", 0, "default", relatedEntityType = PageEntityType.Case) with PreviewEntity,
      new Page("page 2", "content 2", 0, "default", relatedEntityType = PageEntityType.Case) with PreviewEntity,
      new Page("page 3", "content 1", 0, "other", relatedEntityType = PageEntityType.Case) with PreviewEntity
    )

    // Every widget of a kind receives the same sample list, whatever its filter, sort or limit. No
    // images and no custom fields are provided in the preview.
    CaseReportData(
      definition = definition,
      translations = Translations.getTranslations(definition.lang, cache, logger),
      `case` = caze,
      user = user,
      organisation = organisation,
      visibleUsersNameByLogin = Map.empty[String, String],
      observableTableWidgetData = definition.widgets.collect {
        case w: CaseReportWidget.ObservableTable => w -> observables
      }.toMap,
      observableListWidgetData = definition.widgets.collect {
        case w: CaseReportWidget.ObservableList => w -> observables
      }.toMap,
      taskTableWidgetData = definition.widgets.collect {
        case w: CaseReportWidget.TaskTable => w -> tasks.map(_._1)
      }.toMap,
      taskListWidgetData = definition.widgets.collect {
        case w: CaseReportWidget.TaskList => w -> tasks
      }.toMap,
      ttpTableWidgetData = definition.widgets.collect {
        case w: CaseReportWidget.TTPTable => w -> procedures
      }.toMap,
      ttpListWidgetData = definition.widgets.collect {
        case w: CaseReportWidget.TTPList => w -> procedures
      }.toMap,
      alertTableWidgetData = definition.widgets.collect {
        case w: CaseReportWidget.AlertTable => w -> alerts
      }.toMap,
      alertListWidgetData = definition.widgets.collect {
        case w: CaseReportWidget.AlertList => w -> alerts
      }.toMap,
      timelineWidgetData = definition.widgets.collect {
        case w: CaseReportWidget.Timeline => w -> events
      }.toMap,
      commentsWidgetData = definition.widgets.collect {
        case w: CaseReportWidget.Comments => w -> comments
      }.toMap,
      pagesWidgetData = definition.widgets.collect {
        case w: CaseReportWidget.Pages => w -> pages
      }.toMap,
      customFieldTypes = Map.empty[String, CustomField],
      images = Map.empty[CaseReportWidget.Image, ImageData]
    )
  }

  /**
   * Random.nextInt throws on zero, so an empty sequence raises an IllegalArgumentException.
   */
  private def randomElement[T](elems: Seq[T]): T = elems(Random.nextInt(elems.size))
}

object CaseReportDataSrv {

  /**
   * Returns the text between the last comma of a match and the next closing parenthesis, e.g.
   * ![image](data:image/png;base64,AAAA) gives AAAA. It returns None when the input has no comma.
   */
  def markdownImageToBase64String(img: String): Option[String] = {
    val base64Rgx: Regex = "(!?.+,)([^)]+)\\)?".r
    base64Rgx.findAllIn(img).matchData.map(_.group(2)).toList.headOption
  }

  /**
   * Finds every markdown image in the content and keeps the payload of each one that has a comma.
   */
  def markdownImagesToBase64Strings(content: String): List[String] = markdownImageRegex.findAllIn(content).toList.flatMap(markdownImageToBase64String(_))

  /**
   * Matches ![alt](target) with an optional quoted title. The lazy filename group stops at the
   * first quote or closing parenthesis, so ![x](attachment/~12 "t") yields attachment/~12 as
   * filename.
   */
  val markdownImageRegex: Regex = """!\[[^\]]*\]\((?<filename>.*?)(?=\"|\))(?<optionalpart>\".*\")?\)""".r

}
