package org.cyvetra.thehive.controllers.v1

import io.scalaland.chimney.dsl._
import org.cyvetra.scalligraph.controllers.Renderer
import org.cyvetra.scalligraph.models.Entity
import org.cyvetra.scalligraph.traversal.TraversalOps
import org.cyvetra.thehive.dto.v1._
import org.cyvetra.thehive.models._
import play.api.libs.json.JsValue

/**
 * Between the models and the DTOs of the v1 API: the renderers of the outputs (implicit
 * Renderer.Aux, for `Query.output`, `toOutput` and `toJson`) and the operations that build models
 * from the inputs (`toCase`, `toTask`…) or inputs from models, for the exports.
 */
object Conversion extends TraversalOps {

  implicit class RendererOps[V, O](v: V)(implicit renderer: Renderer.Aux[V, O]) {
    def toJson: JsValue = renderer.toOutput(v).content
    def toOutput: O     = renderer.toValue(v)
  }

  // Cases, tasks, logs, shares, case templates, custom fields, tags and taxonomies

  // Alerts, observables, observable types, attachments, procedures and patterns
  import java.util.Date
  import org.cyvetra.scalligraph.services.config.HttpContextConfig
  import org.cyvetra.thehive.dto.{Description, MultiLineString4096, Pap, Severity, String128, String32, String64, Tlp2}
  import org.cyvetra.thehive.endpoints.v1.AttachmentEndpoints
  import play.api.libs.json.{JsObject, Json}

  private def alertCustomFieldOutput(value: CustomFieldValue): OutputCustomFieldValue =
    OutputCustomFieldValue(value._id, value.name, value.`type`.name, value.jsonValue, value.order.getOrElse(0))

  private def severityLabel(severity: Int): String = Severity.withValueOpt(severity).fold(severity.toString)(_.label)
  private def tlpLabel(tlp: Int): String           = Tlp2.withValueOpt(tlp).fold(tlp.toString)(_.label)
  private def papLabel(pap: Int): String           = Pap.withValueOpt(pap).fold(pap.toString)(_.label)

  /** observableCount is 0: the controllers that know it (get, create, the pages) set it */
  implicit val alertOutput: Renderer.Aux[RichAlert, OutputAlert] =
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

  /** An alert of a page: its number of observables and the extra data asked for */
  implicit val alertWithStatsOutput: Renderer.Aux[(RichAlert, (Long, JsObject)), OutputAlert] =
    Renderer.toJson[(RichAlert, (Long, JsObject)), OutputAlert] {
      case (richAlert, (observableCount, extraData)) => richAlert.toOutput.copy(observableCount = observableCount, extraData = extraData)
    }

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

  implicit def attachmentWithStatsOutput(implicit httpContextConfig: HttpContextConfig): Renderer.Aux[(Attachment with Entity, JsObject), OutputAttachment] =
    Renderer.toJson[(Attachment with Entity, JsObject), OutputAttachment] {
      case (attachment, extraData) => attachment.toOutput.copy(extraData = extraData)
    }

  /** The data is hidden (`1[.]2[.]3[.]4`) when the observable is in the portal but the reader is not */
  implicit def observableOutput(implicit httpContextConfig: HttpContextConfig): Renderer.Aux[RichObservable, OutputObservable] =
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
          case (origin, tags) =>
            origin -> Json.obj("taxonomies" -> tags.map(t => Json.obj("level" -> t.level.toString, "namespace" -> t.namespace, "predicate" -> t.predicate, "value" -> t.value)))
        }),
        message = richObservable.message,
        ignoreSimilarity = richObservable.ignoreSimilarity
      )
    )

  implicit def observableWithStatsOutput(implicit httpContextConfig: HttpContextConfig): Renderer.Aux[(RichObservable, JsObject), OutputObservable] =
    Renderer.toJson[(RichObservable, JsObject), OutputObservable] {
      case (richObservable, extraData) => richObservable.toOutput.copy(extraData = extraData)
    }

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

  /**
   * STAND-IN for the renderer of the cases section, which the alerts need (a case made from an
   * alert): delete it when that section's `caseOutput` is merged.
   */
  implicit val caseOutput: Renderer.Aux[RichCase, OutputCase] =
    Renderer.toJson[RichCase, OutputCase](richCase =>
      richCase
        .into[OutputCase]
        .withFieldConst(_._type, "Case")
        .withFieldComputed(_._id, _._id.toString)
        .withFieldComputed(_.severityLabel, c => severityLabel(c.severity))
        .withFieldComputed(_.tlpLabel, c => tlpLabel(c.tlp))
        .withFieldComputed(_.papLabel, c => papLabel(c.pap))
        .withFieldComputed(_.tags, _.tags.toSet)
        .withFieldComputed(_.stage, _.stage.toString)
        .withFieldComputed(_.customFields, _.customFields.map(alertCustomFieldOutput).sortBy(_.order))
        .withFieldConst(_.extraData, JsObject.empty)
        .withFieldComputed(_.timeToDetect, c => Some(c.`case`.timeToDetect))
        .withFieldComputed(_.timeToTriage, _.`case`.timeToTriage)
        .withFieldComputed(_.timeToQualify, _.`case`.timeToQualify)
        .withFieldComputed(_.timeToAcknowledge, _.`case`.timeToAcknowledge)
        .withFieldComputed(_.timeToResolve, _.`case`.timeToResolve)
        .withFieldConst(_.handlingDuration, None)
        .enableMethodAccessors
        .transform
    )

  implicit val patternEntityOutput: Renderer.Aux[Pattern with Entity, OutputPattern] =
    Renderer.toJson[Pattern with Entity, OutputPattern](pattern => RichPattern(pattern, None).toOutput)

  implicit class InputCreateAlertOps(inputAlert: InputCreateAlert) {

    /** The alert of the input, with its custom fields already checked; status, stage and dates are set by AlertSrv.create */
    def toAlert(customFields: Seq[CustomFieldValue]): Alert = {
      val date = inputAlert.date.getOrElse(new Date)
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
      InputCreateObservableExport(
        InputCreateObservable(
          dataType = String64("dataType", richObservable.dataType),
          data = InputObservableData(richObservable.data.map(MultiLineString4096("data", _)).toSeq),
          message = richObservable.message.map(Description("message", _)),
          startDate = Some(richObservable._createdAt),
          attachment =
            if (withAttachment) InputObservableAttachment(names = richObservable.attachment.map(_.name).toSeq)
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
    def toProcedure(tactic: Option[String]): Procedure =
      Procedure(inputProcedure.description.map(_.value), inputProcedure.occurDate, tactic, inputProcedure.patternId)
  }

  implicit class RichProcedureExportOps(richProcedure: RichProcedure) {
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

  // Comments, pages, timelines, statuses, list views, branding, SLA rules and reports

}
