/*
 * Stores comments on cases or alerts and keeps each one's visibility, audit trail and parent
 * timestamps in step with its parent. Creation builds the comment vertex, links it to its parent
 * through one of the two edge services, writes an audit entry and marks the parent updated. Update
 * and delete find the parent again by following those edges in withAudit, so they rely on the link
 * made at creation. Case access changes reach existing comments through propagateAccess, which
 * runs in its own transaction.
 */
package org.cyvetra.thehive.services

import org.cyvetra.scalligraph._
import org.cyvetra.scalligraph.auth.{AuthContext, Scope}
import org.cyvetra.scalligraph.models.{Database, Entity}
import org.cyvetra.scalligraph.query.{AndFilter, InputFilter, PropertyUpdater}
import org.cyvetra.scalligraph.services._
import org.cyvetra.scalligraph.traversal._
import org.cyvetra.thehive.dto.Scopes
import org.cyvetra.thehive.models._
import org.cyvetra.thehive.services.CaseSrv.CasePropagator
import org.cyvetra.thehive.services.HasAccessOps._
import org.cyvetra.thehive.services.audits.AuditSrv
import play.api.libs.json.{JsObject, Json}

import scala.util.{Failure, Try}

class CommentSrv(
    auditSrv: AuditSrv,
    organisationSrv: OrganisationSrv,
    caseSrv: => CaseSrv,
    alertSrv: => AlertSrv,
    db: Database
) extends VertexSrv[Comment]
    with VisibilityFilter
    with TheHiveOpsNoDeps
    with CasePropagator {
  /**
   * Edge services that link a parent to its comment; withAudit later follows these links to find
   * the parent.
   */
  val caseCommentSrv = new EdgeSrv[CaseComment, Case, Comment]
  val alertCommentSrv = new EdgeSrv[AlertComment, Alert, Comment]

  def createInCase(comment: Comment, `case`: Case with Entity)(implicit
      graph: Graph,
      authContext: AuthContext
  ): Try[Comment with Entity] = {
    // The comment's access and access users come from the case, given whether the comment is
    // external; it also takes all of the case's organisation ids.
    val (accessInCase, accessUsersInCase) = `case`.accessForEntity(comment.isExternal)
    val withAccess                        = comment.copy(access = Some(accessInCase), accessUsers = accessUsersInCase, organisationIds = `case`.organisationIds)
    for {
      createdComment <- createEntity(withAccess)
      _              <- caseCommentSrv.create(CaseComment(), `case`, createdComment)
      _              <- auditSrv.caseComment.create(createdComment, `case`, auditDetails())
      // Assigned with `=` rather than `<-`, so this step cannot fail the result.
      _ = caseSrv.get(`case`).markUpdated.iterate()
    } yield createdComment
  }

  def createInAlert(comment: Comment, alert: Alert with Entity)(implicit
      graph: Graph,
      authContext: AuthContext
  ): Try[Comment with Entity] = {
    // Alert comments get only the alert's single organisation; access fields are left as given.
    val withOrganisation = comment.copy(organisationIds = Set(alert.organisationId))
    for {
      createdComment <- createEntity(withOrganisation)
      _              <- alertCommentSrv.create(AlertComment(), alert, createdComment)
      _              <- auditSrv.alertComment.create(createdComment, alert, auditDetails())
      _ = alertSrv.get(alert).markUpdated.iterate()
    } yield createdComment
  }

  def update(
      comment: Comment with Entity,
      propertyUpdaters: Seq[PropertyUpdater]
  )(implicit graph: Graph, authContext: AuthContext): Try[Comment with Entity] =
    for {
      // The first element of the update result is a traversal over the updated comment; an empty
      // traversal fails with "Comment".
      updateResult <- update(get(comment), propertyUpdaters)
      updatedComment <- updateResult
        ._1
        .getOrFail("Comment")
      _ <- withAudit(
        updatedComment,
        (caze, auditObj) => auditObj.update(updatedComment, caze, auditDetails()),
        (alert, auditObj) => auditObj.update(updatedComment, alert, auditDetails())
      )
    } yield updatedComment

  override def delete(comment: Comment with Entity)(implicit graph: Graph, authContext: AuthContext): Try[Boolean] =
    for {
      // Auditing runs before removal because withAudit finds the parent through the comment's
      // edges. The result is true only if at least one vertex was removed.
      _ <- withAudit(comment, (caze, auditObj) => auditObj.delete(comment, caze), (alert, auditObj) => auditObj.delete(comment, alert))
    } yield get(comment).remove() > 0

  private def withAudit(
      comment: Comment with Entity,
      withCase: (Case with Entity, auditSrv.ObjectAudit[Comment, Case]) => Try[Unit],
      withAlert: (Alert with Entity, auditSrv.ObjectAudit[Comment, Alert]) => Try[Unit]
  )(implicit graph: Graph, authContext: AuthContext): Try[Unit] =
    // Projects the comment and its optional case and alert, marking each parent updated. A case
    // link takes precedence over an alert link, and a comment with neither fails.
    get(comment)
      .project(
        _.by
          .by(_.`case`.markUpdated.option)
          .by(_.alert.markUpdated.option)
      )
      .getOrFail("Comment")
      .flatMap {
        case (_, Some(caze), _) => withCase(caze, auditSrv.caseComment)
        case (_, None, Some(alert)) =>
          withAlert(alert, auditSrv.alertComment)
        case _ => Failure(InternalError("Invalid links for comment"))
      }

  private def auditDetails()(implicit authContext: AuthContext): JsObject = Json.obj("author" -> authContext.userId)

  def isCommentEditableBy(
      commentCreatedBy: String,
      editorId: String,
      editorScopes: Set[Scope],
      sameText: Boolean
  )(
      implicit graph: Graph
  ): Try[Boolean] =
    // The author lookup runs first, so an unknown author fails even when creator and editor are
    // the same. Example: creator "a", editor "b", external author, TheHive scope and unchanged
    // text give true.
    caseSrv
      .userSrv
      .get(EntityIdOrName(commentCreatedBy))
      .getOrFail("User")
      .map { commentAuthor =>
        commentCreatedBy == editorId || (
            commentAuthor.`type` == UserType.External &&
            editorScopes.contains(Scope(Scopes.TheHive)) &&
            sameText
        )
      }

  override def visibleFilter(implicit graph: Graph, authContext: AuthContext): InputFilter =
    // A comment is visible only if both the access filter and the current-organisation filter
    // match.
    AndFilter(
      HasAccess.visibleFilterForAccess(authContext.userId, authContext.hasScope(Scopes.Portal)),
      HasOrganisationIds.visibleFilterForOrganisation(organisationSrv.currentId)
    )

  override def propagateAccess(caze: Case with Entity): Try[Unit] =
    // Copies the case's access and access users onto its comments, filtered by the case's external
    // flag.
    db.tryTransaction { implicit graph =>
      Try {
        caseSrv
          .get(caze)
          .comments
          .filterByExistingExternalAccess(caze.isExternal)
          .update(_.access, caze.access)
          .update(_.accessUsers, caze.accessUsers)
          .iterate()
      }
    }
}
