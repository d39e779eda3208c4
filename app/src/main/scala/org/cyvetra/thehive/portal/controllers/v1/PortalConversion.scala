/*
 * Converts between stored graph models and the portal's v1 DTOs using Chimney's into/transform,
 * filling in any target field the source lacks with a constant or a computed value. Renderer
 * instances turn custom field values, case statuses, comments, attachments, users and observables
 * into output DTOs. Implicit classes go the other way, building new Case, Comment and Observable
 * models from portal input with fixed defaults. Some conversions rely on others being in implicit
 * scope: case output uses the custom field and case status renderers through RendererOps, and
 * observable output uses the attachment renderer, which needs an implicit HttpContextConfig.
 */
package org.cyvetra.thehive.portal.controllers.v1

import java.util.Date

import io.scalaland.chimney.dsl._
import org.cyvetra.scalligraph.auth.AuthContext
import org.cyvetra.scalligraph.controllers.{Output, Renderer}
import org.cyvetra.scalligraph.models.Entity
import org.cyvetra.scalligraph.services.config.HttpContextConfig
import org.cyvetra.scalligraph.traversal.{Graph, TraversalOps}
import org.cyvetra.thehive.dto.{Pap, Severity, Tlp2}
import org.cyvetra.thehive.models._
import org.cyvetra.thehive.portal.dto.v1._
import org.cyvetra.thehive.portal.endpoints.v1.PortalAttachmentEndpoints
import org.cyvetra.thehive.services.CaseStatusSrv
import play.api.libs.json.{JsArray, JsObject, JsValue}

import scala.collection.SortedSet

object PortalConversion extends TraversalOps {

  /**
   * Any value with an implicit Renderer.Aux in scope gains toJson, which gives the rendered JSON
   * content, and toOutput, which gives the typed DTO; the conversions below call toOutput on
   * nested values.
   */
  implicit class RendererOps[V, O](v: V)(implicit renderer: Renderer.Aux[V, O]) {
    def toJson: JsValue = renderer.toOutput(v).content
    def toOutput: O     = renderer.toValue(v)
  }

  /** A sequence renders as the outputs of its elements, in order (the created observables of one request) */
  implicit def seqOutput[V, O](implicit renderer: Renderer.Aux[V, O]): Renderer.Aux[Seq[V], Seq[O]] =
    Renderer[Seq[V], Seq[O]] { values =>
      val outputs = values.map(renderer.toOutput)
      Output(outputs.map(_.toValue), JsArray(outputs.map(_.content)))
    }

  /** The case output is built in the traversal (it needs the graph), then rendered as it is */
  implicit val portalCaseOutput: Renderer.Aux[PortalOutputCase, PortalOutputCase] = Renderer.json[PortalOutputCase]

  /**
   * A missing order becomes 0, so fields without one sort before fields with positive orders when
   * a case sorts its custom fields by order; the type is output by its name and the value comes
   * from jsonValue.
   */
  implicit val customFieldValueOutput: Renderer.Aux[CustomFieldValue, PortalOutputCustomFieldValue] =
    Renderer.toJson[CustomFieldValue, PortalOutputCustomFieldValue](customFieldValue =>
      customFieldValue
        .into[PortalOutputCustomFieldValue]
        .withFieldComputed(_._id, _._id)
        .withFieldComputed(_.value, _.jsonValue)
        .withFieldComputed(_.`type`, _.`type`.name)
        .withFieldComputed(_.order, _.order.getOrElse(0))
        .enableMethodAccessors
        .transform
    )

  implicit class PortalOutputCaseOps(richCase: RichCase) {

    /**
     * The status record is found by the case's status name and only the first match is kept; a
     * name with no record gives customStatus None. Custom fields are deduplicated by _id, keeping
     * the first, and then sorted by order. Because sortBy is stable, equal orders keep their
     * incoming sequence: orders [3, None, 1] become [0, 1, 3]. Tags go into a SortedSet, so they
     * come out ordered and without duplicates. The severity label is taken from Severity.withValue
     * applied to the numeric severity.
     */
    def toPortalOutputCase(caseStatusSrv: CaseStatusSrv)(implicit graph: Graph): PortalOutputCase = {
      val customStatus: Option[PortalCustomStatusOutput] = caseStatusSrv
        .getByName(richCase.status)
        .headOption
        .map(caseStatus => caseStatus.toOutput)

      richCase
        .into[PortalOutputCase]
        .withFieldConst(_._type, "Case")
        .withFieldComputed(_._id, _._id.toString)
        .withFieldComputed(_.stage, _.stage.entryName)
        .withFieldComputed(_.tags, c => SortedSet.from(c.tags))
        .withFieldComputed(
          _.customFields,
          _.customFields
            .distinctBy(_._id)
            .map(_.toOutput)
            .sortBy(_.order)
        )
        .withFieldComputed(_.severityLabel, c => Severity.withValue(c.severity).show())
        .withFieldConst(_.customStatus, customStatus)
        .enableMethodAccessors
        .transform
    }

  }

  /**
   * The entity id is turned into a string, the stage is output by its entryName, and _type is
   * always the constant "CaseStatus".
   */
  implicit val caseStatusOutput: Renderer.Aux[CaseStatus with Entity, PortalCustomStatusOutput] =
    Renderer.toJson[CaseStatus with Entity, PortalCustomStatusOutput](caseStatus =>
      caseStatus
        .into[PortalCustomStatusOutput]
        .withFieldConst(_._id, caseStatus._id.toString)
        .withFieldConst(_._createdBy, caseStatus._createdBy)
        .withFieldConst(_._createdAt, caseStatus._createdAt)
        .withFieldConst(_._type, "CaseStatus")
        .withFieldConst(_.stage, caseStatus.stage.entryName)
        .enableInheritedAccessors
        .transform
    )

  /**
   * isEdited is derived only from whether _updatedAt is set, so a comment that was never updated
   * renders as not edited.
   */
  implicit val commentOutput: Renderer.Aux[Comment with Entity, PortalOutputComment] =
    Renderer.toJson[Comment with Entity, PortalOutputComment](comment =>
      comment
        .into[PortalOutputComment]
        .withFieldConst(_._id, comment._id.toString)
        .withFieldConst(_.createdBy, comment._createdBy)
        .withFieldConst(_.updatedBy, comment._updatedBy)
        .withFieldConst(_.createdAt, comment._createdAt)
        .withFieldConst(_.updatedAt, comment._updatedAt)
        .withFieldConst(_.updatedBy, comment._updatedBy)
        .withFieldConst(_.isEdited, comment._updatedAt.isDefined)
        .withFieldConst(_._type, "Comment")
        .enableInheritedAccessors
        .transform
    )

  implicit class CreateCaseInputOps(inputCase: PortalInputCreateCase) {

    /**
     * Builds a new case with fixed defaults: severity, tlp and pap all 2, status and stage from
     * CaseStatus.new_, number 0 and no assignee. startDate is the moment of the call. Access is
     * ExternalAccess, with only the calling user in accessUsers.
     */
    def toCase()(implicit authContext: AuthContext): Case =
      inputCase
        .into[Case]
        .withFieldComputed(_.title, _.title.value)
        .withFieldComputed(_.description, _.description.value)
        .withFieldConst(_.severity, Severity.Medium.value)
        .withFieldConst(_.startDate, new Date)
        .withFieldConst(_.endDate, None)
        .withFieldConst(_.flag, false)
        .withFieldConst(_.tlp, Tlp2.Amber.value)
        .withFieldConst(_.pap, Pap.Amber.value)
        .withFieldConst(_.status, CaseStatus.new_.value)
        .withFieldConst(_.summary, None)
        .withFieldConst(_.tags, Seq.empty)
        .withFieldConst(_.impactStatus, None)
        .withFieldConst(_.customFields, Seq.empty)
        .withFieldConst(_.access, Some(Access.ExternalAccess))
        .withFieldConst(_.accessUsers, Set(authContext.userId))
        .withFieldConst(_.stage, CaseStatus.new_.stage)
        .withFieldConst(_.assignee, None)
        .withFieldConst(_.number, 0)
        .enableDefaultValues
        .transform
  }

  implicit class CreateCaseWithFilesInputOps(inputCase: PortalInputCreateCaseWithFiles) {

    /**
     * Same defaults as the case built from PortalInputCreateCase, except that the assignee is set
     * to the given login; for example, toCase("bob") yields assignee Some("bob").
     */
    def toCase(assignee: String)(implicit authContext: AuthContext): Case =
      inputCase
        .into[Case]
        .withFieldComputed(_.title, _.title.value)
        .withFieldComputed(_.description, _.description.value)
        .withFieldConst(_.severity, Severity.Medium.value)
        .withFieldConst(_.startDate, new Date)
        .withFieldConst(_.endDate, None)
        .withFieldConst(_.flag, false)
        .withFieldConst(_.tlp, Tlp2.Amber.value)
        .withFieldConst(_.pap, Pap.Amber.value)
        .withFieldConst(_.status, CaseStatus.new_.value)
        .withFieldConst(_.summary, None)
        .withFieldConst(_.tags, Seq.empty)
        .withFieldConst(_.impactStatus, None)
        .withFieldConst(_.customFields, Seq.empty)
        .withFieldConst(_.access, Some(Access.ExternalAccess))
        .withFieldConst(_.accessUsers, Set(authContext.userId))
        .withFieldConst(_.stage, CaseStatus.new_.stage)
        .withFieldConst(_.assignee, Some(assignee))
        .withFieldConst(_.number, 0)
        .enableDefaultValues
        .transform
  }

  implicit class CreateCommentInputOps(inputComment: PortalInputComment) {

    /**
     * The comment copies access and accessUsers from the case, so it is visible to the same users
     * as its case, and entityId links it to the case's _id.
     */
    def toCommentInCase(caze: Case with Entity): Comment =
      inputComment
        .into[Comment]
        .withFieldConst(_.message, inputComment.message.value)
        .withFieldConst(_.relatedEntityType, CommentEntityType.Case)
        .withFieldConst(_.entityId, caze._id)
        .withFieldConst(_.access, caze.access)
        .withFieldConst(_.accessUsers, caze.accessUsers)
        .enableDefaultValues
        .transform
  }

  /**
   * Declared as a def because it needs the implicit HttpContextConfig, so a new renderer is built
   * on each use. The path is derived from the entity _id, while id is the stored attachmentId, a
   * different value.
   */
  implicit def attachmentOutput(implicit httpContextConfig: HttpContextConfig): Renderer.Aux[Attachment with Entity, PortalOutputAttachment] =
    Renderer.toJson[Attachment with Entity, PortalOutputAttachment] { attachment =>
      val path = PortalAttachmentEndpoints.getInOrganisationPath(attachment._id.toString)
      attachment
        .into[PortalOutputAttachment]
        .withFieldConst(_._id, attachment._id.toString)
        .withFieldConst(_._type, "Attachment")
        .withFieldConst(_._createdBy, attachment._createdBy)
        .withFieldConst(_._updatedBy, attachment._updatedBy)
        .withFieldConst(_._createdAt, attachment._createdAt)
        .withFieldConst(_._updatedAt, attachment._updatedAt)
        .withFieldConst(_.name, attachment.name)
        .withFieldConst(_.size, attachment.size)
        .withFieldConst(_.contentType, attachment.contentType)
        .withFieldComputed(_.id, _.attachmentId)
        .withFieldConst(_.path, path)
        .transform
    }
  /**
   * A user's avatar becomes a relative API path built from the user's _id and the avatar value,
   * for example api/v1/user/<_id>/avatar/<avatar>; a user without an avatar keeps None, and
   * extraData is always an empty object.
   */
  implicit val richUserOutput: Renderer.Aux[RichUser, PortalOutputUser] =
    Renderer.toJson[RichUser, PortalOutputUser](user =>
      user
        .into[PortalOutputUser]
        .withFieldComputed(_._id, _._id.toString)
        .withFieldComputed(_.login, _.login)
        .withFieldComputed(_.name, _.name)
        .withFieldComputed(_.avatar, _.avatar.map(avatar => s"api/v1/user/${user._id}/avatar/$avatar"))
        .withFieldConst(_.extraData, JsObject.empty)
        .enableMethodAccessors
        .transform
    )

  /**
   * The audit fields come from the inner observable, and startDate reuses its creation time. The
   * attachment is rendered through attachmentOutput, so an HttpContextConfig must be in scope
   * wherever this renderer is summoned.
   */
  implicit def observableOutput(implicit httpContextConfig: HttpContextConfig): Renderer.Aux[RichObservable, PortalOutputObservable] =
    Renderer.toJson[RichObservable, PortalOutputObservable](richObservable =>
      richObservable
        .into[PortalOutputObservable]
        .withFieldConst(_._type, "Observable")
        .withFieldComputed(_._id, _.observable._id.toString)
        .withFieldComputed(_._updatedAt, _.observable._updatedAt)
        .withFieldComputed(_._updatedBy, _.observable._updatedBy)
        .withFieldComputed(_._createdAt, _.observable._createdAt)
        .withFieldComputed(_._createdBy, _.observable._createdBy)
        .withFieldComputed(_.startDate, _.observable._createdAt)
        .withFieldComputed(_.attachment, _.attachment.map(_.toOutput))
        .enableMethodAccessors
        .transform
    )

  implicit class PortalInputCreateObservableOps(inputObservable: PortalInputCreateObservable) {

    /**
     * dataType takes the name of the given ObservableType, data stays None and sightedAt is the
     * moment of the call. The caller is added to the given accessUsers; because it is a Set, a
     * caller already in it is not duplicated, so {"a"} with caller "b" gives {"a", "b"}.
     */
    def toObservable(observableType: ObservableType, access: Access, accessUsers: Set[String])(implicit
        authContext: AuthContext
    ): Observable =
      inputObservable
        .into[Observable]
        .withFieldConst(_.ioc, false)
        .withFieldConst(_.sighted, false)
        .withFieldConst(_.tlp, Tlp2.Amber.value)
        .withFieldConst(_.pap, Pap.Amber.value)
        .withFieldConst(_.tags, Seq.empty)
        .withFieldConst(_.ignoreSimilarity, Some(false))
        .withFieldConst(_.data, None)
        .withFieldConst(_.dataType, observableType.name)
        .withFieldConst(_.message, None)
        .withFieldConst(_.sightedAt, Some(new Date))
        .withFieldComputed(_.access, _ => Some(access))
        .withFieldComputed(_.accessUsers, _ => accessUsers + authContext.userId)
        .withFieldConst(_.isZip, false)
        .enableDefaultValues
        .transform
  }

  implicit class PortalInputCreateFileOps(inputObservable: PortalInputCreateFile) {

    /**
     * Applies the same defaults and access handling as toObservable for
     * PortalInputCreateObservable, with data left as None.
     */
    def toObservable(observableType: ObservableType, access: Access, accessUsers: Set[String])(implicit
        authContext: AuthContext
    ): Observable =
      inputObservable
        .into[Observable]
        .withFieldConst(_.ioc, false)
        .withFieldConst(_.sighted, false)
        .withFieldConst(_.tlp, Tlp2.Amber.value)
        .withFieldConst(_.pap, Pap.Amber.value)
        .withFieldConst(_.tags, Seq.empty)
        .withFieldConst(_.ignoreSimilarity, Some(false))
        .withFieldConst(_.data, None)
        .withFieldConst(_.dataType, observableType.name)
        .withFieldConst(_.message, None)
        .withFieldConst(_.sightedAt, Some(new Date))
        .withFieldComputed(_.access, _ => Some(access))
        .withFieldComputed(_.accessUsers, _ => accessUsers + authContext.userId)
        .withFieldComputed(_.isZip, _.isZip.contains(true))
        .enableDefaultValues
        .transform
  }
}
