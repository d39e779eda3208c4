/*
 * Exposes comment creation, update and deletion as authenticated endpoints, together with the
 * query definitions (initial, paged, output, get-by-id) that let comments be searched. Each action
 * runs in a graph transaction: it loads the target case, alert or comment through a traversal
 * filtered by the manageComment permission, fails with a not-found error if nothing remains, then
 * hands the work to commentSrv. Updates additionally derive the comment's access fields from its
 * parent case and reject edits from anyone commentSrv does not accept as able to edit.
 */
package org.cyvetra.thehive.controllers.v1

import org.cyvetra.scalligraph._
import org.cyvetra.scalligraph.controllers._
import org.cyvetra.scalligraph.models.{Database, Entity, UMapping}
import org.cyvetra.scalligraph.query._
import org.cyvetra.scalligraph.traversal.Traversal
import org.cyvetra.scalligraph.utils.FieldSelector
import org.cyvetra.thehive.CapabilityEndpoint
import org.cyvetra.thehive.controllers.v1.Conversion._
import org.cyvetra.thehive.dto.Permissions
import org.cyvetra.thehive.dto.v1.{InputComment, OutputComment}
import org.cyvetra.thehive.endpoints.v1.CommentEndpoints
import org.cyvetra.thehive.models.{Access, Case, Comment}
import org.cyvetra.thehive.services._

import scala.util.{Failure, Success}

class CommentCtrl(
    withEndpoint: CapabilityEndpoint,
    properties: Properties,
    db: Database,
    alertSrv: AlertSrv,
    commentSrv: CommentSrv,
    caseSrv: CaseSrv,
    override val organisationSrv: OrganisationSrv,
    override val customFieldSrv: CustomFieldSrv
) extends BaseCtrl
    with QueryableCtrl
    with CommentRenderer
    with TheHiveOps {

  /**
   * Lazy because the action vals are declared further down; a strict val here would be built
   * before they are initialised and would hold nulls.
   */
  override lazy val actions: Seq[ActionWrapper[_, _]] = Seq(createInAlert, createInCase, update, delete)

  override val entityName: String                 = "comment"
  override val publicProperties: PublicProperties = properties.comment
  override val initialQuery: Query                = Query.init[Comment](commentSrv)
  override def pageQuery: ParamQuery[_] =
    Query.page[OutputParam, Traversal.V[Comment]] {
      case OutputParam(from, to, extraData) =>
        // The total count is computed only when extraData contains "total"; that key is removed
        // before the remaining extra-data names go to the stats renderer.
        RangeQuery(from, to, extraData.contains("total"))((commentSteps, _) =>
          commentSteps.commentWithCustomRenderer(commentStatsRenderer(extraData - "total"))
        )
    }
  override val outputQuery: Query = Query.output[Comment with Entity]
  override val getQuery: ParamQuery[EntityIdOrNameQueryParam] =
    Query.initWithParam[EntityIdOrNameQueryParam, Traversal.V[Comment]](
      "getComment",
      (idOrNameParam, graph, authContext) => commentSrv.get(idOrNameParam.idOrName)(graph).visible(authContext)
    )

  val createInCase: AuthCallableAction[(EntityIdOrName, InputComment), OutputComment] =
    withEndpoint(CommentEndpoints.createInCase).authTransaction(db) { implicit request => implicit graph =>
      val (caseId, inputComment) = request.body
      for {
        // The permission filter drops cases the user cannot manage, so a forbidden case reports
        // the same not-found error as a missing one.
        caze    <- caseSrv.get(caseId).can(Permissions.manageComment).getOrFail(s"Case $caseId")
        comment <- commentSrv.createInCase(inputComment.toComment(caze), caze)
      } yield comment.toOutput
    }

  val createInAlert: AuthCallableAction[(EntityIdOrName, InputComment), OutputComment] =
    withEndpoint(CommentEndpoints.createInAlert).authTransaction(db) { implicit request => implicit graph =>
      val (alertId, inputComment) = request.body
      for {
        alert   <- alertSrv.get(alertId).can(Permissions.manageComment).getOrFail(s"Alert $alertId")
        comment <- commentSrv.createInAlert(inputComment.toCommentFromAlert(alert), alert)
      } yield comment.toOutput
    }

  val update: AuthCallableAction[(EntityIdOrName, InputComment), Unit] =
    withEndpoint(CommentEndpoints.update).authTransaction(db) { implicit request => implicit graph =>
      val (commentId, patch) = request.body
      for {
        comment   <- commentSrv.get(commentId).can(Permissions.manageComment).getOrFail(s"Comment $commentId")
        // The last argument is true when the patch leaves the message unchanged; the boolean
        // result is only acted on further down, after the visibility check.
        canUpdate <- commentSrv.isCommentEditableBy(comment._createdBy, request.userId, request.scopes, comment.message == patch.message.value)
        // None when the comment has no case, in which case the updater keeps the comment's current
        // access.
        parentCase = commentSrv.get(comment._id).`case`.headOption
        // a comment can't become external when its case is not
        _ <-
          if (parentCase.exists(!_.isExternal) && patch.external.getOrElse(false))
            Failure(BadRequestError("Cannot change comment visibility, case visibility is not compatible"))
          else Success(())
        propertyUpdaters = modelUpdater(parentCase, (comment.accessWithDefault, comment.accessUsers)).fromPatch(patch)
        // Because of this order, a caller who is not allowed to edit but also asks for an
        // incompatible visibility gets the visibility error rather than the authorisation error.
        _ <- if (canUpdate) Success(()) else Failure(AuthorizationError("Only the author can update a comment"))
        _ <- commentSrv.update(comment, propertyUpdaters)
      } yield ()
    }

  val delete: AuthCallableAction[EntityIdOrName, Unit] =
    withEndpoint(CommentEndpoints.delete).authTransaction(db) { implicit request => implicit graph =>
      val commentId = request.body
      for {
        comment <- commentSrv
          .get(commentId)
          .can(Permissions.manageComment)
          .getOrFail(s"Comment $commentId")
        _ <- commentSrv.delete(comment)
      } yield ()
    }

  // access of the comment follows the parent case when there is one, else keeps its current access
  private val modelUpdater: (Option[Case with Entity], (Access, Set[String])) => ModelUpdater[Comment, InputComment] =
    (parentCazeOpt, currentAccess) =>
      // Access and accessUsers change only when the patch carries external: with a parent case
      // they come from its accessForEntity(external), otherwise from the current values. The
      // message field is always written from the patch.
      ModelUpdaterBuilder[Comment, InputComment](model = Comment.model)
        .withUpdateField(
          _.external.map(external => parentCazeOpt.map(_.accessForEntity(external)._1).getOrElse(currentAccess._1)),
          _ => new FieldSelector[Option[Access]]("access"),
          FieldUpdater.optionPatchOption(Access.mapping)
        )
        .withUpdateField(
          _.external.map(external => parentCazeOpt.map(_.accessForEntity(external)._2).getOrElse(currentAccess._2)),
          _ => new FieldSelector[Set[String]]("accessUsers"),
          FieldUpdater.optionSet(UMapping.set(UMapping.string))
        )
        .withUpdateField(
          _.message.value,
          _ => new FieldSelector[String]("message"),
          FieldUpdater.single(UMapping.string)
        )
        .build
}
