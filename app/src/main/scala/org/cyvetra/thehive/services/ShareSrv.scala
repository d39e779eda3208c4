package org.cyvetra.thehive.services

import org.cyvetra.scalligraph.auth.AuthContext
import org.cyvetra.scalligraph.models.Entity
import org.cyvetra.scalligraph.services.{EdgeSrv, VertexSrv}
import org.cyvetra.scalligraph.traversal.{Graph, Traversal}
import org.cyvetra.scalligraph.{AuthorizationError, BadRequestError, EntityIdOrName, RichSeq}
import org.cyvetra.thehive.dto.Permissions
import org.cyvetra.thehive.models._
import org.cyvetra.thehive.services.audits.AuditSrv
import play.api.libs.json.Json

import scala.util.{Failure, Success, Try}

/**
 * The shares of the cases: an organisation sees a case, and those of its tasks and observables that
 * are shared with it, through its share, whose profile says what it may do there.
 */
class ShareSrv(auditSrv: AuditSrv, organisationSrv: => OrganisationSrv, caseSrv: => CaseSrv) extends VertexSrv[Share] with TheHiveOpsNoDeps {
  val organisationShareSrv = new EdgeSrv[OrganisationShare, Organisation, Share]
  val shareProfileSrv      = new EdgeSrv[ShareProfile, Share, Profile]
  val shareCaseSrv         = new EdgeSrv[ShareCase, Share, Case]
  val shareTaskSrv         = new EdgeSrv[ShareTask, Share, Task]
  val shareObservableSrv   = new EdgeSrv[ShareObservable, Share, Observable]

  /** The share of the case with the organisation */
  def get(`case`: Case with Entity, organisation: EntityIdOrName)(implicit graph: Graph): Traversal.V[Share] =
    caseSrv.get(`case`).shares.filter(_.organisation.get(organisation))

  /** Shares the case with the organisation (the owner's share when owner), and its tasks and observables too */
  def shareCase(owner: Boolean, `case`: Case with Entity, organisation: Organisation with Entity, profile: Profile with Entity)(implicit
      graph: Graph,
      authContext: AuthContext
  ): Try[Share with Entity] =
    get(`case`, organisation._id).headOption() match {
      case Some(_) => Failure(BadRequestError(s"Case #${`case`.number} is already shared with organisation ${organisation.name}"))
      case None =>
        val tasks       = caseSrv.get(`case`).tasks.toSeq
        val observables = caseSrv.get(`case`).allObservables.toSeq
        for {
          share <- createEntity(Share(owner))
          _     <- organisationShareSrv.create(OrganisationShare(), organisation, share)
          _     <- shareCaseSrv.create(ShareCase(), share, `case`)
          _     <- shareProfileSrv.create(ShareProfile(), share, profile)
          _     <- tasks.toTry(shareTaskSrv.create(ShareTask(), share, _))
          _     <- observables.toTry(shareObservableSrv.create(ShareObservable(), share, _))
          _ = get(share).tasks.addValueToSet(_.organisationIds, organisation._id).iterate()
          _ = get(share).observables.addValueToSet(_.organisationIds, organisation._id).iterate()
          _     <- caseSrv.get(`case`).addValueToSet(_.organisationIds, organisation._id).getOrFail("Case")
          _     <- if (owner) Success(()) else auditSrv.share.create(share, `case`, Json.obj("organisation" -> organisation.name, "profile" -> profile.name))
        } yield share
    }

  /** The shares that get the new tasks (or observables) of the case: the owner's and those that share them automatically */
  def autoShares(`case`: Case with Entity, forTasks: Boolean)(implicit graph: Graph): Seq[Share with Entity] =
    graph.V[Case](`case`._id).shares.toSeq.filter(s => s.owner || (if (forTasks) s.taskRule else s.observableRule) == Share.autoShare)

  /** Shares the task with each organisation that the case is shared with */
  def addTaskShares(task: Task with Entity, shares: Seq[Share with Entity])(implicit graph: Graph, authContext: AuthContext): Try[Unit] =
    shares.toTry(share => shareTaskSrv.create(ShareTask(), share, task)).map(_ => ())

  def addObservableShares(observable: Observable with Entity, shares: Seq[Share with Entity])(implicit graph: Graph, authContext: AuthContext): Try[Unit] =
    shares.toTry(share => shareObservableSrv.create(ShareObservable(), share, observable)).map(_ => ())

  /** Removes the share of an organisation that is not the owner of the case */
  def unshareCase(`case`: Case with Entity, organisation: Organisation with Entity)(implicit graph: Graph, authContext: AuthContext): Try[Unit] =
    get(`case`, organisation._id).getOrFail("Share").flatMap {
      case share if share.owner => Failure(BadRequestError("The share of the owner of the case can't be removed"))
      case share if !caseSrv.get(`case`).can(Permissions.manageShare).exists() =>
        Failure(AuthorizationError(s"You are not allowed to remove the share of case #${`case`.number}"))
      case share =>
        for {
          _ <- auditSrv.share.delete(share, `case`, Some(Json.obj("organisation" -> organisation.name)))
          _ = get(share).tasks.removeValueFromSet(_.organisationIds, organisation._id).iterate()
          _ = get(share).observables.removeValueFromSet(_.organisationIds, organisation._id).iterate()
          _ <- Try(get(share).remove())
          _ <- caseSrv.get(`case`).removeValueFromSet(_.organisationIds, organisation._id).getOrFail("Case")
        } yield ()
    }
}
