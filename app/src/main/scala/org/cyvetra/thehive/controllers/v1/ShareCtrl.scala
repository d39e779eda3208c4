/*
 * Exposes sharing for the API: a share links a case to an organisation with a profile, and tasks
 * and observables are shared by linking them to such shares. Each action first resolves its case,
 * task, observable or share with a permission or visibility check, then changes or reads links
 * through the share, case and organisation services, in a write transaction or, for listings, a
 * read-only one. The same class feeds the query API: listShare and getShare start from the visible
 * shares, and page and output render shares through richShare. Every output goes through
 * richShare, which projects each share with its case id and its organisation and profile names.
 */
package org.cyvetra.thehive.controllers.v1

import org.cyvetra.scalligraph.auth.AuthContext
import org.cyvetra.scalligraph.controllers._
import org.cyvetra.scalligraph.models.{Database, Entity}
import org.cyvetra.scalligraph.query.{ParamQuery, PublicProperties, Query, RangeQuery}
import org.cyvetra.scalligraph.traversal.{Converter, Graph, Traversal}
import org.cyvetra.scalligraph.{AuthorizationError, BadRequestError, EntityId, EntityIdOrName, EntityIdOrNameQueryParam, RichSeq}
import org.cyvetra.thehive.CapabilityEndpoint
import org.cyvetra.thehive.controllers.v1.Conversion._
import org.cyvetra.thehive.dto.Permissions
import org.cyvetra.thehive.dto.v1._
import org.cyvetra.thehive.endpoints.v1.{ShareEndpoints, WithIds}
import org.cyvetra.thehive.models._
import org.cyvetra.thehive.services._

import java.util.{Map => JMap}
import scala.util.{Failure, Success, Try}

/** A share with what its output shows: its case, its organisation and its profile */
case class RichShare(share: Share with Entity, caseId: EntityId, organisationName: String, profileName: String)

class ShareCtrl(
    withEndpoint: CapabilityEndpoint,
    properties: Properties,
    db: Database,
    shareSrv: ShareSrv,
    caseSrv: CaseSrv,
    taskSrv: TaskSrv,
    observableSrv: ObservableSrv,
    organisationSrv: OrganisationSrv,
    profileSrv: ProfileSrv
) extends BaseCtrl
    with QueryableCtrl
    with TheHiveOpsNoDeps {

  /**
   * Lazy so that it is built only after the action vals declared further down are set; a strict
   * val here would capture nulls.
   */
  override lazy val actions: Seq[ActionWrapper[_, _]] =
    Seq(
      shareCase,
      setCaseShares,
      shareTask,
      shareObservable,
      listShareCases,
      listShareTasks,
      listShareObservables,
      removeShares,
      removeShare,
      removeSharesFromCase,
      removeTaskShares,
      removeObservableShares,
      updateShare
    )

  /**
   * The four by steps fill the tuple in order (share, case _id, organisation name, profile name),
   * so reordering one breaks the domainMap pattern.
   */
  def richShare(traversal: Traversal.V[Share]): Traversal[RichShare, JMap[String, Any], Converter[RichShare, JMap[String, Any]]] =
    traversal
      .project(_.by.by(_.`case`._id).by(_.organisation.value(_.name)).by(_.profile.value(_.name)))
      .domainMap { case (share, caseId, organisationName, profileName) => RichShare(share, caseId, organisationName, profileName) }

  /** The shares of the cases of the current organisation */
  private def visibleShares(implicit graph: Graph, authContext: AuthContext): Traversal.V[Share] =
    // Each share lookup by id here (getShare, removeShareById, updateShare) starts from this
    // traversal, so a share of a case outside the current organisation is reported as not found.
    organisationSrv.current.cases.visible.shares

  override val entityName: String                 = "share"
  override val publicProperties: PublicProperties = properties.share
  override val initialQuery: Query =
    Query.init[Traversal.V[Share]]("listShare", (graph, authContext) => visibleShares(graph, authContext))
  override val getQuery: ParamQuery[EntityIdOrNameQueryParam] =
    // An id picks among the visible shares; a name gives an empty traversal, so the query yields
    // nothing instead of failing.
    Query.initWithParam[EntityIdOrNameQueryParam, Traversal.V[Share]](
      "getShare",
      (param, graph, authContext) => param.idOrName.fold(visibleShares(graph, authContext).getByIds(_), _ => visibleShares(graph, authContext).empty)
    )
  override def pageQuery: ParamQuery[_] =
    // from and to bound the page; the total is counted only when extraData contains "total", e.g.
    // {"from": 0, "to": 10, "extraData": ["total"]}.
    Query.page[OutputParam, Traversal.V[Share]] {
      case OutputParam(from, to, extraData) => RangeQuery(from, to, extraData.contains("total"))((traversal, _) => richShare(traversal))
    }
  override val outputQuery: Query = Query.output[RichShare, Traversal.V[Share]](richShare)
  /**
   * Steps from shares to their case, tasks, observables or organisation, usable after listShare or
   * getShare in a query.
   */
  override def extraQueries: Seq[ParamQuery[_]] =
    Seq(
      Query[Traversal.V[Share], Traversal.V[Case]]("case", (shares, _) => shares.`case`),
      Query[Traversal.V[Share], Traversal.V[Task]]("tasks", (shares, _) => shares.tasks),
      Query[Traversal.V[Share], Traversal.V[Observable]]("observables", (shares, _) => shares.observables),
      Query[Traversal.V[Share], Traversal.V[Organisation]]("organisation", (shares, _) => shares.organisation)
    )

  /** The organisation, that the current organisation is linked to */
  private def linkedOrganisation(idOrName: EntityIdOrName)(implicit graph: Graph, authContext: AuthContext): Try[Organisation with Entity] =
    // Fails for an organisation that has no link from the current one, which is how sharing with
    // an unlinked organisation is refused.
    organisationSrv.current.links.get(idOrName).getOrFail("Organisation")

  private def shareCaseWith(caze: Case with Entity, shares: Seq[InputShare])(implicit graph: Graph, authContext: AuthContext): Try[Seq[Share with Entity]] =
    // Every input organisation is checked before caseSrv.share is called, so a single unlinked one
    // fails the call with no share created.
    shares
      .toTry(s => linkedOrganisation(EntityIdOrName(s.organisation.value)).map(_ => s))
      .flatMap(checked => caseSrv.share(caze, checked.map(_.toSharingParameter).toMap, None, None))

  /**
   * Runs the traversal to a list, rendering each share through richShare and toOutput.
   */
  private def outputShares(shares: Traversal.V[Share]): Seq[OutputShare] = richShare(shares).toSeq.map(_.toOutput)

  val shareCase: AuthCallableAction[(EntityIdOrName, InputCreateShares), Seq[OutputShare]] =
    withEndpoint(ShareEndpoints.shareCase)
      .authTransaction(db) { implicit request => implicit graph =>
        val (caseId, input) = request.body
        for {
          // The manageShare permission on the case is required to share it.
          caze   <- caseSrv.get(caseId).can(Permissions.manageShare).getOrFail("Case")
          // The created shares are read again by id so their output carries the case, organisation
          // and profile.
          shares <- shareCaseWith(caze, input.shares)
        } yield outputShares(shareSrv.getByIds(shares.map(_._id): _*))
      }

  /** The case is shared with these organisations only (the owner keeps its share) */
  val setCaseShares: AuthCallableAction[(EntityIdOrName, InputCreateShares), Seq[OutputShare]] =
    withEndpoint(ShareEndpoints.setCaseShares)
      .authTransaction(db) { implicit request => implicit graph =>
        val (caseId, input) = request.body
        for {
          caze <- caseSrv.get(caseId).can(Permissions.manageShare).getOrFail("Case")
          // An input counts as wanted when its share flag is absent or true: inputs A (no flag)
          // and B (share false) give {A}.
          wanted = input.shares.filter(_.share.getOrElse(true)).map(_.organisation.value).toSet
          // Only non-owner shares are listed, so the owner's share is never removed below.
          existing <- Try(caseSrv.get(caze).shares.has(_.owner, false).organisation.toSeq)
          // Every organisation that shares the case but is not wanted is unshared.
          _        <- existing.filterNot(o => wanted.contains(o.name)).toTry(shareSrv.unshareCase(caze, _))
          // Organisations that already share the case keep their share; a given profile replaces
          // the current one, no profile leaves it.
          _ <- input.shares.filter(s => existing.exists(_.name == s.organisation.value)).toTry { s =>
            s.profile.fold[Try[Unit]](Success(())) { profileName =>
              for {
                share   <- shareSrv.get(caze, EntityIdOrName(s.organisation.value)).getOrFail("Share")
                profile <- profileSrv.getByName(profileName.value).getOrFail("Profile")
              } yield setProfile(share, profile)
            }
          }
          // The remaining inputs have no non-owner share yet and are created through
          // shareCaseWith, so each must be a linked organisation.
          _ <- shareCaseWith(caze, input.shares.filterNot(s => existing.exists(_.name == s.organisation.value)))
        } yield outputShares(caseSrv.get(caze).shares)
      }

  private def setProfile(share: Share with Entity, profile: Profile with Entity)(implicit graph: Graph, authContext: AuthContext): Unit = {
    // Every ShareProfile edge of the share is dropped before the new one is made, so the share
    // ends with one profile link; a failed creation throws from get, and the caller's Try.map
    // turns that into a Failure.
    shareSrv.get(share).outE[ShareProfile].remove()
    shareSrv.shareProfileSrv.create(ShareProfile(), share, profile).get
    ()
  }

  val shareTask: AuthCallableAction[(EntityIdOrName, InputCreateShare), Unit] =
    withEndpoint(ShareEndpoints.shareTask)
      .authTransaction(db) { implicit request => implicit graph =>
        val (taskId, input) = request.body
        for {
          task <- taskSrv.get(taskId).can(Permissions.manageShare).getOrFail("Task")
          // The task's case is needed because the organisation's share is looked up on the case.
          caze <- taskSrv.get(task).`case`.getOrFail("Case")
          _ <- input.organisations.toTry { org =>
            for {
              // An organisation with no share of the case fails the request; sharing a task never
              // creates a case share.
              share <- shareSrv.get(caze, org).getOrFail("Share")
              _ <-
                if (shareSrv.get(share).tasks.hasId(task._id).exists()) Success(())
                else shareSrv.shareTaskSrv.create(ShareTask(), share, task)
              orgId <- shareSrv.get(share).organisation._id.getOrFail("Organisation")
            } yield taskSrv.get(task).addValueToSet(_.organisationIds, orgId).iterate()
          }
        } yield ()
      }

  val shareObservable: AuthCallableAction[(EntityIdOrName, InputCreateShare), Unit] =
    withEndpoint(ShareEndpoints.shareObservable)
      .authTransaction(db) { implicit request => implicit graph =>
        val (observableId, input) = request.body
        for {
          // Same steps as shareTask, applied to an observable and its ShareObservable links.
          observable <- observableSrv.get(observableId).can(Permissions.manageShare).getOrFail("Observable")
          caze       <- observableSrv.get(observable).`case`.getOrFail("Case")
          _ <- input.organisations.toTry { org =>
            for {
              share <- shareSrv.get(caze, org).getOrFail("Share")
              _ <-
                if (shareSrv.get(share).observables.hasId(observable._id).exists()) Success(())
                else shareSrv.shareObservableSrv.create(ShareObservable(), share, observable)
              orgId <- shareSrv.get(share).organisation._id.getOrFail("Organisation")
            } yield observableSrv.get(observable).addValueToSet(_.organisationIds, orgId).iterate()
          }
        } yield ()
      }

  /** The owner of the case sees all its shares, the other organisations their own */
  private def sharesSeen(shares: Traversal.V[Share], caze: Case with Entity)(implicit graph: Graph, authContext: AuthContext): Traversal.V[Share] =
    if (caseSrv.get(caze).share.has(_.owner, true).exists()) shares else shares.filter(_.organisation.current)

  val listShareCases: AuthCallableAction[EntityIdOrName, Seq[OutputShare]] =
    withEndpoint(ShareEndpoints.listShareCase)
      .authRoTransaction(db) { implicit request => implicit graph =>
        // The case must be visible; sharesSeen then narrows its shares.
        caseSrv.get(request.body).visible.getOrFail("Case").map(caze => outputShares(sharesSeen(caseSrv.get(caze).shares, caze)))
      }

  val listShareTasks: AuthCallableAction[EntityIdOrName, Seq[OutputShare]] =
    withEndpoint(ShareEndpoints.listShareTask)
      .authRoTransaction(db) { implicit request => implicit graph =>
        for {
          task <- taskSrv.get(request.body).visible.getOrFail("Task")
          caze <- taskSrv.get(task).`case`.getOrFail("Case")
        } yield outputShares(sharesSeen(taskSrv.get(task).shares, caze))
      }

  val listShareObservables: AuthCallableAction[EntityIdOrName, Seq[OutputShare]] =
    withEndpoint(ShareEndpoints.listShareObservable)
      .authRoTransaction(db) { implicit request => implicit graph =>
        for {
          observable <- observableSrv.get(request.body).visible.getOrFail("Observable")
          caze       <- observableSrv.get(observable).`case`.getOrFail("Case")
        } yield outputShares(sharesSeen(observableSrv.get(observable).shares, caze))
      }

  private def removeShareById(shareId: EntityIdOrName)(implicit graph: Graph, authContext: AuthContext): Try[Unit] =
    for {
      // Only an id is accepted; a name fails with a bad request.
      share        <- shareId.fold(visibleShares.getByIds(_).getOrFail("Share"), _ => Failure(BadRequestError("A share is given by its id")))
      caze         <- shareSrv.get(share).`case`.getOrFail("Case")
      organisation <- shareSrv.get(share).organisation.getOrFail("Organisation")
      // Removing a share unshares its case from the share's organisation.
      _            <- shareSrv.unshareCase(caze, organisation)
    } yield ()

  val removeShare: AuthCallableAction[EntityIdOrName, Unit] =
    withEndpoint(ShareEndpoints.removeShare)
      .authTransaction(db)(implicit request => implicit graph => removeShareById(request.body))

  val removeShares: AuthCallableAction[WithIds[Unit], Unit] =
    withEndpoint(ShareEndpoints.removeShares)
      .authTransaction(db)(implicit request => implicit graph => request.body.ids.toTry(removeShareById).map(_ => ()))

  val removeSharesFromCase: AuthCallableAction[(EntityIdOrName, InputRemoveShares), Unit] =
    withEndpoint(ShareEndpoints.removeSharesFromCase)
      .authTransaction(db) { implicit request => implicit graph =>
        val (caseId, input) = request.body
        for {
          caze          <- caseSrv.get(caseId).visible.getOrFail("Case")
          // Every organisation is resolved before any unsharing, so an unknown one fails the
          // request before a change.
          organisations <- input.organisations.toTry(organisationSrv.get(_).getOrFail("Organisation"))
          _             <- organisations.toTry(shareSrv.unshareCase(caze, _))
        } yield ()
      }

  /** Removes the links between the shares of the organisations and the task (or observable), except the owner's */
  private def unshare(shares: Traversal.V[Share], organisations: Seq[EntityIdOrName])(
      removeLink: Share with Entity => Unit,
      removeOrganisationId: EntityId => Unit
  )(implicit graph: Graph): Try[Unit] =
    organisations.toTry { org =>
      for {
        organisation <- organisationSrv.get(org).getOrFail("Organisation")
        // The traversal is cloned for each organisation because filter adds steps to it; without
        // the clone the next organisation would be searched on a used traversal.
        share        <- shares.clone().filter(_.organisation.getByIds(organisation._id)).getOrFail("Share")
        // The owner's share is refused and its link kept.
        _            <- if (share.owner) Failure(BadRequestError("The share of the owner can't be removed")) else Success(removeLink(share))
      } yield removeOrganisationId(organisation._id)
    }.map(_ => ())

  val removeTaskShares: AuthCallableAction[(EntityIdOrName, InputRemoveShares), Unit] =
    withEndpoint(ShareEndpoints.removeSharesFromTask)
      .authTransaction(db) { implicit request => implicit graph =>
        val (taskId, input) = request.body
        taskSrv.get(taskId).can(Permissions.manageShare).getOrFail("Task").flatMap { task =>
          // Only the ShareTask edge from the share to this task is removed; the share and its case
          // link stay.
          unshare(taskSrv.get(task).shares, input.organisations)(
            share => shareSrv.get(share).outE[ShareTask].filter(_.inV.hasId(task._id)).remove(),
            orgId => taskSrv.get(task).removeValueFromSet(_.organisationIds, orgId).iterate()
          )
        }
      }

  val removeObservableShares: AuthCallableAction[(EntityIdOrName, InputRemoveShares), Unit] =
    withEndpoint(ShareEndpoints.removeSharesFromObservable)
      .authTransaction(db) { implicit request => implicit graph =>
        val (observableId, input) = request.body
        observableSrv.get(observableId).can(Permissions.manageShare).getOrFail("Observable").flatMap { observable =>
          // Only the ShareObservable edge to this observable is removed.
          unshare(observableSrv.get(observable).shares, input.organisations)(
            share => shareSrv.get(share).outE[ShareObservable].filter(_.inV.hasId(observable._id)).remove(),
            orgId => observableSrv.get(observable).removeValueFromSet(_.organisationIds, orgId).iterate()
          )
        }
      }

  val updateShare: AuthCallableAction[(EntityIdOrName, InputUpdateShare), Unit] =
    withEndpoint(ShareEndpoints.update)
      .authTransaction(db) { implicit request => implicit graph =>
        val (shareId, input) = request.body
        for {
          share <- shareId.fold(visibleShares.getByIds(_).getOrFail("Share"), _ => Failure(BadRequestError("A share is given by its id")))
          caze  <- shareSrv.get(share).`case`.getOrFail("Case")
          // manageShare is checked on the share's case, and the owner's share keeps its profile.
          _ <-
            if (!caseSrv.get(caze).can(Permissions.manageShare).exists()) Failure(AuthorizationError(s"You are not allowed to change the shares of case #${caze.number}"))
            else if (share.owner) Failure(BadRequestError("The profile of the owner's share can't be changed"))
            else Success(())
          profile <- profileSrv.getByName(input.profile.value).getOrFail("Profile")
        } yield setProfile(share, profile)
      }
}
