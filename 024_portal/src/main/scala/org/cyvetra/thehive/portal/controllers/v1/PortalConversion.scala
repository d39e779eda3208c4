/*
 * Converts between stored graph models and the portal's v1 DTOs using Chimney transformers. For
 * output, implicit Renderer instances map custom field values, case statuses, comments,
 * attachments, users and observables to output DTOs. PortalOutputCaseOps builds a case output by
 * looking up the case's custom status in the graph and rendering its custom fields through the
 * custom field renderer. For input, extension classes build new Case, Comment and Observable
 * models from portal requests, filling in fixed defaults, external access and the caller's user
 * id. Rendering observables needs an implicit HttpContextConfig, because it resolves the
 * attachment renderer, which requires one.
 */
package org.cyvetra.thehive.portal.controllers.v1

import java.util.Date

import io.scalaland.chimney.dsl._
import org.cyvetra.scalligraph.auth.AuthContext
import org.cyvetra.scalligraph.controllers.Renderer
import org.cyvetra.scalligraph.models.Entity
import org.cyvetra.scalligraph.services.config.HttpContextConfig
import org.cyvetra.scalligraph.traversal.{Graph, TraversalOps}
import org.cyvetra.thehive.dto.Severity
import org.cyvetra.thehive.models._
import org.cyvetra.thehive.portal.dto.v1.{CaseStatus => _, _}
import org.cyvetra.thehive.portal.endpoints.v1.PortalAttachmentEndpoints
import org.cyvetra.thehive.services.CaseStatusSrv
import play.api.libs.json.{JsObject, JsValue}

object PortalConversion extends TraversalOps {

  /**
   * Gives any value that has a Renderer.Aux in scope two methods: toJson returns the rendered JSON
   * content, and toOutput returns the typed DTO. Other converters here use toOutput to nest one
   * rendering inside another, such as custom fields inside a case.
   */
  implicit class RendererOps[V, O](v: V)(implicit renderer: Renderer.Aux[V, O]) {
    def toJson: JsValue = renderer.toOutput(v).content
    def toOutput: O     = renderer.toValue(v)
  }

  /**
   * A missing order becomes 0, so unordered fields sort ahead of fields with a positive order in
   * toPortalOutputCase. The field type is rendered by its name.
   */
  implicit val customFieldValueOutput: Renderer.Aux[CustomFieldValue, PortalOutputCustomFieldValue] =
    Renderer.toJson[CustomFieldValue, PortalOutputCustomFieldValue](
      _.into[PortalOutputCustomFieldValue]
        .withFieldComputed(_.id, _._id)
        .withFieldComputed(_.value, _.jsonValue)
        .withFieldComputed(_.`type`, _.`type`.name)
        .withFieldComputed(_.order, _.order.getOrElse(0))
        .enableMethodAccessors
        .transform
    )

  implicit class PortalOutputCaseOps(richCase: RichCase) {

    /**
     * Needs an implicit Graph because getByName runs a traversal. Only the first status whose name
     * equals the case status is used, rendered through caseStatusOutput. If no status matches,
     * customStatus is None.
     */
    def toPortalOutputCase(caseStatusSrv: CaseStatusSrv)(implicit graph: Graph): PortalOutputCase = {
      val customStatus = caseStatusSrv
        .getByName(richCase.status)
        .headOption
        .map(_.toOutput)

      // Tags go into a SortedSet, so they come out sorted and without duplicates. Custom fields
      // are deduplicated by _id, keeping the first occurrence, and then sorted by order. For
      // example, orders Some(3), None and Some(1) render in the sequence 0, 1, 3.
      richCase
        .into[PortalOutputCase]
        .withFieldConst(_._type, "Case")
        .withFieldComputed(_.id, _._id.toString)
        .withFieldComputed(_.stage, _.stage.entryName)
        .withFieldComputed(_.tags, c => scala.collection.SortedSet.from(c.tags))
        .withFieldComputed(_.customFields, _.customFields.distinctBy(_._id).map(_.toOutput).sortBy(_.order))
        .withFieldComputed(_.severityLabel, c => Severity.withValue(c.severity).show())
        .withFieldConst(_.customStatus, customStatus)
        .enableMethodAccessors
        .transform
    }
  }

  /**
   * Renders a case status with its entity metadata exposed as createdBy and createdAt. The stage
   * is rendered by its entryName.
   */
  implicit val caseStatusOutput: Renderer.Aux[CaseStatus with Entity, PortalCustomStatusOutput] =
    Renderer.toJson[CaseStatus with Entity, PortalCustomStatusOutput](
      _.into[PortalCustomStatusOutput]
        .withFieldConst(_._type, "CaseStatus")
        .withFieldComputed(_.id, _._id.toString)
        .withFieldComputed(_.createdBy, _._createdBy)
        .withFieldComputed(_.createdAt, _._createdAt)
        .withFieldComputed(_.stage, _.stage.entryName)
        .transform
    )
  /**
   * isUpdated is derived rather than stored. It is true as soon as _updatedAt is set, even if the
   * message itself did not change.
   */
  implicit val commentOutput: Renderer.Aux[Comment with Entity, PortalOutputComment] =
    Renderer.toJson[Comment with Entity, PortalOutputComment](
      _.into[PortalOutputComment]
        .withFieldConst(_._type, "Comment")
        .withFieldComputed(_.id, _._id.toString)
        .withFieldComputed(_.createdBy, _._createdBy)
        .withFieldComputed(_.updatedBy, _._updatedBy)
        .withFieldComputed(_.createdAt, _._createdAt)
        .withFieldComputed(_.updatedAt, _._updatedAt)
        .withFieldComputed(_.isUpdated, _._updatedAt.isDefined)
        .transform
    )

  /**
   * This is a def rather than a val because it takes an implicit HttpContextConfig, so a new
   * renderer is built each time it is resolved. The download path is built from the attachment's
   * entity _id, not from attachmentId.
   */
  implicit def attachmentOutput(implicit httpContextConfig: HttpContextConfig): Renderer.Aux[Attachment with Entity, PortalOutputAttachment] =
    Renderer.toJson[Attachment with Entity, PortalOutputAttachment](attachment =>
      attachment
        .into[PortalOutputAttachment]
        .withFieldConst(_._type, "Attachment")
        .withFieldComputed(_.id, _._id.toString)
        .withFieldComputed(_.createdBy, _._createdBy)
        .withFieldComputed(_.updatedBy, _._updatedBy)
        .withFieldComputed(_.createdAt, _._createdAt)
        .withFieldComputed(_.updatedAt, _._updatedAt)
        .withFieldComputed(_.name, _.name)
        .withFieldComputed(_.size, _.size)
        .withFieldComputed(_.contentType, _.contentType)
        .withFieldComputed(_.attachmentId, _.attachmentId)
        .withFieldConst(_.path, PortalAttachmentEndpoints.getInOrganisationPath(attachment._id.toString))
        .transform
    )

  /**
   * When an avatar is present, it becomes a relative path such as
   * api/v1/user/<id>/avatar/<avatar>. Otherwise it stays None. Preferences are always rendered as
   * an empty JSON object.
   */
  implicit val richUserOutput: Renderer.Aux[RichUser, PortalOutputUser] =
        Renderer.toJson[RichUser, PortalOutputUser](
          _.into[PortalOutputUser]
            .withFieldComputed(_.id, _._id.toString)
            .withFieldComputed(_.login, _.login)
            .withFieldComputed(_.name, _.name)
            .withFieldComputed(_.avatar, u => u.avatar.map(avatar => s"api/v1/user/${u._id}/avatar/$avatar"))
            .withFieldConst(_.preferences, JsObject.empty)
            .enableMethodAccessors
            .transform
        )
  /**
   * Identity and audit fields are read from the nested observable entity, not from the wrapper.
   * startDate repeats the creation date. The attachment is rendered through attachmentOutput,
   * which picks up the HttpContextConfig in scope.
   */
  implicit def observableOutput(implicit httpContextConfig: HttpContextConfig): Renderer.Aux[RichObservable, PortalOutputObservable] =
    Renderer.toJson[RichObservable, PortalOutputObservable](
      _.into[PortalOutputObservable]
        .withFieldConst(_._type, "Observable")
        .withFieldComputed(_.id, _.observable._id.toString)
        .withFieldComputed(_.updatedAt, _.observable._updatedAt)
        .withFieldComputed(_.updatedBy, _.observable._updatedBy)
        .withFieldComputed(_.createdAt, _.observable._createdAt)
        .withFieldComputed(_.createdBy, _.observable._createdBy)
        .withFieldComputed(_.startDate, _.observable._createdAt)
        .withFieldComputed(_.attachment, _.attachment.map(_.toOutput))
        .enableMethodAccessors
        .transform
    )

  implicit class CreateCaseInputOps(inputCase: PortalInputCreateCase) {

    /**
     * Only title and description come from the input. Severity, TLP and PAP are fixed at 2, and
     * status and stage come from CaseStatus.new_. Access is external, and only the calling user is
     * listed in accessUsers. Any Case field not set here gets its constructor default through
     * enableDefaultValues.
     */
    def toCase()(implicit authContext: AuthContext): Case =
      inputCase
        .into[Case]
        .withFieldComputed(_.title, _.title)
        .withFieldComputed(_.description, _.description)
        .withFieldConst(_.severity, 2)
        .withFieldConst(_.startDate, new Date)
        .withFieldConst(_.endDate, None)
        .withFieldConst(_.flag, false)
        .withFieldConst(_.summary, None)
        .withFieldConst(_.tlp, 2)
        .withFieldConst(_.pap, 2)
        .withFieldConst(_.stage, CaseStatus.new_.stage)
        .withFieldConst(_.status, CaseStatus.new_.value)
        .withFieldConst(_.number, 0)
        .withFieldConst(_.tags, Seq.empty)
        .withFieldConst(_.assignee, None)
        .withFieldConst(_.impactStatus, None)
        .withFieldConst(_.customFields, Seq.empty)
        .withFieldConst(_.access, Some(Access.ExternalAccess))
        .withFieldConst(_.accessUsers, Set(authContext.userId))
        .enableDefaultValues
        .transform
  }

  implicit class CreateCaseWithFilesInputOps(inputCase: PortalInputCreateCaseWithFiles) {

    /**
     * Uses the same defaults as CreateCaseInputOps.toCase, except that the given assignee is set
     * instead of None.
     */
    def toCase(assignee: String)(implicit authContext: AuthContext): Case =
      inputCase
        .into[Case]
        .withFieldComputed(_.title, _.title)
        .withFieldComputed(_.description, _.description)
        .withFieldConst(_.severity, 2)
        .withFieldConst(_.startDate, new Date)
        .withFieldConst(_.endDate, None)
        .withFieldConst(_.flag, false)
        .withFieldConst(_.summary, None)
        .withFieldConst(_.tlp, 2)
        .withFieldConst(_.pap, 2)
        .withFieldConst(_.stage, CaseStatus.new_.stage)
        .withFieldConst(_.status, CaseStatus.new_.value)
        .withFieldConst(_.number, 0)
        .withFieldConst(_.tags, Seq.empty)
        .withFieldConst(_.assignee, Some(assignee))
        .withFieldConst(_.impactStatus, None)
        .withFieldConst(_.customFields, Seq.empty)
        .withFieldConst(_.access, Some(Access.ExternalAccess))
        .withFieldConst(_.accessUsers, Set(authContext.userId))
        .enableDefaultValues
        .transform
  }

  implicit class CreateCommentInputOps(inputComment: PortalInputComment) {

    /**
     * The comment copies the case's access and accessUsers, so whoever can see the case can see
     * the comment. relatedId and entityType link the comment to that case.
     */
    def toCommentInCase(caze: Case with Entity): Comment =
      inputComment
        .into[Comment]
        .withFieldComputed(_.message, _.message)
        .withFieldConst(_.relatedId, caze._id)
        .withFieldConst(_.access, caze.access)
        .withFieldConst(_.accessUsers, caze.accessUsers)
        .withFieldConst(_.entityType, CommentEntityType.Case)
        .enableDefaultValues
        .transform
  }

  implicit class PortalInputCreateObservableOps(inputObservable: PortalInputCreateObservable) {

    /**
     * accessUsers is the given set plus the caller, and because it is a Set, a caller already
     * present is not added twice. dataType takes the observable type's name. startDate is the
     * moment of conversion, and attachmentId is left as None.
     */
    def toObservable(observableType: ObservableType, access: Access, accessUsers: Set[String])(implicit authContext: AuthContext): Observable =
      inputObservable
        .into[Observable]
        .withFieldConst(_.ioc, false)
        .withFieldConst(_.spotted, false)
        .withFieldConst(_.tlp, 2)
        .withFieldConst(_.pap, 2)
        .withFieldConst(_.tags, Seq.empty)
        .withFieldConst(_.ignoreSimilarity, false)
        .withFieldConst(_.attachmentId, None)
        .withFieldConst(_.dataType, observableType.name)
        .withFieldConst(_.message, None)
        .withFieldConst(_.startDate, Some(new Date))
        .withFieldConst(_.access, Some(access))
        .withFieldConst(_.accessUsers, accessUsers + authContext.userId)
        .enableDefaultValues
        .transform
  }

  implicit class PortalInputCreateFileOps(inputObservable: PortalInputCreateFile) {

    /**
     * Builds the observable from a file input with the same fixed values as the non-file
     * converter, including attachmentId set to None and the caller added to accessUsers.
     */
    def toObservable(observableType: ObservableType, access: Access, accessUsers: Set[String])(implicit authContext: AuthContext): Observable =
      inputObservable
        .into[Observable]
        .withFieldConst(_.ioc, false)
        .withFieldConst(_.spotted, false)
        .withFieldConst(_.tlp, 2)
        .withFieldConst(_.pap, 2)
        .withFieldConst(_.tags, Seq.empty)
        .withFieldConst(_.ignoreSimilarity, false)
        .withFieldConst(_.attachmentId, None)
        .withFieldConst(_.dataType, observableType.name)
        .withFieldConst(_.message, None)
        .withFieldConst(_.startDate, Some(new Date))
        .withFieldConst(_.access, Some(access))
        .withFieldConst(_.accessUsers, accessUsers + authContext.userId)
        .enableDefaultValues
        .transform
  }

}
