/*
 * Converts in both directions between the graph models and the v1 DTOs. Outputs go through
 * implicit Renderer.Aux instances, each built with Renderer.toJson from a function that fills the
 * DTO field by field or, for alerts and patterns, with a chimney transformer. The (entity,
 * JsObject) variants reuse the plain renderer and copy in the extra data of page queries. Inputs
 * become models through implicit classes (toCase, toTask, toAlert…) that fill missing optional
 * fields with defaults. The export classes (toInputCase, toInputTask…) turn models back into
 * inputs, rewrapping strings with refined. Renderers of logs, attachments and observables are defs
 * because they need an implicit HttpContextConfig.
 */
package org.cyvetra.thehive.controllers.v1

import io.scalaland.chimney.dsl._
import org.cyvetra.scalligraph.controllers.Renderer
import org.cyvetra.scalligraph.EntityId
import org.cyvetra.scalligraph.models.Entity
import org.cyvetra.scalligraph.traversal.TraversalOps
import org.cyvetra.thehive.dto.v1._
import org.cyvetra.scalligraph.services.config.HttpContextConfig
import org.cyvetra.scalligraph.traversal.Graph
import org.cyvetra.thehive.dto.{Pap, Severity, Tlp2}
import org.cyvetra.thehive.endpoints.v1.AttachmentEndpoints
import org.cyvetra.thehive.models._
import org.cyvetra.thehive.services.{CustomFieldSrv, HasAccess, LightSimilarCase}
import play.api.libs.json.{JsObject, JsValue, Json}

import java.util.Date

/**
 * Between the models and the DTOs of the v1 API: the renderers of the outputs (implicit
 * Renderer.Aux, for `Query.output`, `toOutput` and `toJson`) and the operations that build models
 * from the inputs (`toCase`, `toTask`…) or inputs from models, for the exports.
 */
object Conversion extends TraversalOps {

  /**
   * Gives every value that has a renderer in scope two shortcuts: toJson renders through toOutput
   * and keeps the JSON content, while toOutput returns the DTO from toValue. Several renderers
   * below build on another renderer through toOutput, as alertWithStatsOutput does with
   * alertOutput.
   */
  implicit class RendererOps[V, O](v: V)(implicit renderer: Renderer.Aux[V, O]) {
    def toJson: JsValue = renderer.toOutput(v).content
    def toOutput: O     = renderer.toValue(v)
  }

  /** An enumeration entry is output as its name */
  implicit def transformerEnum[E <: enumeratum.EnumEntry]: io.scalaland.chimney.Transformer[E, String] = _.entryName

  // Cases, tasks, logs, shares, case templates, custom fields, tags and taxonomies

  implicit val customFieldValueOutput: Renderer.Aux[CustomFieldValue, OutputCustomFieldValue] =
    // A value without an order is output with order 0, so it sorts together with the values whose
    // order is 0.
    Renderer.toJson[CustomFieldValue, OutputCustomFieldValue](cf => OutputCustomFieldValue(cf._id, cf.name, cf.`type`.name, cf.jsonValue, cf.order.getOrElse(0)))

  /** The values of the fields, without duplicates, in their order */
  private def customFieldsOutput(values: Seq[CustomFieldValue]): Seq[OutputCustomFieldValue] =
    // distinctBy keeps the first value of each _id, and sortBy is stable, so values of equal order
    // keep their input order. Example: [a (order 2), b (no order), a again] gives [b (0), a (2)].
    values.distinctBy(_._id).map(customFieldValueOutput.toValue).sortBy(_.order)

  /**
   * Builds the case DTO shared by the plain, stats and similar-case renderers. Each label comes
   * from its enumeration when the number has an entry and falls back to the number's digits
   * otherwise. handlingDuration is in milliseconds and exists only once the case has an end date:
   * a start at 10:00:00 and an end at 10:01:30 give Some(90000). timeToDetect is wrapped in Some,
   * while the other durations are passed as they are.
   */
  private def outputCase(richCase: RichCase, extraData: JsObject): OutputCase =
    OutputCase(
      _id = richCase._id.toString,
      _type = "Case",
      _createdBy = richCase._createdBy,
      _updatedBy = richCase._updatedBy,
      _createdAt = richCase._createdAt,
      _updatedAt = richCase._updatedAt,
      number = richCase.number,
      title = richCase.title,
      description = richCase.description,
      severity = richCase.severity,
      severityLabel = Severity.withValueOpt(richCase.severity).fold(richCase.severity.toString)(_.label),
      startDate = richCase.startDate,
      endDate = richCase.endDate,
      tags = richCase.tags.toSet,
      flag = richCase.flag,
      tlp = richCase.tlp,
      tlpLabel = Tlp2.withValueOpt(richCase.tlp).fold(richCase.tlp.toString)(_.label),
      pap = richCase.pap,
      papLabel = Pap.withValueOpt(richCase.pap).fold(richCase.pap.toString)(_.label),
      status = richCase.status,
      stage = richCase.stage.entryName,
      summary = richCase.summary,
      impactStatus = richCase.impactStatus,
      assignee = richCase.assignee,
      customFields = customFieldsOutput(richCase.customFields),
      userPermissions = richCase.userPermissions,
      extraData = extraData,
      newDate = richCase.newDate,
      inProgressDate = richCase.inProgressDate,
      closedDate = richCase.closedDate,
      alertDate = richCase.alertDate,
      alertNewDate = richCase.alertNewDate,
      alertInProgressDate = richCase.alertInProgressDate,
      alertImportedDate = richCase.alertImportedDate,
      timeToDetect = Some(richCase.`case`.timeToDetect),
      timeToTriage = richCase.`case`.timeToTriage,
      timeToQualify = richCase.`case`.timeToQualify,
      timeToAcknowledge = richCase.`case`.timeToAcknowledge,
      timeToResolve = richCase.`case`.timeToResolve,
      handlingDuration = richCase.endDate.map(_.getTime - richCase.startDate.getTime)
    )

  /**
   * The case alone, with an empty extraData object.
   */
  implicit val caseOutput: Renderer.Aux[RichCase, OutputCase] = Renderer.toJson[RichCase, OutputCase](outputCase(_, JsObject.empty))

  /**
   * Cases of page queries, paired with the extra data the query computed for each one; that object
   * goes into extraData unchanged.
   */
  implicit val caseWithStatsOutput: Renderer.Aux[(RichCase, JsObject), OutputCase] =
    Renderer.toJson[(RichCase, JsObject), OutputCase] { case (richCase, stats) => outputCase(richCase, stats) }

  /**
   * Fills the task DTO from the task vertex alone; the status is output as its entry name.
   */
  private def outputTask(task: Task with Entity, extraData: JsObject): OutputTask =
    OutputTask(
      _id = task._id.toString,
      _type = "Task",
      _createdBy = task._createdBy,
      _updatedBy = task._updatedBy,
      _createdAt = task._createdAt,
      _updatedAt = task._updatedAt,
      title = task.title,
      group = task.group,
      description = task.description,
      status = task.status.entryName,
      flag = task.flag,
      startDate = task.startDate,
      endDate = task.endDate,
      assignee = task.assignee,
      order = task.order,
      dueDate = task.dueDate,
      mandatory = task.mandatory,
      extraData = extraData
    )

  /**
   * Only the task inside the RichTask is read; nothing else it carries reaches the output.
   */
  implicit val taskOutput: Renderer.Aux[RichTask, OutputTask] = Renderer.toJson[RichTask, OutputTask](t => outputTask(t.task, JsObject.empty))

  /** The tasks of the case templates */
  implicit val taskEntityOutput: Renderer.Aux[Task with Entity, OutputTask] = Renderer.toJson[Task with Entity, OutputTask](outputTask(_, JsObject.empty))

  /**
   * Tasks of page queries with their extra data.
   */
  implicit val taskWithStatsOutput: Renderer.Aux[(RichTask, JsObject), OutputTask] =
    Renderer.toJson[(RichTask, JsObject), OutputTask] { case (t, stats) => outputTask(t.task, stats) }

  /** The attachments of the logs, downloaded by their id */
  private def logAttachmentOutput(attachment: Attachment with Entity)(implicit httpContextConfig: HttpContextConfig): OutputAttachment =
    // The download path is built from the attachment's entity id, not from attachmentId. Unlike
    // attachmentOutput, no external value is passed.
    OutputAttachment(
      _id = attachment._id.toString,
      _type = "Attachment",
      _createdBy = attachment._createdBy,
      _updatedBy = attachment._updatedBy,
      _createdAt = attachment._createdAt,
      _updatedAt = attachment._updatedAt,
      name = attachment.name,
      hashes = attachment.hashes.map(_.value),
      size = attachment.size,
      contentType = attachment.contentType,
      id = attachment.attachmentId,
      path = AttachmentEndpoints.getInOrganisationPath(attachment._id.toString)
    )

  /**
   * Each attachment of the log is rendered by logAttachmentOutput, in the order of
   * richLog.attachments.
   */
  private def outputLog(richLog: RichLog, extraData: JsObject)(implicit httpContextConfig: HttpContextConfig): OutputLog =
    OutputLog(
      _id = richLog._id.toString,
      _type = "Log",
      _createdBy = richLog._createdBy,
      _updatedBy = richLog._updatedBy,
      _createdAt = richLog._createdAt,
      _updatedAt = richLog._updatedAt,
      message = richLog.message,
      date = richLog.date,
      attachments = richLog.attachments.map(logAttachmentOutput),
      includeInTimeline = richLog.includeInTimeline,
      extraData = extraData
    )

  /**
   * A def rather than a val because it needs an implicit HttpContextConfig; each call yields a new
   * renderer.
   */
  implicit def logOutput(implicit httpContextConfig: HttpContextConfig): Renderer.Aux[RichLog, OutputLog] =
    Renderer.toJson[RichLog, OutputLog](outputLog(_, JsObject.empty))

  /**
   * Logs of page queries with their extra data; it needs the same HttpContextConfig as logOutput.
   */
  implicit def logWithStatsOutput(implicit httpContextConfig: HttpContextConfig): Renderer.Aux[(RichLog, JsObject), OutputLog] =
    Renderer.toJson[(RichLog, JsObject), OutputLog] { case (log, stats) => outputLog(log, stats) }

  /**
   * Tasks are sorted by order and rendered without extra data. Custom fields go through
   * customFieldsOutput, so duplicates of an _id are dropped.
   */
  implicit val caseTemplateOutput: Renderer.Aux[RichCaseTemplate, OutputCaseTemplate] =
    Renderer.toJson[RichCaseTemplate, OutputCaseTemplate](ct =>
      OutputCaseTemplate(
        _id = ct._id.toString,
        _type = "CaseTemplate",
        _createdBy = ct._createdBy,
        _updatedBy = ct._updatedBy,
        _createdAt = ct._createdAt,
        _updatedAt = ct._updatedAt,
        name = ct.name,
        displayName = ct.displayName,
        titlePrefix = ct.titlePrefix,
        description = ct.description,
        tags = ct.tags.toSet,
        summary = ct.summary,
        customFields = customFieldsOutput(ct.customFields),
        tasks = ct.tasks.sortBy(_.order).map(outputTask(_, JsObject.empty))
      )
    )

  /**
   * The type is output by its name; options and mandatory are copied as stored.
   */
  implicit val customFieldOutput: Renderer.Aux[CustomField with Entity, OutputCustomField] =
    Renderer.toJson[CustomField with Entity, OutputCustomField](cf =>
      OutputCustomField(
        _id = cf._id.toString,
        _type = "CustomField",
        _createdBy = cf._createdBy,
        _updatedBy = cf._updatedBy,
        _createdAt = cf._createdAt,
        _updatedAt = cf._updatedAt,
        name = cf.name,
        displayName = cf.displayName,
        group = cf.group,
        description = cf.description,
        `type` = cf.`type`.name,
        options = cf.options,
        mandatory = cf.mandatory
      )
    )

  /** OutputCustomField has no extraData: the page queries add it to its JSON */
  implicit val customFieldWithStatsOutput: Renderer.Aux[(CustomField with Entity, JsObject), JsObject] =
    // Adds the key to the JSON of customFieldOutput; + replaces any extraData key already there.
    Renderer.toJson[(CustomField with Entity, JsObject), JsObject] {
      case (cf, stats) => Json.toJsObject(customFieldOutput.toValue(cf)) + ("extraData" -> stats)
    }

  /**
   * The rules, owner and audit fields come from the share vertex; caseId, organisationName and
   * profileName come from the RichShare around it.
   */
  implicit val shareOutput: Renderer.Aux[RichShare, OutputShare] =
    Renderer.toJson[RichShare, OutputShare](s =>
      OutputShare(
        _id = s.share._id.toString,
        _type = "Share",
        _createdBy = s.share._createdBy,
        _updatedBy = s.share._updatedBy,
        _createdAt = s.share._createdAt,
        _updatedAt = s.share._updatedAt,
        caseId = s.caseId.toString,
        organisationName = s.organisationName,
        profileName = s.profileName,
        taskRule = s.share.taskRule,
        observableRule = s.share.observableRule,
        owner = s.share.owner
      )
    )

  /**
   * Namespace, predicate and value are output as separate fields, not joined into one string.
   */
  implicit val tagOutput: Renderer.Aux[Tag with Entity, OutputTag] =
    Renderer.toJson[Tag with Entity, OutputTag](tag =>
      OutputTag(
        _id = tag._id.toString,
        _type = "Tag",
        _createdBy = tag._createdBy,
        _updatedBy = tag._updatedBy,
        _createdAt = tag._createdAt,
        _updatedAt = tag._updatedAt,
        namespace = tag.namespace,
        predicate = tag.predicate,
        value = tag.value,
        description = tag.description,
        colour = tag.colour
      )
    )

  /**
   * The taxonomy's tags are rendered with tagOutput; the version is read from the taxonomy vertex.
   */
  implicit val taxonomyOutput: Renderer.Aux[RichTaxonomy, OutputTaxonomy] =
    Renderer.toJson[RichTaxonomy, OutputTaxonomy](t =>
      OutputTaxonomy(
        _id = t._id.toString,
        _type = "Taxonomy",
        _createdBy = t._createdBy,
        _updatedBy = t._updatedBy,
        _createdAt = t._createdAt,
        _updatedAt = t._updatedAt,
        namespace = t.namespace,
        description = t.description,
        version = t.taxonomy.version,
        tags = t.tags.map(tagOutput.toValue)
      )
    )

  implicit class InputCustomFieldValueOps(input: InputCustomFieldValue) {

    /** The typed value, if the field exists and the value fits its type */
    def toCustomField(customFieldSrv: CustomFieldSrv, graph: Graph): Option[CustomFieldValue] =
      // Looks up the field's type by name, then checks and sets the value. A failure at either
      // step (an unknown name or a value that doesn't fit) becomes None, which the create
      // operations below drop through flatMap.
      customFieldSrv
        .getType(input.name.value)(graph)
        .flatMap(t => t.setValue(CustomFieldValue(input.name.value, t, input.order), input.value))
        .toOption
  }

  /** The access of the model from the access of the API (with its users) */
  def toModelAccess(access: org.cyvetra.thehive.dto.Access): (Access, Set[String]) =
    // Only user and external access carry users, unwrapped from their refined type; organisation
    // access and all-external access give an empty set.
    access match {
      case _: org.cyvetra.thehive.dto.Access.OrganisationAccess => Access.OrganisationAccess -> Set.empty
      case a: org.cyvetra.thehive.dto.Access.UserAccess         => Access.UserAccess         -> a.users.map(_.value)
      case a: org.cyvetra.thehive.dto.Access.ExternalAccess     => Access.ExternalAccess     -> a.users.map(_.value)
      case _: org.cyvetra.thehive.dto.Access.AllExternalAccess  => Access.AllExternalAccess  -> Set.empty
    }

  implicit class InputCreateCaseOps(input: InputCreateCase) {

    /** The case of the input; the custom fields that don't exist or don't fit their type are left out */
    def toCase(customFieldSrv: CustomFieldSrv)(implicit graph: Graph): Case = {
      // With no access in the input, the defaults of HasAccess apply.
      val (access, accessUsers) = input.access.fold[(Access, Set[String])](HasAccess.defaultAccess -> HasAccess.defaultAccessUsers)(toModelAccess)
      // Missing fields take defaults: Medium severity, Amber TLP and PAP, the new_ status, the
      // current time as start date, and no flag. Custom fields that fail toCustomField are dropped
      // without an error.
      Case(
        title = input.title.value,
        description = input.description.value,
        severity = input.severity.fold(Severity.Medium.value)(_.value),
        startDate = input.startDate.getOrElse(new Date),
        endDate = input.endDate,
        flag = input.flag.getOrElse(false),
        tlp = input.tlp.fold(Tlp2.Amber.value)(_.value),
        pap = input.pap.fold(Pap.Amber.value)(_.value),
        status = input.status.fold(CaseStatus.new_.value)(_.value),
        summary = input.summary.map(_.value),
        tags = input.tags.toSeq.map(_.value),
        assignee = input.assignee.map(_.value),
        customFields = input.customFields.flatMap(_.toCustomField(customFieldSrv, graph)),
        access = Some(access),
        accessUsers = accessUsers
      )
    }
  }

  implicit class InputTaskOps(input: InputCreateTask) {
    /**
     * Status names are matched ignoring case; a missing status or one matching no TaskStatus entry
     * gives Waiting. Group defaults to "default", order to 0, and flag and mandatory to false.
     */
    def toTask: Task =
      Task(
        title = input.title.value,
        group = input.group.fold("default")(_.value),
        description = input.description.map(_.value),
        status = input.status.flatMap(TaskStatus.withNameInsensitiveOption).getOrElse(TaskStatus.Waiting),
        flag = input.flag.getOrElse(false),
        startDate = input.startDate,
        endDate = input.endDate,
        order = input.order.getOrElse(0),
        dueDate = input.dueDate,
        assignee = input.assignee.map(_.value),
        mandatory = input.mandatory.getOrElse(false)
      )
  }

  implicit class InputCreateLogOps(input: InputCreateLog) {
    /**
     * Without a start date, the log is dated with the current time.
     */
    def toLog: Log = Log(input.message.value, input.startDate.getOrElse(new Date), input.includeInTimeline)
  }

  implicit class InputSharingParameterOps(input: InputShare) {

    /** The organisation name and how the case is shared with it (shared unless said otherwise) */
    def toSharingParameter: (String, SharingParameter) =
      // A missing share flag counts as true; profile and the two rules stay None when not given.
      input.organisation.value -> SharingParameter(
        input.share.getOrElse(true),
        input.profile.map(_.value),
        input.taskRule.map(_.value),
        input.observableRule.map(_.value)
      )
  }

  implicit class InputTaxonomyOps(input: InputTaxonomy) {
    /**
     * Namespace and description are passed as they are, without unwrapping through .value as the
     * other inputs do.
     */
    def toTaxonomy: Taxonomy = Taxonomy(input.namespace, input.description, input.version)
  }

  implicit class InputCustomFieldOps(input: InputCustomField) {
    def toCustomField: CustomField =
      // The display name defaults to the name and the group to "default". A type whose entry name
      // withName doesn't resolve falls back to CustomFieldString.
      CustomField(
        name = input.name.value,
        displayName = input.displayName.fold(input.name.value)(_.value),
        description = input.description.value,
        `type` = org.cyvetra.thehive.models.CustomFieldType.withName(input.`type`.entryName).getOrElse(CustomFieldString),
        mandatory = input.mandatory.getOrElse(false),
        options = input.options,
        group = input.group.fold("default")(_.value)
      )
  }

  implicit class InputCreateCaseTemplateOps(input: InputCreateCaseTemplate) {
    def toCaseTemplate(customFieldSrv: CustomFieldSrv)(implicit graph: Graph): CaseTemplate =
      // Unlike toCase, severity, TLP, PAP and summary stay optional, with no defaults filled in.
      // Custom fields that fail toCustomField are dropped.
      CaseTemplate(
        name = input.name.value,
        displayName = input.displayName.fold(input.name.value)(_.value),
        titlePrefix = input.titlePrefix.map(_.value),
        description = input.description.map(_.value),
        tags = input.tags.toSeq.map(_.value),
        flag = input.flag.getOrElse(false),
        severity = input.severity.map(_.value),
        tlp = input.tlp.map(_.value),
        pap = input.pap.map(_.value),
        summary = input.summary.map(_.value),
        customFields = input.customFields.flatMap(_.toCustomField(customFieldSrv, graph))
      )
  }

  /** A string of the model as a refined string of the inputs (the model's values were checked when they came in) */
  private def refined[F](value: String): eu.timepit.refined.api.Refined[String, F] = eu.timepit.refined.api.Refined.unsafeApply[String, F](value)

  /** The inputs that the case archives hold */
  implicit class RichCaseExportOps(richCase: RichCase) {
    /**
     * Turns a case back into its create input for the archives. Severity, TLP and PAP numbers
     * without an enumeration entry become None, and access is not exported. Strings are rewrapped
     * with refined, whose unsafeApply does not check them again.
     */
    def toInputCase: InputCreateCase =
      InputCreateCase(
        title = refined(richCase.title),
        description = refined(richCase.description),
        severity = Severity.withValueOpt(richCase.severity),
        startDate = Some(richCase.startDate),
        endDate = richCase.endDate,
        tags = richCase.tags.toSet.map(refined[org.cyvetra.thehive.dto.FormatString128]),
        flag = Some(richCase.flag),
        tlp = Tlp2.withValueOpt(richCase.tlp),
        pap = Pap.withValueOpt(richCase.pap),
        status = Some(refined(richCase.status)),
        summary = richCase.summary.map(refined),
        assignee = richCase.assignee.map(refined),
        customFields = richCase.customFields.map(cf => InputCustomFieldValue(refined(cf.name), cf.jsonValue, cf.order))
      )
  }

  implicit class TaskExportOps(task: Task) {
    /**
     * Status is exported by entry name, which toTask matches back. Group, order, flag and
     * mandatory are exported as Some, so a reimport doesn't fall back to the defaults of toTask.
     */
    def toInputTask: InputCreateTask =
      InputCreateTask(
        title = refined(task.title),
        group = Some(refined(task.group)),
        description = task.description.map(refined),
        status = Some(task.status.entryName),
        flag = Some(task.flag),
        startDate = task.startDate,
        endDate = task.endDate,
        order = Some(task.order),
        dueDate = task.dueDate,
        assignee = task.assignee.map(refined),
        mandatory = Some(task.mandatory)
      )
  }

  implicit class RichTaskExportOps(richTask: RichTask) {
    /**
     * Exports only the task vertex, through the toInputTask of Task.
     */
    def toInputTask: InputCreateTask = richTask.task.toInputTask
  }

  implicit class LogExportOps(log: Log) {
    /**
     * The log date goes into startDate, which toLog reads back as the date.
     */
    def toInputLog: InputCreateLog = InputCreateLog(refined(log.message), Some(log.date), log.includeInTimeline)
  }

  // Alerts, observables, observable types, attachments, procedures and patterns
  import java.util.Date
  import org.cyvetra.scalligraph.services.config.HttpContextConfig
  import org.cyvetra.thehive.dto.{Description, MultiLineString4096, Pap, Severity, String128, String32, String64, Tlp2}
  import org.cyvetra.thehive.endpoints.v1.AttachmentEndpoints
  import play.api.libs.json.{JsObject, Json}

  /**
   * Works like customFieldValueOutput but without de-duplication: an alert's values are only
   * sorted by order, with missing orders counting as 0.
   */
  private def alertCustomFieldOutput(value: CustomFieldValue): OutputCustomFieldValue =
    OutputCustomFieldValue(value._id, value.name, value.`type`.name, value.jsonValue, value.order.getOrElse(0))

  /**
   * A number without an enumeration entry is labelled with its digits.
   */
  private def severityLabel(severity: Int): String = Severity.withValueOpt(severity).fold(severity.toString)(_.label)
  private def tlpLabel(tlp: Int): String           = Tlp2.withValueOpt(tlp).fold(tlp.toString)(_.label)
  private def papLabel(pap: Int): String           = Pap.withValueOpt(pap).fold(pap.toString)(_.label)

  /** observableCount is 0: the controllers that know it (get, create, the pages) set it */
  implicit val alertOutput: Renderer.Aux[RichAlert, OutputAlert] =
    // chimney fills the fields not named here from RichAlert by name, including parameterless
    // methods because of enableMethodAccessors; a DTO field with no source makes compilation fail.
    // observableCount and extraData are constants here, replaced by alertWithStatsOutput.
    Renderer.toJson[RichAlert, OutputAlert](richAlert =>
      richAlert
        .into[OutputAlert]
        .withFieldConst(_._type, "Alert")
        .withFieldComputed(_._id, _._id.toString)
        .withFieldComputed(_.severityLabel, a => severityLabel(a.severity))
        .withFieldComputed(_.tlpLabel, a => tlpLabel(a.tlp))
        .withFieldComputed(_.papLabel, a => papLabel(a.pap))
        .withFieldComputed(_.tags, _.tags.toSet)
        .withFieldComputed(_.customFields, _.customFields.map(alertCustomFieldOutput).sortBy(_.order))
        .withFieldComputed(_.caseTemplate, _.alert.caseTemplate)
        .withFieldComputed(_.caseId, _.caseId.map(_.toString))
        .withFieldComputed(_.stage, _.stage.toString)
        .withFieldConst(_.observableCount, 0L)
        .withFieldConst(_.extraData, JsObject.empty)
        .enableMethodAccessors
        .transform
    )

  /** A case that shares observables with another one, with those observables */
  implicit def similarCaseOutput(implicit httpContextConfig: HttpContextConfig): Renderer.Aux[RichSimilarCase, OutputCaseWithLinks] =
    // Uses the case output with the similar case's extra data. The observables are rendered with
    // observableOutput, which is why HttpContextConfig is needed, and the count is the size of
    // that list.
    Renderer.toJson[RichSimilarCase, OutputCaseWithLinks](c => OutputCaseWithLinks(outputCase(c.richCase, c.extraData), c.observables.map(_.toOutput), c.observables.size))

  /** A case that shares observables with another one: the number of them (and of IOCs) among its own, and their data by type */
  implicit val lightSimilarCaseOutput: Renderer.Aux[LightSimilarCase, JsObject] =
    // Merges into the case JSON. Each pair in similarStats is (shared, total), so observable = (3,
    // 10) outputs similarObservableCount 3 and observableCount 10. ++ lets these keys replace any
    // key of the same name in the case JSON.
    Renderer.toJson[LightSimilarCase, JsObject] { c =>
      Json.toJsObject(outputCase(c.richCase, c.extraData)) ++ Json.obj(
        "similarObservableCount" -> c.similarStats.observable._1,
        "observableCount"        -> c.similarStats.observable._2,
        "similarIocCount"        -> c.similarStats.ioc._1,
        "iocCount"               -> c.similarStats.ioc._2,
        "observableTypes"        -> c.similarStats.types,
        "observableDataByTypes"  -> c.observableDataByTypes
      )
    }

  /** An alert of a page: its number of observables and the extra data asked for */
  implicit val alertWithStatsOutput: Renderer.Aux[(RichAlert, (Long, JsObject)), OutputAlert] =
    // Renders with alertOutput, then replaces its two constants with the count and extra data of
    // the page query.
    Renderer.toJson[(RichAlert, (Long, JsObject)), OutputAlert] {
      case (richAlert, (observableCount, extraData)) => richAlert.toOutput.copy(observableCount = observableCount, extraData = extraData)
    }

  /**
   * Has the same fields as logAttachmentOutput plus external, taken from isExternal; the path is
   * built from the entity id.
   */
  implicit def attachmentOutput(implicit httpContextConfig: HttpContextConfig): Renderer.Aux[Attachment with Entity, OutputAttachment] =
    Renderer.toJson[Attachment with Entity, OutputAttachment](attachment =>
      OutputAttachment(
        _id = attachment._id.toString,
        _type = "Attachment",
        _createdBy = attachment._createdBy,
        _updatedBy = attachment._updatedBy,
        _createdAt = attachment._createdAt,
        _updatedAt = attachment._updatedAt,
        name = attachment.name,
        hashes = attachment.hashes.map(_.value),
        size = attachment.size,
        contentType = attachment.contentType,
        id = attachment.attachmentId,
        path = AttachmentEndpoints.getInOrganisationPath(attachment._id.toString),
        external = attachment.isExternal
      )
    )

  /**
   * Attachments of page queries, rendered by attachmentOutput and then given their extra data.
   */
  implicit def attachmentWithStatsOutput(implicit httpContextConfig: HttpContextConfig): Renderer.Aux[(Attachment with Entity, JsObject), OutputAttachment] =
    Renderer.toJson[(Attachment with Entity, JsObject), OutputAttachment] {
      case (attachment, extraData) => attachment.toOutput.copy(extraData = extraData)
    }

  /** The data is hidden (`1[.]2[.]3[.]4`) when the observable is in the portal but the reader is not */
  implicit def observableOutput(implicit httpContextConfig: HttpContextConfig): Renderer.Aux[RichObservable, OutputObservable] =
    // startDate repeats _createdAt. The attachment, if any, goes through attachmentOutput, which
    // is why this renderer needs HttpContextConfig.
    Renderer.toJson[RichObservable, OutputObservable](richObservable =>
      OutputObservable(
        _id = richObservable._id.toString,
        _type = "Observable",
        _createdBy = richObservable._createdBy,
        _updatedBy = richObservable._updatedBy,
        _createdAt = richObservable._createdAt,
        _updatedAt = richObservable._updatedAt,
        dataType = richObservable.dataType,
        data = richObservable.data,
        startDate = richObservable._createdAt,
        attachment = richObservable.attachment.map(_.toOutput),
        tlp = richObservable.tlp,
        tlpLabel = tlpLabel(richObservable.tlp),
        pap = richObservable.pap,
        papLabel = papLabel(richObservable.pap),
        tags = richObservable.tags.toSet,
        ioc = richObservable.ioc,
        sighted = richObservable.sighted,
        sightedAt = richObservable.sightedAt,
        reports = JsObject(richObservable.reportTags.groupBy(_.origin).map {
          // Groups the report tags by origin, and each origin becomes a key holding its
          // taxonomies, with the level as a string: tags t1 and t2 of origin A and t3 of origin B
          // give {"A": {"taxonomies": [t1, t2]}, "B": {"taxonomies": [t3]}}.
          case (origin, tags) =>
            origin -> Json.obj("taxonomies" -> tags.map(t => Json.obj("level" -> t.level.toString, "namespace" -> t.namespace, "predicate" -> t.predicate, "value" -> t.value)))
        }),
        message = richObservable.message,
        ignoreSimilarity = richObservable.ignoreSimilarity
      )
    )

  /**
   * Observables of page queries with their extra data.
   */
  implicit def observableWithStatsOutput(implicit httpContextConfig: HttpContextConfig): Renderer.Aux[(RichObservable, JsObject), OutputObservable] =
    Renderer.toJson[(RichObservable, JsObject), OutputObservable] {
      case (richObservable, extraData) => richObservable.toOutput.copy(extraData = extraData)
    }

  /**
   * isCaseSensitive is output as false for every observable type.
   */
  implicit val observableTypeOutput: Renderer.Aux[ObservableType with Entity, OutputObservableType] =
    Renderer.toJson[ObservableType with Entity, OutputObservableType](observableType =>
      OutputObservableType(
        _id = observableType._id.toString,
        _type = "ObservableType",
        _createdBy = observableType._createdBy,
        _updatedBy = observableType._updatedBy,
        _createdAt = observableType._createdAt,
        _updatedAt = observableType._updatedAt,
        name = observableType.name,
        isAttachment = observableType.isAttachment,
        isCaseSensitive = false
      )
    )

  /**
   * patternId is wrapped in Some; tactic is the stored value, and its label comes from
   * RichProcedure.tacticName.
   */
  implicit val procedureOutput: Renderer.Aux[RichProcedure, OutputProcedure] =
    Renderer.toJson[RichProcedure, OutputProcedure](richProcedure =>
      OutputProcedure(
        _id = richProcedure._id.toString,
        _type = "Procedure",
        _createdBy = richProcedure._createdBy,
        _updatedBy = richProcedure._updatedBy,
        _createdAt = richProcedure._createdAt,
        _updatedAt = richProcedure._updatedAt,
        description = richProcedure.description,
        occurDate = richProcedure.occurDate,
        patternId = Some(richProcedure.patternId),
        patternName = richProcedure.patternName,
        tactic = richProcedure.procedure.tactic,
        tacticLabel = richProcedure.tacticName
      )
    )

  /**
   * Fields not named here come from RichPattern by name or by method. remoteSupport is wrapped in
   * Some, and extraData starts empty.
   */
  implicit val patternOutput: Renderer.Aux[RichPattern, OutputPattern] =
    Renderer.toJson[RichPattern, OutputPattern](richPattern =>
      richPattern
        .into[OutputPattern]
        .withFieldConst(_._type, "Pattern")
        .withFieldComputed(_._id, _._id.toString)
        .withFieldComputed(_.remoteSupport, p => Some(p.remoteSupport))
        .withFieldConst(_.extraData, JsObject.empty)
        .enableMethodAccessors
        .transform
    )

  implicit val patternEntityOutput: Renderer.Aux[Pattern with Entity, OutputPattern] =
    // Wraps the bare pattern in a RichPattern with None as its second argument and reuses
    // patternOutput.
    Renderer.toJson[Pattern with Entity, OutputPattern](pattern => RichPattern(pattern, None).toOutput)

  implicit class InputCreateAlertOps(inputAlert: InputCreateAlert) {

    /** The alert of the input, with its custom fields already checked; status, stage and dates are set by AlertSrv.create */
    def toAlert(customFields: Seq[CustomFieldValue]): Alert = {
      // One date serves as both date and lastSyncDate; without a date in the input, it is the
      // current time.
      val date = inputAlert.date.getOrElse(new Date)
      // follow is set to true for each alert built here. Severity defaults to Medium, TLP and PAP
      // to Amber, and status to new_.
      Alert(
        `type` = inputAlert.`type`.value,
        source = inputAlert.source.value,
        sourceRef = inputAlert.sourceRef.value,
        externalLink = inputAlert.externalLink.map(_.value),
        title = inputAlert.title.value,
        description = inputAlert.description.value,
        severity = inputAlert.severity.getOrElse(Severity.Medium).value,
        date = date,
        lastSyncDate = date,
        tlp = inputAlert.tlp.getOrElse(Tlp2.Amber).value,
        pap = inputAlert.pap.getOrElse(Pap.Amber).value,
        follow = true,
        tags = inputAlert.tags.map(_.value).toSeq,
        status = inputAlert.status.fold(AlertStatus.new_.value)(_.value),
        summary = inputAlert.summary.map(_.value),
        customFields = customFields,
        assignee = inputAlert.assignee.map(_.value),
        caseTemplate = inputAlert.caseTemplate.map(_.value)
      )
    }
  }

  implicit class InputCreateObservableOps(inputObservable: InputCreateObservable) {

    /** The observable of the input, without its data (set when it is created) */
    def toObservable(observableType: ObservableType): Observable =
      // dataType is the name of the observableType argument, not read from the input; ioc, sighted
      // and isZip default to false.
      Observable(
        message = inputObservable.message.map(_.value),
        tlp = inputObservable.tlp.getOrElse(Tlp2.Amber).value,
        pap = inputObservable.pap.getOrElse(Pap.Amber).value,
        ioc = inputObservable.ioc.getOrElse(false),
        sighted = inputObservable.sighted.getOrElse(false),
        ignoreSimilarity = inputObservable.ignoreSimilarity,
        isZip = inputObservable.isZip.getOrElse(false),
        dataType = observableType.name,
        tags = inputObservable.tags.map(_.value).toSeq,
        sightedAt = inputObservable.sightedAt
      )
  }

  implicit class RichObservableExportOps(richObservable: RichObservable) {

    /** The input that creates the observable again; withAttachment names its file (stored beside it in the exports) */
    def toInputObservable(withAttachment: Boolean): InputCreateObservableExport =
      // Rebuilds the create input for the exports. With withAttachment, the observable's
      // attachment (zero or one) becomes a part named "attachment", whose file path is the
      // attachment's name alone and whose filename and content type come from the attachment.
      // Without it, the attachment input is empty. TLP and PAP without an enumeration entry become
      // None.
      InputCreateObservableExport(
        InputCreateObservable(
          dataType = String64("dataType", richObservable.dataType),
          data = InputObservableData(richObservable.data.map(MultiLineString4096("data", _)).toSeq),
          message = richObservable.message.map(Description("message", _)),
          startDate = Some(richObservable._createdAt),
          attachment =
            if (withAttachment)
              InputObservableAttachment(files = richObservable.attachment.map(a => sttp.model.Part("attachment", new java.io.File(a.name)).fileName(a.name).contentType(a.contentType)).toSeq)
            else InputObservableAttachment.empty,
          tlp = Tlp2.withValueOpt(richObservable.tlp),
          pap = Pap.withValueOpt(richObservable.pap),
          tags = richObservable.tags.map(String128("tags", _)).toSet,
          ioc = Some(richObservable.ioc),
          sighted = Some(richObservable.sighted),
          sightedAt = richObservable.sightedAt,
          ignoreSimilarity = richObservable.ignoreSimilarity,
          isZip = Some(richObservable.isZip)
        )
      )
  }

  /** An observable input of an export; toOutput gives it for its JSON */
  case class InputCreateObservableExport(toOutput: InputCreateObservable)

  implicit class InputProcedureOps(inputProcedure: InputProcedure) {
    /**
     * The tactic is given by the caller, not read from the input.
     */
    def toProcedure(tactic: Option[String]): Procedure =
      Procedure(inputProcedure.description.map(_.value), inputProcedure.occurDate, tactic, inputProcedure.patternId)
  }

  implicit class RichProcedureExportOps(richProcedure: RichProcedure) {
    /**
     * The reverse of toProcedure: description and tactic are rewrapped as their input string
     * types.
     */
    def toInputProcedure: InputProcedure =
      InputProcedure(
        richProcedure.description.map(Description("description", _)),
        richProcedure.occurDate,
        richProcedure.patternId,
        richProcedure.procedure.tactic.map(String32("tactic", _))
      )
  }

  implicit class InputPatternOps(inputPattern: InputPattern) {

    /** The pattern of a MITRE ATT&CK technique: its tactics are the phases of the mitre-attack kill chain */
    def toPattern: Pattern =
      // Phases of other kill chains are dropped, and the set removes duplicates: phases
      // (mitre-attack, execution) and (other, x) give {"execution"}.
      Pattern(
        patternId = inputPattern.external_id,
        name = inputPattern.name,
        description = inputPattern.description,
        tactics = inputPattern.kill_chain_phases.filter(_.kill_chain_name == "mitre-attack").map(_.phase_name).toSet,
        url = inputPattern.url,
        patternType = inputPattern.`type`,
        capecId = inputPattern.capec_id,
        capecUrl = inputPattern.capec_url,
        revoked = inputPattern.revoked,
        dataSources = inputPattern.x_mitre_data_sources,
        defenseBypassed = inputPattern.x_mitre_defense_bypassed,
        detection = inputPattern.x_mitre_detection,
        permissionsRequired = inputPattern.x_mitre_permissions_required,
        platforms = inputPattern.x_mitre_platforms,
        remoteSupport = inputPattern.x_mitre_remote_support,
        systemRequirements = inputPattern.x_mitre_system_requirements,
        version = inputPattern.x_mitre_version
      )
  }

  implicit class PatternExportOps(pattern: Pattern) {
    /**
     * Every tactic is exported under the "mitre-attack" kill chain, in the order of the set.
     * x_mitre_is_subtechnique is derived from a dot in the id: "T1059.001" gives true and "T1059"
     * gives false.
     */
    def toInputPattern: InputPattern =
      InputPattern(
        external_id = pattern.patternId,
        name = pattern.name,
        description = pattern.description,
        kill_chain_phases = pattern.tactics.toSeq.map(InputKillChainPhase("mitre-attack", _)),
        url = pattern.url,
        `type` = pattern.patternType,
        capec_id = pattern.capecId,
        capec_url = pattern.capecUrl,
        revoked = pattern.revoked,
        x_mitre_data_sources = pattern.dataSources,
        x_mitre_defense_bypassed = pattern.defenseBypassed,
        x_mitre_detection = pattern.detection,
        x_mitre_is_subtechnique = pattern.patternId.contains('.'),
        x_mitre_permissions_required = pattern.permissionsRequired,
        x_mitre_platforms = pattern.platforms,
        x_mitre_remote_support = pattern.remoteSupport,
        x_mitre_system_requirements = pattern.systemRequirements,
        x_mitre_version = pattern.version
      )
  }

  // Users, organisations, profiles, dashboards, audits and the describe API

  /** The avatar of a user, as the path of its endpoint */
  private def userAvatarPath(userId: EntityId, avatar: Option[String]): Option[String] = avatar.map(a => s"api/v1/user/$userId/avatar/$a")

  /** A user alone: no profile, permissions nor organisation */
  implicit val userOutput: Renderer.Aux[User with Entity, OutputUser] =
    // hasKey, hasPassword and hasMFA only tell whether the key, password and TOTP secret exist;
    // their values are not output. Profile, permissions and organisation are left empty for the
    // renderers below to fill.
    Renderer.toJson[User with Entity, OutputUser](user =>
      OutputUser(
        _id = user._id.toString,
        _createdBy = user._createdBy,
        _updatedBy = user._updatedBy,
        _createdAt = user._createdAt,
        _updatedAt = user._updatedAt,
        login = user.login,
        name = user.name,
        email = user.email,
        hasKey = user.apikey.isDefined,
        hasPassword = user.password.isDefined,
        hasMFA = user.totpSecret.isDefined,
        locked = user.locked,
        profile = "",
        permissions = Set.empty,
        organisation = "",
        avatar = userAvatarPath(user._id, user.avatar),
        `type` = user.`type`.toString
      )
    )

  /** A user with its profile and permissions in one organisation */
  implicit val richUserOutput: Renderer.Aux[RichUser, OutputUser] =
    // Starts from userOutput on the user vertex and fills the organisation-dependent fields; the
    // avatar path is rebuilt from the RichUser's own id and avatar.
    Renderer.toJson[RichUser, OutputUser](richUser =>
      richUser
        .user
        .toOutput
        .copy(
          profile = richUser.profile,
          permissions = richUser.permissions,
          organisation = richUser.organisation,
          avatar = userAvatarPath(richUser._id, richUser.avatar)
        )
    )

  /** A user with its profile in one organisation and all its organisations */
  implicit val userWithOrganisationsOutput: Renderer.Aux[UserWithOrganisations, OutputUser] =
    // Each (organisation, profile) pair is marked default when it equals defaultOrganisation: with
    // Some("org1") as default, the pair of "org1" is true and every other pair is false.
    Renderer.toJson[UserWithOrganisations, OutputUser](u =>
      u.richUser
        .toOutput
        .copy(
          organisations = u.organisations.map { case (organisation, profile) => OutputUserOrganisation(organisation, profile, u.defaultOrganisation.contains(organisation)) },
          defaultOrganisation = u.defaultOrganisation
        )
    )

  /**
   * Users of page queries with their extra data.
   */
  implicit val userWithExtraDataOutput: Renderer.Aux[(UserWithOrganisations, JsObject), OutputUser] =
    Renderer.toJson[(UserWithOrganisations, JsObject), OutputUser] { case (u, extraData) => u.toOutput.copy(extraData = extraData) }

  implicit val organisationOutput: Renderer.Aux[Organisation with Entity, OutputOrganisation] =
    Renderer.toJson[Organisation with Entity, OutputOrganisation](organisation =>
      OutputOrganisation(
        _id = organisation._id.toString,
        _type = "Organisation",
        _createdBy = organisation._createdBy,
        _updatedBy = organisation._updatedBy,
        _createdAt = organisation._createdAt,
        _updatedAt = organisation._updatedAt,
        name = organisation.name,
        description = organisation.description,
        taskRule = organisation.taskRule,
        observableRule = organisation.observableRule,
        locked = organisation.locked
      )
    )

  /** An organisation with the organisations it is linked to (the link types are those of its own links) */
  implicit val richOrganisationOutput: Renderer.Aux[RichOrganisation, OutputOrganisation] =
    // Each linked organisation is output by name, with "default" as both link types.
    Renderer.toJson[RichOrganisation, OutputOrganisation](richOrganisation =>
      richOrganisation
        .organisation
        .toOutput
        .copy(links = richOrganisation.links.map(link => OutputOrganisationLink(link.name, "default", "default")))
    )

  /**
   * Organisations of page queries with their extra data.
   */
  implicit val organisationWithExtraDataOutput: Renderer.Aux[(RichOrganisation, JsObject), OutputOrganisation] =
    Renderer.toJson[(RichOrganisation, JsObject), OutputOrganisation] { case (o, extraData) => o.toOutput.copy(extraData = extraData) }

  implicit val profileOutput: Renderer.Aux[Profile with Entity, OutputProfile] =
    // Permissions are sorted, so the output order doesn't depend on the stored set; isAdmin is
    // true only for the Admin profile type.
    Renderer.toJson[Profile with Entity, OutputProfile](profile =>
      OutputProfile(
        _id = profile._id.toString,
        _type = "Profile",
        _createdBy = profile._createdBy,
        _updatedBy = profile._updatedBy,
        _createdAt = profile._createdAt,
        _updatedAt = profile._updatedAt,
        name = profile.name,
        permissions = profile.permissions.toSeq.sorted,
        editable = profile.isEditable,
        isAdmin = profile.`type` == ProfileType.Admin,
        `type` = profile.`type`.toString
      )
    )

  implicit val dashboardOutput: Renderer.Aux[RichDashboard, OutputDashboard] =
    // status is "Shared" as soon as one organisation share exists and "Private" otherwise; group
    // is wrapped in Some.
    Renderer.toJson[RichDashboard, OutputDashboard](dashboard =>
      OutputDashboard(
        _id = dashboard._id.toString,
        _type = "Dashboard",
        _createdBy = dashboard._createdBy,
        _updatedBy = dashboard._updatedBy,
        _createdAt = dashboard._createdAt,
        _updatedAt = dashboard._updatedAt,
        title = dashboard.title,
        group = Some(dashboard.group),
        description = dashboard.description,
        status = if (dashboard.organisationShares.nonEmpty) "Shared" else "Private",
        definition = dashboard.definition,
        writable = dashboard.writable,
        version = dashboard.version
      )
    )

  /** An audit without the objects it is about (see EntityRenderer for those) */
  implicit val auditOutput: Renderer.Aux[Audit with Entity, OutputAudit] =
    // details holds JSON text that is kept only if it parses to an object, so details of [1,2], or
    // no details at all, give {}. rootId is the context id, else the object id, else the empty
    // string.
    Renderer.toJson[Audit with Entity, OutputAudit](audit =>
      OutputAudit(
        _id = audit._id.toString,
        _createdBy = audit._createdBy,
        _createdAt = audit._createdAt,
        _type = "Audit",
        operation = audit.action,
        details = audit.details.flatMap(d => Json.parse(d).asOpt[JsObject]).getOrElse(JsObject.empty),
        rootId = audit.contextId.orElse(audit.objectId).fold("")(_.toString),
        objectId = audit.objectId.map(_.toString),
        objectType = audit.objectType,
        requestId = audit.requestId,
        mainAction = audit.mainAction
      )
    )

  implicit class InputCreateProfileOps(input: InputCreateProfile) {
    def toProfile: Profile = {
      // Permissions are unwrapped to plain strings. Without a type in the input, Profile.inferType
      // derives it from them; otherwise the DTO type is matched by name.
      val permissions = input.permissions.map(_.value: String)
      Profile(input.name.value, permissions, input.`type`.fold(Profile.inferType(permissions))(t => ProfileType.withName(t.toString)))
    }
  }

  implicit class InputCreateDashboardOps(input: InputCreateDashboard) {
    def toDashboard: Dashboard =
      // Group defaults to "default" and version to 1.
      Dashboard(input.title.value, input.group.fold("default")(_.value), input.description.value, input.definition, input.version.getOrElse(1))
  }

  // Comments, pages, timelines, statuses, list views, branding, SLA rules and reports

  implicit val alertStatusOutput: Renderer.Aux[AlertStatus with Entity, OutputAlertStatus] =
    // Order and colour are wrapped in Some; stage is output as its entry name.
    Renderer.toJson[AlertStatus with Entity, OutputAlertStatus](status =>
      OutputAlertStatus(
        _id = status._id.toString,
        _type = "AlertStatus",
        _updatedAt = status._updatedAt,
        _updatedBy = status._updatedBy,
        _createdAt = status._createdAt,
        _createdBy = status._createdBy,
        value = status.value,
        stage = status.stage.entryName,
        order = Some(status.order),
        description = status.description,
        colour = Some(status.colour),
        hidden = status.hidden
      )
    )

  /** A status with the extra data of the page query */
  implicit val alertStatusWithExtraDataOutput: Renderer.Aux[(AlertStatus with Entity, JsObject), OutputAlertStatus] =
    // Statuses of page queries with their extra data.
    Renderer.toJson[(AlertStatus with Entity, JsObject), OutputAlertStatus] {
      case (status, extraData) => status.toOutput.copy(extraData = extraData)
    }

  implicit class InputCreateAlertStatusOps(input: InputCreateAlertStatus) {
    def toAlertStatus: AlertStatus =
      // The stage is matched by entry name between the DTO and model enumerations. Colour defaults
      // to "#000000", order to 0 and hidden to false.
      AlertStatus(
        input.value.value,
        AlertStage.withName(input.stage.entryName),
        input.description.map(_.value),
        input.colour.fold("#000000")(_.value),
        input.order.getOrElse(0),
        input.hidden.getOrElse(false)
      )
  }

  implicit val caseStatusOutput: Renderer.Aux[CaseStatus with Entity, OutputCaseStatus] =
    // Same layout as alertStatusOutput, plus requiresImpact.
    Renderer.toJson[CaseStatus with Entity, OutputCaseStatus](status =>
      OutputCaseStatus(
        _id = status._id.toString,
        _type = "CaseStatus",
        _updatedAt = status._updatedAt,
        _updatedBy = status._updatedBy,
        _createdAt = status._createdAt,
        _createdBy = status._createdBy,
        value = status.value,
        stage = status.stage.entryName,
        order = Some(status.order),
        description = status.description,
        colour = Some(status.colour),
        hidden = status.hidden,
        requiresImpact = status.requiresImpact
      )
    )

  /**
   * Case statuses of page queries with their extra data.
   */
  implicit val caseStatusWithExtraDataOutput: Renderer.Aux[(CaseStatus with Entity, JsObject), OutputCaseStatus] =
    Renderer.toJson[(CaseStatus with Entity, JsObject), OutputCaseStatus] {
      case (status, extraData) => status.toOutput.copy(extraData = extraData)
    }

  implicit class InputCreateCaseStatusOps(input: InputCreateCaseStatus) {
    def toCaseStatus: CaseStatus =
      // Same defaults as toAlertStatus; requiresImpact defaults to false.
      CaseStatus(
        input.value.value,
        CaseStage.withName(input.stage.entryName),
        input.description.map(_.value),
        input.colour.fold("#000000")(_.value),
        input.order.getOrElse(0),
        input.hidden.getOrElse(false),
        input.requiresImpact.getOrElse(false)
      )
  }

  implicit val catalogOfPatternOutput: Renderer.Aux[CatalogOfPattern with Entity, OutputCatalogOfPattern] =
    // Uses createdBy, createdAt and updatedAt without leading underscores and outputs no updater;
    // extraData starts empty.
    Renderer.toJson[CatalogOfPattern with Entity, OutputCatalogOfPattern](catalog =>
      OutputCatalogOfPattern(
        _id = catalog._id.toString,
        _type = "CatalogOfPattern",
        createdBy = catalog._createdBy,
        createdAt = catalog._createdAt,
        updatedAt = catalog._updatedAt,
        name = catalog.name,
        description = catalog.description,
        variant = catalog.variant,
        extraData = JsObject.empty
      )
    )

  /**
   * Catalogs of page queries with their extra data.
   */
  implicit val catalogOfPatternWithExtraDataOutput: Renderer.Aux[(CatalogOfPattern with Entity, JsObject), OutputCatalogOfPattern] =
    Renderer.toJson[(CatalogOfPattern with Entity, JsObject), OutputCatalogOfPattern] {
      case (catalog, extraData) => catalog.toOutput.copy(extraData = extraData)
    }

  implicit class InputCatalogOfPatternOps(input: InputCatalogOfPattern) {
    /**
     * Description and variant stay None when absent.
     */
    def toCatalog: CatalogOfPattern = CatalogOfPattern(input.name.value, input.description.map(_.value), input.variant.map(_.value))
  }

  implicit val commentOutput: Renderer.Aux[Comment with Entity, OutputComment] =
    // isEdited is true as soon as _updatedAt is set; external comes from isExternal, and extraData
    // starts empty.
    Renderer.toJson[Comment with Entity, OutputComment](comment =>
      OutputComment(
        _id = comment._id.toString,
        _type = "Comment",
        createdBy = comment._createdBy,
        createdAt = comment._createdAt,
        updatedAt = comment._updatedAt,
        updatedBy = comment._updatedBy,
        message = comment.message,
        isEdited = comment._updatedAt.isDefined,
        extraData = JsObject.empty,
        external = comment.isExternal
      )
    )

  /**
   * Comments of page queries with their extra data.
   */
  implicit val commentWithExtraDataOutput: Renderer.Aux[(Comment with Entity, JsObject), OutputComment] =
    Renderer.toJson[(Comment with Entity, JsObject), OutputComment] {
      case (comment, extraData) => comment.toOutput.copy(extraData = extraData)
    }

  implicit class InputCommentOps(input: InputComment) {

    /** A comment of the case, seen by the audience of the case (only its external part if the comment is external) */
    def toComment(caze: Case with Entity): Comment = {
      // The external flag, false when absent, chooses which access of the case the comment gets
      // through accessForEntity; the comment also takes the case's organisation ids.
      val (access, accessUsers) = caze.accessForEntity(input.external.getOrElse(false))
      Comment(
        message = input.message.value,
        entityId = caze._id,
        access = Some(access),
        accessUsers = accessUsers,
        organisationIds = caze.organisationIds,
        relatedEntityType = CommentEntityType.Case
      )
    }

    /** A comment of the alert, internal to the organisation of the alert */
    def toCommentFromAlert(alert: Alert with Entity): Comment =
      // Only the alert's organisation is set; no access or access users are passed.
      Comment(
        message = input.message.value,
        entityId = alert._id,
        organisationIds = Set(alert.organisationId),
        relatedEntityType = CommentEntityType.Alert
      )
  }

  implicit val customEventOutput: Renderer.Aux[CustomEvent with Entity, OutputCustomEvent] =
    Renderer.toJson[CustomEvent with Entity, OutputCustomEvent](event =>
      OutputCustomEvent(
        _id = event._id.toString,
        _type = "CustomEvent",
        _createdBy = event._createdBy,
        _updatedBy = event._updatedBy,
        _createdAt = event._createdAt,
        _updatedAt = event._updatedAt,
        date = event.date,
        endDate = event.endDate,
        title = event.title,
        description = event.description
      )
    )

  implicit class InputCustomEventOps(input: InputCustomEvent) {
    /**
     * The title is unwrapped; the description stays None when absent.
     */
    def toCustomEvent: CustomEvent = CustomEvent(input.date, input.endDate, input.title.value, input.description.map(_.value))
  }

  implicit val pageOutput: Renderer.Aux[Page with Entity, OutputPage] =
    // The full page with its content; extraData starts empty.
    Renderer.toJson[Page with Entity, OutputPage](page =>
      OutputPage(
        _id = page._id.toString,
        _type = "Page",
        _createdBy = page._createdBy,
        _updatedBy = page._updatedBy,
        _createdAt = page._createdAt,
        _updatedAt = page._updatedAt,
        title = page.title,
        content = page.content,
        order = page.order,
        category = page.category,
        extraData = JsObject.empty
      )
    )

  /**
   * Not implicit, so callers name it where they need it; it serves pages of page queries with
   * their extra data.
   */
  val pageWithStatsOutput: Renderer.Aux[(Page with Entity, JsObject), OutputPage] =
    Renderer.toJson[(Page with Entity, JsObject), OutputPage] {
      case (page, extraData) => page.toOutput.copy(extraData = extraData)
    }

  /** A page without its content, for the lists of pages */
  val pageHeaderOutput: Renderer.Aux[Page with Entity, OutputPageHeader] =
    // Has the same fields as pageOutput without content. Being non-implicit, it isn't found by an
    // implicit search for a renderer of pages, which pageOutput answers.
    Renderer.toJson[Page with Entity, OutputPageHeader](page =>
      OutputPageHeader(
        _id = page._id.toString,
        _type = "Page",
        _createdBy = page._createdBy,
        _updatedBy = page._updatedBy,
        _createdAt = page._createdAt,
        _updatedAt = page._updatedAt,
        title = page.title,
        order = page.order,
        category = page.category,
        extraData = JsObject.empty
      )
    )

  implicit class InputCreatePageOps(input: InputCreatePage) {
    /**
     * order defaults to 0; the entity type comes from the caller.
     */
    def toPage(relatedEntityType: PageEntityType): Page =
      Page(
        title = input.title.value,
        content = input.content.value,
        order = input.order.getOrElse(0),
        category = input.category.value,
        relatedEntityType = relatedEntityType
      )

    def toPageTemplate: PageTemplate =
      // A template takes the same input as a page, minus the entity type.
      PageTemplate(title = input.title.value, content = input.content.value, category = input.category.value, order = input.order.getOrElse(0))
  }

  implicit val pageTemplateOutput: Renderer.Aux[PageTemplate with Entity, OutputPage] =
    // Reuses the page DTO with "PageTemplate" as _type.
    Renderer.toJson[PageTemplate with Entity, OutputPage](template =>
      OutputPage(
        _id = template._id.toString,
        _type = "PageTemplate",
        _createdBy = template._createdBy,
        _updatedBy = template._updatedBy,
        _createdAt = template._createdAt,
        _updatedAt = template._updatedAt,
        title = template.title,
        content = template.content,
        order = template.order,
        category = template.category,
        extraData = JsObject.empty
      )
    )

  /**
   * Templates of page queries with their extra data; not implicit, so callers name it.
   */
  val pageTemplateWithStatsOutput: Renderer.Aux[(PageTemplate with Entity, JsObject), OutputPage] =
    Renderer.toJson[(PageTemplate with Entity, JsObject), OutputPage] {
      case (template, extraData) => template.toOutput.copy(extraData = extraData)
    }

  /** A page template without its content, for the lists of templates */
  val pageTemplateHeaderWithStatsOutput: Renderer.Aux[(PageTemplate with Entity, JsObject), OutputPageHeader] =
    Renderer.toJson[(PageTemplate with Entity, JsObject), OutputPageHeader] {
      case (template, extraData) =>
        // Builds the header directly with the extra data, rather than copying a full output.
        OutputPageHeader(
          _id = template._id.toString,
          _type = "PageTemplate",
          _createdBy = template._createdBy,
          _updatedBy = template._updatedBy,
          _createdAt = template._createdAt,
          _updatedAt = template._updatedAt,
          title = template.title,
          order = template.order,
          category = template.category,
          extraData = extraData
        )
    }

  implicit val listViewOutput: Renderer.Aux[ListView with Entity, OutputListView] =
    // Reads the parts back from the stored definition. A missing filter gives {}, and missing
    // sortList or showColumns give empty lists, but listOptions is read with as, so a definition
    // without valid listOptions throws while rendering. isShared is true when any organisation id
    // is set.
    Renderer.toJson[ListView with Entity, OutputListView](view =>
      OutputListView(
        _id = view._id.toString,
        _type = "ListView",
        _createdAt = view._createdAt,
        _createdBy = view._createdBy,
        _updatedAt = view._updatedAt,
        _updatedBy = view._updatedBy,
        name = view.name,
        entity = view.entity.entryName,
        filter = (view.definition \ "filter").asOpt[JsObject].getOrElse(JsObject.empty),
        listOptions = (view.definition \ "listOptions").as[ListOptions],
        sortList = (view.definition \ "sortList").asOpt[Seq[String]].getOrElse(Nil),
        showColumns = (view.definition \ "showColumns").asOpt[Seq[String]].getOrElse(Nil),
        isShared = view.organisationIds.nonEmpty
      )
    )

  /** The parts of the definition of a list view, for the patches of the definition */
  implicit val listViewFilterRenderer: Renderer.Aux[JsObject, JsObject]         = Renderer.json[JsObject]
  /**
   * These three pass their values through as their own JSON.
   */
  implicit val listViewOptionsRenderer: Renderer.Aux[ListOptions, ListOptions]  = Renderer.json[ListOptions]
  implicit val listViewColumnsRenderer: Renderer.Aux[Seq[String], Seq[String]]  = Renderer.json[Seq[String]]

  implicit class InputCreateListViewOps(input: InputCreateListView) {

    /** The view of the user, shared with the organisation `sharedOrg` if any */
    def toListView(sharedOrg: Option[EntityId], userId: String, orgId: EntityId): ListView =
      // Stores filter, listOptions, sortList and showColumns under the keys listViewOutput reads
      // back. The version starts at 1, and the owner is the given user and organisation.
      ListView(
        name = input.name.value,
        entity = ListViewEntity.withName(input.entity.entryName),
        definition = Json.obj(
          "filter"      -> input.filter,
          "listOptions" -> input.listOptions,
          "sortList"    -> input.sortList.value,
          "showColumns" -> input.showColumns.value
        ),
        version = 1,
        organisationIds = sharedOrg.toSet,
        ownerId = userId,
        ownerOrganizationId = orgId
      )
  }

  /** The logos are the paths of their assets, set only when the logo is */
  implicit val brandingOutput: Renderer.Aux[RichBranding, OutputBranding] =
    Renderer.toJson[RichBranding, OutputBranding] { branding =>
      // The path names the kind and exists only when the logo attachment does; the attachment's
      // content isn't read. A present menuLogo gives api/v1/branding/assets/ followed by the
      // string form of that kind.
      def assetPath(kind: BrandingAttachmentKind, logo: Option[Attachment with Entity]): Option[String] =
        logo.map(_ => s"api/v1/branding/assets/$kind")
      OutputBranding(
        title = branding.title,
        loginLogo = assetPath(BrandingAttachmentKind.loginLogo, branding.loginLogo),
        menuLogo = assetPath(BrandingAttachmentKind.menuLogo, branding.menuLogo),
        favicon = assetPath(BrandingAttachmentKind.favicon, branding.favicon)
      )
    }

  implicit class InputBrandingOps(input: InputBranding) {
    /**
     * Only the title is taken from the input; the logos are not set here.
     */
    def toBranding: Branding = Branding(input.title.map(_.value))
  }

  // SLA rules (the SLA enumerations of the models and of the DTOs share their entry names)
  implicit val transformSlaStatusToDto: io.scalaland.chimney.Transformer[org.cyvetra.thehive.models.SlaStatus, org.cyvetra.thehive.dto.v1.SlaStatus] =
    // Converts by entry name; enumeratum's withName throws when the DTO enumeration has no entry
    // of that name.
    status => org.cyvetra.thehive.dto.v1.SlaStatus.withName(status.entryName)

  implicit val slaRuleOutput: Renderer.Aux[SlaRule with Entity, OutputSlaRule] =
    // Entity type and duration units go from model to DTO by entry name; each target keeps its
    // value, conditions and warning ratio.
    Renderer.toJson[SlaRule with Entity, OutputSlaRule](rule =>
      OutputSlaRule(
        _id = rule._id.toString,
        _type = "SlaRule",
        _createdAt = rule._createdAt,
        _updatedAt = rule._updatedAt,
        name = rule.name,
        enabled = rule.enabled,
        entityType = org.cyvetra.thehive.dto.v1.SlaEntityType.withName(rule.entityType.entryName),
        metricType = rule.metricType,
        targets = rule
          .targets
          .map(t =>
            OutputSlaTarget(org.cyvetra.thehive.dto.v1.SlaDurationUnit.withName(t.durationUnit.entryName), t.durationValue, t.conditions, t.warningThresholdRatio)
          )
      )
    )

  /**
   * The description is output as its own JSON.
   */
  implicit val slaEntityDescriptionOutput: Renderer.Aux[SlaEntityDescription, SlaEntityDescription] = Renderer.json[SlaEntityDescription]

  implicit class InputCreateSlaRuleOps(input: InputCreateSlaRule) {
    def toSlaRule: SlaRule =
      // The entity type is matched by entry name, and each target goes through toSlaTarget.
      SlaRule(input.name.value, input.enabled, org.cyvetra.thehive.models.SlaEntityType.withName(input.entityType.entryName), input.metricType.value, input.targets.map(_.toSlaTarget))
  }

  implicit class InputSlaTargetOps(input: InputSlaTarget) {
    def toSlaTarget: SlaTarget =
      // The duration unit is matched by entry name; the rest is copied.
      SlaTarget(org.cyvetra.thehive.models.SlaDurationUnit.withName(input.durationUnit.entryName), input.durationValue, input.conditions, input.warningThresholdRatio)
  }

  /** New targets replace the targets of the rule */
  implicit val slaTargetsUpdater: org.cyvetra.scalligraph.controllers.FieldUpdater[Option[Seq[InputSlaTarget]], Seq[SlaTarget]] =
    new org.cyvetra.scalligraph.controllers.FieldUpdater[Option[Seq[InputSlaTarget]], Seq[SlaTarget]] {
      // A patch without targets gives None; given targets are each converted with toSlaTarget and
      // form the new list.
      override def newValue(patch: Option[Seq[InputSlaTarget]]): Option[Seq[SlaTarget]] = patch.map(_.map(_.toSlaTarget))
    }

  /**
   * The name the MISP import uses for InputCreatePageOps. It is generic so that InputCreatePageOps,
   * more specific, is the one chosen where both are imported.
   */
  implicit def InputPageOps[I](input: I)(implicit ev: I <:< InputCreatePage): InputCreatePageOps = new InputCreatePageOps(ev(input))

  // Timelines, case archives and reports

  implicit val timelineOutput: Renderer.Aux[TimeLine, OutputTimeline] =
    // One event DTO per event, in the order of timeline.events.
    Renderer.toJson[TimeLine, OutputTimeline](timeline =>
      OutputTimeline(timeline.events.map(e => OutputTimelineEvent(e.date, e.kind, e.entityType, e.entityId, e.details, e.endDate)))
    )

  /** An attachment of a log in a case archive: its file lies beside the log, under its name */
  val attachmentToPart: io.scalaland.chimney.Transformer[Attachment, sttp.model.Part[sttp.tapir.TapirFile]] = attachment =>
    // The part is named "attachments", its file path is the attachment's name alone, and its
    // filename and content type come from the attachment.
    sttp.model.Part("attachments", java.nio.file.Paths.get(attachment.name).toFile).fileName(attachment.name).contentType(attachment.contentType)

  implicit class PageExportOps(page: Page) {
    /**
     * The order is exported as Some, so a reimport through toPage doesn't fall back to 0.
     */
    def toInputPage: InputCreatePage = InputCreatePage(refined(page.title), refined(page.content), Some(page.order), refined(page.category))
  }

  implicit class CommentExportOps(comment: Comment) {
    /**
     * The external flag is exported as Some, which toComment reads back instead of its default of
     * false.
     */
    def toInputComment: InputComment = InputComment(refined(comment.message), Some(comment.isExternal))
  }

  implicit class CustomEventExportOps(event: CustomEvent) {
    /**
     * The title is rewrapped with refined, and the description stays None when absent.
     */
    def toInputCustomEvent: InputCustomEvent = InputCustomEvent(event.date, event.endDate, refined(event.title), event.description.map(refined))
  }

  implicit val caseReportOutput: Renderer.Aux[CaseReport with Entity, OutputCaseReport] =
    // Besides the common fields, only content type, size and filename are passed.
    Renderer.toJson[CaseReport with Entity, OutputCaseReport](report =>
      OutputCaseReport(
        _id = report._id.toString,
        _type = "CaseReport",
        _createdBy = report._createdBy,
        _updatedBy = report._updatedBy,
        _createdAt = report._createdAt,
        _updatedAt = report._updatedAt,
        contentType = report.contentType,
        size = report.size,
        filename = report.filename
      )
    )

  implicit val caseReportTemplateOutput: Renderer.Aux[CaseReportTemplate with Entity, OutputCaseReportTemplate] =
    Renderer.toJson[CaseReportTemplate with Entity, OutputCaseReportTemplate](template =>
      OutputCaseReportTemplate(
        _id = template._id.toString,
        _type = "CaseReportTemplate",
        _createdBy = template._createdBy,
        _updatedBy = template._updatedBy,
        _createdAt = template._createdAt,
        _updatedAt = template._updatedAt,
        title = template.title,
        group = template.group,
        description = template.description,
        version = template.version,
        definition = template.definition
      )
    )

  implicit class InputCreateCaseReportTemplateOps(input: InputCreateCaseReportTemplate) {
    def toReportTemplate: CaseReportTemplate =
      // Group defaults to "default", description to the empty string and version to 1.
      CaseReportTemplate(input.title.value, input.group.fold("default")(_.value), input.description.fold("")(_.value), input.definition, input.version.getOrElse(1))
  }

}
