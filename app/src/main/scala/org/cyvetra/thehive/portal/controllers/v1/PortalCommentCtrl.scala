/*
 * Serves the portal's comment API: fetch, add to a case, delete and edit, each inside an
 * authenticated database transaction. It also defines the list, page, output and get-by-id-or-name
 * queries for the shared query API, all limited to comments visible to the caller. Delete and edit
 * find the comment through the manageComment permission and visibility filters, then go ahead only
 * when the caller is its author. Edits pass the patch through the model updater at the bottom of
 * the class, which maps only the message field.
 */
package org.cyvetra.thehive.portal.controllers.v1

import org.cyvetra.scalligraph.AuthorizationError
import org.cyvetra.scalligraph.EntityIdOrNameQueryParam
import org.cyvetra.scalligraph.auth.AuthContext
import org.cyvetra.scalligraph.controllers.{ActionWrapper, BaseCtrl, ModelUpdaterBuilder}
import org.cyvetra.scalligraph.models.{Database, Entity}
import org.cyvetra.scalligraph.query.{ParamQuery, PublicProperties, Query, RangeQuery}
import org.cyvetra.scalligraph.traversal.Traversal
import org.cyvetra.thehive.CapabilityEndpoint
import org.cyvetra.thehive.controllers.v1.{CommentRenderer, OutputParam, Properties, QueryableCtrl}
import org.cyvetra.thehive.dto.Permissions
import org.cyvetra.thehive.models.Comment
import org.cyvetra.thehive.portal.controllers.v1.PortalConversion._
import org.cyvetra.thehive.portal.dto.v1.PortalInputComment
import org.cyvetra.thehive.portal.endpoints.v1.PortalCommentEndpoints
import org.cyvetra.thehive.services.{CaseSrv, CommentSrv, CustomFieldSrv, OrganisationSrv, TheHiveOps}

import scala.util.{Failure, Success}

class PortalCommentCtrl(
    withEndpoint: CapabilityEndpoint,
    properties: Properties,
    db: Database,
    caseSrv: CaseSrv,
    commentSrv: CommentSrv,
    override val organisationSrv: OrganisationSrv,
    override val customFieldSrv: CustomFieldSrv
) extends BaseCtrl
    with QueryableCtrl
    with CommentRenderer
    with TheHiveOps {

  /**
   * Lazy because the four actions are vals declared further down; a strict val here would run
   * before they are set and collect nulls.
   */
  override lazy val actions: Seq[ActionWrapper[_, _]] = List(get, createInCase, delete, update)

  override val entityName: String                 = "comment"
  override val publicProperties: PublicProperties = properties.comment
  override val initialQuery: Query =
    Query.init[Traversal.V[Comment]]("listComment", (graph, authContext) => commentSrv.startTraversal(graph).visible(authContext))
  override def pageQuery: ParamQuery[_] =
    Query.page[OutputParam, Traversal.V[Comment]] {
      case param: OutputParam =>
        // Pages slice the traversal by the from/to range and add no filtering of their own.
        RangeQuery(param.from, param.to, false)((traversal: Traversal.V[Comment], _: AuthContext) => traversal)
    }
  override val outputQuery: Query = Query.output[Comment with Entity]
  /**
   * Resolves by id or name, then drops any match the caller may not see.
   */
  override val getQuery: ParamQuery[EntityIdOrNameQueryParam] = Query.initWithParam[EntityIdOrNameQueryParam, Traversal.V[Comment]](
    "getComment",
    (param, graph, authContext) => commentSrv.get(param.idOrName)(graph).visible(authContext)
  )

  val get =
    withEndpoint(PortalCommentEndpoints.get)
      .authRoTransaction(db) { implicit request => implicit graph =>
        // The request body is just the comment identifier.
        val commentId = request.body
        commentSrv
          .get(commentId)
          .visible
          .getOrFail(s"Comment $commentId")
          .map(comment => comment.toOutput)
      }

  val createInCase =
    withEndpoint(PortalCommentEndpoints.createInCase)
      .authTransaction(db) { implicit request => implicit graph =>
        val (caseId, inputComment) = request.body
        // The case must be visible and grant manageComment, otherwise getOrFail fails and names
        // the case.
        caseSrv
          .get(caseId)
          .visible
          .can(Permissions.manageComment)
          .getOrFail(s"Case $caseId")
          .flatMap { caze =>
            // The portal input is turned into a comment bound to the case before creation, and the
            // stored result is rendered for output.
            commentSrv
              .createInCase(inputComment.toCommentInCase(caze), caze)
              .map(commentWithEntity => commentWithEntity.toOutput)
          }
      }

  val delete =
    withEndpoint(PortalCommentEndpoints.delete)
      .authTransaction(db) { implicit request => implicit graph =>
        // The request body is the comment identifier.
        commentSrv
          .get(request.body)
          .can(Permissions.manageComment)
          .visible
          .getOrFail(s"Comment ${request.body}")
          .flatMap { comment =>
            // only the user who wrote the comment may delete it
            (if (comment._createdBy == request.userId) Success(())
             else Failure(AuthorizationError("Only the author can delete a comment")))
              .flatMap(_ => commentSrv.delete(comment).map(_ => ()))
          }
      }

  val update =
    withEndpoint(PortalCommentEndpoints.update)
      .authTransaction(db) { implicit request => implicit graph =>
        val (commentId, patch) = request.body
        // The closure runs per request, after construction, so modelUpdater is already set even
        // though it is declared below.
        val propertyUpdaters   = modelUpdater.fromPatch(patch)
        commentSrv
          .get(commentId)
          .can(Permissions.manageComment)
          .visible
          .getOrFail(s"Comment $commentId")
          .flatMap { comment =>
            // only the user who wrote the comment may update it
            (if (comment._createdBy == request.userId) Success(())
             else Failure(AuthorizationError("Only the author can update a comment")))
              .flatMap(_ => commentSrv.update(comment, propertyUpdaters).map(_ => ()))
          }
      }

  /**
   * Only the message field can be patched; Option turns a null message into None.
   */
  private val modelUpdater = ModelUpdaterBuilder[Comment, PortalInputComment]()
    .withUpdateField(c => Option(c.message), _.message)
    .build
}
