/*
 * Provides extension methods on graph traversals of each model: navigation along named edges,
 * lookups by id or name, visibility and permission filters for the current AuthContext, and
 * projections into Rich view objects. Every share-based visible or can filter rests on three
 * private helpers: inCurrentOrganisation, currentShares and sharesWith. A change to how those
 * helpers resolve the current organisation or a share's profile therefore changes all of those
 * filters. TheHiveOpsNoDeps needs no service and is also an object, so it can be imported.
 * SlaRuleOps needs an OrganisationSrv, and TheHiveOps adds similarity searches on top. Most
 * methods only build traversals, but those that call exists, headOption or toSeq query the graph
 * at once.
 */
package org.cyvetra.thehive.services

import org.apache.tinkerpop.gremlin.process.traversal.P
import org.apache.tinkerpop.gremlin.structure.Vertex
import org.cyvetra.scalligraph.auth.{AuthContext, Permission}
import org.cyvetra.scalligraph.models.Entity
import org.cyvetra.scalligraph.services.PredicateOps
import org.cyvetra.scalligraph.traversal.{Converter, Traversal}
import org.cyvetra.scalligraph.{EntityId, EntityIdOrName}
import org.cyvetra.thehive.dto.Permissions
import org.cyvetra.thehive.models._
import org.cyvetra.thehive.services.HasAccessOps._
import org.cyvetra.thehive.services.audits.{AuditVisibility, AuditWithContext}

import java.util.{Map => JMap}
import scala.util.Try

/**
 * The operations on the traversals of the models that need no service. Visibility follows the
 * graph: an organisation sees a case, and the tasks and observables of the case, through its share
 * (organisation -> share -> case), whose profile says what it may do there; it sees the alerts
 * linked to it.
 */
trait TheHiveOpsNoDeps extends PredicateOps {
  /**
   * The element type is A, while the underlying graph value is the map that a project step
   * produces; the converter turns that map into A.
   */
  type RichTraversal[A] = Traversal[A, JMap[String, Any], Converter[A, JMap[String, Any]]]

  /** Sums the counts of the checks that share a key */
  implicit class CheckStatsOps(stats: Map[String, Long]) {
    /**
     * Keys missing from stats start at 0. For example, Map("a" -> 1) <+> Map("a" -> 2, "b" -> 3)
     * gives Map("a" -> 3, "b" -> 3).
     */
    def <+>(other: Map[String, Long]): Map[String, Long] =
      other.foldLeft(stats) { case (acc, (k, v)) => acc.updated(k, acc.getOrElse(k, 0L) + v) }
  }

  /** The elements that one of the functions gives, each a vertex traversal */
  protected def union[A <: Product, B <: Product](traversal: Traversal.V[A])(f: (Traversal.V[A] => Traversal.V[B])*)(implicit
      modelA: org.cyvetra.scalligraph.models.Model.Vertex[A],
      modelB: org.cyvetra.scalligraph.models.Model.Vertex[B]
  ): Traversal.V[B] =
    // Drops the typed converters so that unionFlat works on raw vertices. Each function gets the
    // branch retyped as A, and the merged result is retyped as B. The result can hold the same
    // vertex more than once, which is why visibleOrganisations applies dedup.
    traversal.unsetConverter.unionFlat[Vertex, Vertex](f.map(g => (t: Traversal.Identity[Vertex]) => g(t.v[A]).unsetConverter): _*).v[B]

  /** The id of the organisation of the request */
  protected def currentOrganisationId(traversal: Traversal.Unk)(implicit authContext: AuthContext): Option[EntityId] =
    // An id in the AuthContext is returned as it is, with no check that the organisation exists. A
    // name is resolved with a graph query and gives None when no organisation carries it.
    authContext.organisation.fold(Some(_), name => traversal.graph.V[Organisation]().has(_.name, name)._id.headOption())

  private def inCurrentOrganisation(traversal: Traversal.V[Organisation])(implicit authContext: AuthContext): Traversal.V[Organisation] =
    // Keeps the organisations whose id equals the context's id, or whose name equals the context's
    // name, depending on which of the two the AuthContext holds.
    authContext.organisation.fold(id => traversal.getByIds(id), name => traversal.has(_.name, name))

  /** Shares of the current organisation */
  private def currentShares(traversal: Traversal.V[Share])(implicit authContext: AuthContext): Traversal.V[Share] =
    // A share belongs to the current organisation when the organisation at the other end of its
    // incoming OrganisationShare edge is the current one.
    traversal.filter(t => inCurrentOrganisation(t.in[OrganisationShare].v[Organisation]))

  /** Shares of the current organisation whose profile grants the permission, when the user has it */
  private def sharesWith(traversal: Traversal.V[Share], permission: Permission)(implicit authContext: AuthContext): Traversal.V[Share] =
    // Two conditions must both hold: the user's own permissions include the permission, and the
    // share's profile lists it. When the user lacks it, an empty traversal is returned without
    // looking at any share.
    if (authContext.isPermitted(permission)) currentShares(traversal).filter(_.out[ShareProfile].v[Profile].hasEq(_.permissions, permission))
    else traversal.empty

  implicit class OrganisationOpsDefs(traversal: Traversal.V[Organisation]) {
    def get(idOrName: EntityIdOrName): Traversal.V[Organisation] = idOrName.fold(traversal.getByIds(_), getByName)
    def getByName(name: String): Traversal.V[Organisation]       = traversal.has(_.name, name)
    def current(implicit authContext: AuthContext): Traversal.V[Organisation] = inCurrentOrganisation(traversal)
    /**
     * Runs a query at once; true when any organisation of the traversal is the administration
     * organisation.
     */
    def isAdmin: Boolean                                          = traversal.has(_.name, Organisation.administration.name).exists()
    def notAdmin: Traversal.V[Organisation]                       = traversal.has(_.name, P.neq(Organisation.administration.name))
    def isNotLocked: Traversal.V[Organisation]                    = traversal.has(_.locked, false)
    def shares: Traversal.V[Share]                                = traversal.out[OrganisationShare].v[Share]
    def cases: Traversal.V[Case]                                  = shares.out[ShareCase].v[Case]
    def alerts: Traversal.V[Alert]                                = traversal.in[AlertOrganisation].v[Alert]
    /**
     * dedup, because a user reached through several roles or several organisations would otherwise
     * appear once per path.
     */
    def users: Traversal.V[User]                                  = traversal.in[RoleOrganisation].in[UserRole].v[User].dedup
    def roles: Traversal.V[Role]                                  = traversal.in[RoleOrganisation].v[Role]
    def pages: Traversal.V[Page]                                  = traversal.out[OrganisationPage].v[Page]
    def attachments: Traversal.V[Attachment]                      = traversal.out[OrganisationAttachment].v[Attachment]
    def caseTemplates: Traversal.V[CaseTemplate]                  = traversal.in[CaseTemplateOrganisation].v[CaseTemplate]
    def dashboards: Traversal.V[Dashboard]                        = traversal.out[OrganisationDashboard].v[Dashboard]
    def links: Traversal.V[Organisation]                          = traversal.out[OrganisationOrganisation].v[Organisation]

    /** The current organisation and the organisations it is linked to */
    def visibleOrganisations(implicit authContext: AuthContext): Traversal.V[Organisation] =
      // The current organisation plus its outgoing OrganisationOrganisation links; dedup drops
      // repeats when the same organisation is reached by both branches.
      union(traversal)(_.current, _.current.links).dedup

    def richOrganisation: RichTraversal[RichOrganisation] =
      // Pairs each organisation with the list of organisations it links to.
      traversal.project(_.by.by(_.links.fold)).domainMap { case (organisation, links) => RichOrganisation(organisation, links) }
  }

  implicit class UserOpsDefs(traversal: Traversal.V[User]) {
    def get(idOrName: EntityIdOrName): Traversal.V[User] = idOrName.fold(traversal.getByIds(_), getByName)
    def getByName(login: String): Traversal.V[User]      = traversal.has(_.login, login)
    /**
     * The current user is matched by login against authContext.userId.
     */
    def current(implicit authContext: AuthContext): Traversal.V[User] = getByName(authContext.userId)
    def isNotLocked: Traversal.V[User]                   = traversal.has(_.locked, false)
    def normal: Traversal.V[User]                        = traversal.has(_.`type`, UserType.Normal)
    def service: Traversal.V[User]                       = traversal.has(_.`type`, UserType.Service)
    def external: Traversal.V[User]                      = traversal.has(_.`type`, UserType.External)
    def roles: Traversal.V[Role]                         = traversal.out[UserRole].v[Role]
    def organisations: Traversal.V[Organisation]         = roles.out[RoleOrganisation].v[Organisation].dedup
    def profiles: Traversal.V[Profile]                   = roles.out[RoleProfile].v[Profile]
    def temporaryAttachments: Traversal.V[Attachment]    = traversal.out[UserTemporaryAttachment].v[Attachment]
    def dashboards: Traversal.V[Dashboard]               = traversal.in[DashboardUser].v[Dashboard]

    /**
     * A val of the implicit wrapper, so this list is rebuilt each time a traversal is converted to
     * UserOpsDefs.
     */
    private val licensedPermissions: Seq[String] = Permissions.list.filter(_.consumesLicense).map(_.name).toSeq

    /** Users with a profile that gives a permission consuming the licence, outside the admin organisation */
    def licensed: Traversal.V[User] =
      // A user counts when at least one of its roles, in an organisation other than the
      // administration one, has a profile holding any licence-consuming permission. unlicensed
      // keeps exactly the users this filter rejects.
      traversal.filter(_.roles.filter(_.out[RoleOrganisation].v[Organisation].notAdmin).out[RoleProfile].v[Profile].has(_.permissions, P.within(licensedPermissions: _*)))
    def unlicensed: Traversal.V[User] =
      traversal.filterNot(_.roles.filter(_.out[RoleOrganisation].v[Organisation].notAdmin).out[RoleProfile].v[Profile].has(_.permissions, P.within(licensedPermissions: _*)))

    /** Users who have a profile with permissions in an organisation that is not locked (with a permission consuming the licence if licensedOnly) */
    def activeProfiles(licensedOnly: Boolean): Traversal.V[User] =
      // Roles in locked organisations are ignored. Without licensedOnly, any profile that has a
      // permissions value at all makes the user active.
      traversal.filter { t =>
        val profiles = t.roles.filter(_.out[RoleOrganisation].v[Organisation].isNotLocked).out[RoleProfile].v[Profile]
        if (licensedOnly) profiles.has(_.permissions, P.within(licensedPermissions: _*)) else profiles.has(_.permissions)
      }

    /** For each user, its organisations with the name of its profile in each */
    def organisationWithRole: RichTraversal[Seq[(RichOrganisation, String)]] =
      // Projecting with a single by gives a one-element tuple, which domainMap unwraps with _._1.
      // Each role yields the pair of its rich organisation and its profile's name.
      traversal.project(
        _.by(
          _.roles
            .project(_.by(_.out[RoleOrganisation].v[Organisation].richOrganisation).by(_.out[RoleProfile].v[Profile].value(_.name)))
            .fold
        )
      ).domainMap(_._1)

    /** The profile of the users in the organisation */
    def profile(organisation: EntityIdOrName): Traversal.V[Profile] =
      // The organisation can be given by id or by name, because OrganisationOpsDefs.get accepts
      // either.
      roles.filter(_.out[RoleOrganisation].v[Organisation].get(organisation)).out[RoleProfile].v[Profile]

    def role(organisation: EntityIdOrName): Traversal.V[Role] = roles.filter(_.out[RoleOrganisation].v[Organisation].get(organisation))

    /** The permissions of the users in the organisation */
    def permissions(organisation: EntityIdOrName): Traversal[Permission, String, Converter[Permission, String]] =
      // Yields one element per permission of the matching profiles; it is empty when the users
      // have no role in that organisation.
      profile(organisation).value(_.permissions)

    /** Users who share an organisation with the current user */
    def visible(implicit authContext: AuthContext): Traversal.V[User] =
      // A user is kept when any of its organisations is the current organisation or one linked
      // from it.
      traversal.filter(_.organisations.visibleOrganisations)
  }

  implicit class RoleOpsDefs(traversal: Traversal.V[Role]) {
    def organisation: Traversal.V[Organisation] = traversal.out[RoleOrganisation].v[Organisation]
    def profile: Traversal.V[Profile]           = traversal.out[RoleProfile].v[Profile]
    def user: Traversal.V[User]                 = traversal.in[UserRole].v[User]
  }

  implicit class ProfileOpsDefs(traversal: Traversal.V[Profile]) {
    def get(idOrName: EntityIdOrName): Traversal.V[Profile] = idOrName.fold(traversal.getByIds(_), getByName)
    def getByName(name: String): Traversal.V[Profile]       = traversal.has(_.name, name)
    def roles: Traversal.V[Role]                             = traversal.in[RoleProfile].v[Role]
    def shares: Traversal.V[Share]                           = traversal.in[ShareProfile].v[Share]
  }

  implicit class ShareOpsDefs(traversal: Traversal.V[Share]) {
    def case_ : Traversal.V[Case]               = traversal.out[ShareCase].v[Case]
    /**
     * Alias of case_, for callers that use the backquoted name.
     */
    def `case`: Traversal.V[Case]               = case_
    def organisation: Traversal.V[Organisation] = traversal.in[OrganisationShare].v[Organisation]
    def profile: Traversal.V[Profile]           = traversal.out[ShareProfile].v[Profile]
    def tasks: Traversal.V[Task]                = traversal.out[ShareTask].v[Task]
    def observables: Traversal.V[Observable]    = traversal.out[ShareObservable].v[Observable]
    def caseReports: Traversal.V[CaseReport]    = traversal.out[ShareCaseReport].v[CaseReport]
    def current(implicit authContext: AuthContext): Traversal.V[Share] = currentShares(traversal)
    /**
     * Same rule as sharesWith: the user's permission together with the share profile's permission,
     * restricted to the current organisation's shares.
     */
    def can(permission: Permission)(implicit authContext: AuthContext): Traversal.V[Share] = sharesWith(traversal, permission)
  }

  implicit class CaseOpsDefs(traversal: Traversal.V[Case]) {
    def get(idOrName: EntityIdOrName): Traversal.V[Case] =
      // A name is taken as the case number. For example, "42" looks up number 42, while "abc"
      // fails toInt and gives an empty traversal rather than an error.
      idOrName.fold(traversal.getByIds(_), name => Try(name.toInt).fold(_ => traversal.empty, getByNumber))
    def getByNumber(number: Int): Traversal.V[Case] = traversal.has(_.number, number)

    def shares: Traversal.V[Share]               = traversal.in[ShareCase].v[Share]
    def organisations: Traversal.V[Organisation] = shares.in[OrganisationShare].v[Organisation]
    /**
     * dedup, because one task linked from several shares of the case would otherwise repeat.
     */
    def tasks: Traversal.V[Task]                 = shares.out[ShareTask].v[Task].dedup
    def observables(implicit authContext: AuthContext): Traversal.V[Observable] =
      // Only through the current organisation's share. allObservables instead goes through every
      // share and removes duplicates.
      currentShares(shares).out[ShareObservable].v[Observable]
    def allObservables: Traversal.V[Observable]  = shares.out[ShareObservable].v[Observable].dedup
    def comments: Traversal.V[Comment]           = traversal.out[CaseComment].v[Comment]
    def alert: Traversal.V[Alert]                = traversal.in[AlertCase].v[Alert]
    def allComments: Traversal.V[Comment] =
      // Also collects the comments of the alerts that were turned into this case, through
      // AlertCase and then AlertComment.
      traversal.unionFlat(_.out[CaseComment], _.in[AlertCase].out[AlertComment]).v[Comment]
    def attachments: Traversal.V[Attachment]     = traversal.out[CaseAttachment].v[Attachment]
    def procedure: Traversal.V[Procedure]        = traversal.out[CaseProcedure].v[Procedure]
    def pages: Traversal.V[Page]                 = traversal.out[CasePage].v[Page]
    def customEvents: Traversal.V[CustomEvent]   = traversal.out[CaseCustomEvent].v[CustomEvent]
    def caseReports: Traversal.V[CaseReport]     = shares.out[ShareCaseReport].v[CaseReport]
    def caseTemplate: Traversal.V[CaseTemplate]  = traversal.out[CaseCaseTemplate].v[CaseTemplate]
    def status: Traversal.V[CaseStatus]          = traversal.out[CaseCaseStatus].v[CaseStatus]

    def visible(implicit authContext: AuthContext): Traversal.V[Case] =
      // A case is visible when the current organisation holds a share on it; the result is then
      // also filtered by visibleByAccess.
      traversal.filter(t => currentShares(t.in[ShareCase].v[Share])).visibleByAccess(authContext)

    /** The cases where the profile of the current organisation grants the permission */
    def can(permission: Permission)(implicit authContext: AuthContext): Traversal.V[Case] =
      // Like visible, but the current organisation's share must also grant the permission, and the
      // user must hold it.
      traversal.filter(t => sharesWith(t.in[ShareCase].v[Share], permission)).visibleByAccess(authContext)

    def share(implicit authContext: AuthContext): Traversal.V[Share] = currentShares(shares)

    /** The permissions of the current user on the case: those of its profile in the share of its organisation */
    def userPermissions(implicit authContext: AuthContext): Traversal[Set[Permission], JMap[String, Any], Converter[Set[Permission], JMap[String, Any]]] =
      // The profile's permissions are intersected with the user's own permissions, so both must
      // grant a permission for it to count. For example, profile {manageTask, manageObservable}
      // and user {manageTask} give {manageTask}. With no share of the current organisation, the
      // set is empty.
      traversal
        .project(_.by(t => currentShares(t.in[ShareCase].v[Share]).out[ShareProfile].v[Profile].value(_.permissions).fold))
        .domainMap(_._1.toSet.intersect(authContext.permissions))

    def richCase(implicit authContext: AuthContext): RichTraversal[RichCase] =
      // Computes the same permission set as userPermissions and stores it with the case.
      traversal
        .project(_.by.by(t => currentShares(t.in[ShareCase].v[Share]).out[ShareProfile].v[Profile].value(_.permissions).fold))
        .domainMap { case (c, permissions) => RichCase(c, permissions.toSet.intersect(authContext.permissions)) }

    /**
     * No share lookup is made, so the permission set is always empty.
     */
    def richCaseWithoutPerms: Traversal[RichCase, Vertex, Converter[RichCase, Vertex]] = traversal.domainMap(c => RichCase(c, Set.empty))

    def richCaseWithCustomRenderer[D, G, C <: Converter[D, G]](f: Traversal.V[Case] => Traversal[D, G, C])(implicit
        authContext: AuthContext
    ): RichTraversal[(RichCase, D)] =
      traversal
        .project(_.by.by(t => currentShares(t.in[ShareCase].v[Share]).out[ShareProfile].v[Profile].value(_.permissions).fold).by(f))
        .domainMap { case (c, permissions, d) => RichCase(c, permissions.toSet.intersect(authContext.permissions)) -> d }

    def caseWithCustomRenderer[D, G, C <: Converter[D, G]](f: Traversal.V[Case] => Traversal[D, G, C]): RichTraversal[(Case with Entity, D)] =
      traversal.project(_.by.by(f))
  }

  implicit class AlertOpsDefs(traversal: Traversal.V[Alert]) {
    /**
     * Alerts can only be found by id; a name always gives an empty traversal.
     */
    def get(idOrName: EntityIdOrName): Traversal.V[Alert] = idOrName.fold(traversal.getByIds(_), _ => traversal.empty)
    def organisation: Traversal.V[Organisation]          = traversal.out[AlertOrganisation].v[Organisation]
    def `case`: Traversal.V[Case]                        = traversal.out[AlertCase].v[Case]
    def case_ : Traversal.V[Case]                        = `case`
    def observables: Traversal.V[Observable]             = traversal.out[AlertObservable].v[Observable]
    def procedures: Traversal.V[Procedure]               = traversal.out[AlertProcedure].v[Procedure]
    def comments: Traversal.V[Comment]                   = traversal.out[AlertComment].v[Comment]
    def attachments: Traversal.V[Attachment]             = traversal.out[AlertAttachment].v[Attachment]
    def status: Traversal.V[AlertStatus]                 = traversal.out[AlertAlertStatus].v[AlertStatus]

    def getBySourceId(`type`: String, source: String, sourceRef: String): Traversal.V[Alert] =
      traversal.has(_.`type`, `type`).has(_.source, source).has(_.sourceRef, sourceRef)

    /**
     * An alert is visible when it is linked to the current organisation; no share or profile is
     * involved.
     */
    def visible(implicit authContext: AuthContext): Traversal.V[Alert] = traversal.filter(t => inCurrentOrganisation(t.organisation))

    def can(permission: Permission)(implicit authContext: AuthContext): Traversal.V[Alert] =
      // Only the user's own permission is checked, since no profile sits between an alert and its
      // organisation.
      if (authContext.isPermitted(permission)) visible else traversal.empty

    /**
     * With no permission given, this falls back to plain visibility.
     */
    def canOrVisible(permission: Option[Permission])(implicit authContext: AuthContext): Traversal.V[Alert] = permission.fold(visible)(can)

    def richAlert: RichTraversal[RichAlert] =
      // The case number and title are filled only when the alert has been linked to a case;
      // otherwise both are None.
      traversal
        .project(_.by.by(_.`case`.option))
        .domainMap { case (alert, caze) => RichAlert(alert, caze.map(_.number), caze.map(_.title), 0) }

    def richAlertWithCustomRenderer[D, G, C <: Converter[D, G]](f: Traversal.V[Alert] => Traversal[D, G, C]): RichTraversal[(RichAlert, D)] =
      traversal
        .project(_.by.by(_.`case`.option).by(f))
        .domainMap { case (alert, caze, d) => RichAlert(alert, caze.map(_.number), caze.map(_.title), 0) -> d }

    def alertWithCustomRenderer[D, G, C <: Converter[D, G]](f: Traversal.V[Alert] => Traversal[D, G, C]): RichTraversal[(Alert with Entity, D)] =
      traversal.project(_.by.by(f))
  }

  implicit class CaseStatusOpsDefs(traversal: Traversal.V[CaseStatus]) {
    def getByName(name: String): Traversal.V[CaseStatus] = traversal.has(_.value, name)
    def cases: Traversal.V[Case]                         = traversal.in[CaseCaseStatus].v[Case]

    /** Whether the status may be deleted: not built in and set on no case */
    def canDelete: Traversal[Boolean, JMap[String, Any], Converter[Boolean, JMap[String, Any]]] =
      // limit(1).count gives 0 or 1, so the query stops at the first case that uses the status.
      // The built-in values in CaseStatus.initialValues are never deletable, even when no case
      // uses them.
      traversal
        .project(_.by(_.value(_.value)).by(_.cases.limit(1).count))
        .domainMap { case (value, used) => used == 0 && !CaseStatus.initialValues.exists(_.value == value) }

    def caseStatusWithCustomRenderer[D, G, C <: Converter[D, G]](f: Traversal.V[CaseStatus] => Traversal[D, G, C]): RichTraversal[(CaseStatus with Entity, D)] =
      traversal.project(_.by.by(f))
  }

  /** The alert statuses as the v1 API lists them (their lookups are in AlertStatusOps) */
  implicit class AlertStatusRenderOpsDefs(traversal: Traversal.V[AlertStatus]) {

    /** Whether the status may be deleted: not built in and set on no alert */
    def canDelete: Traversal[Boolean, JMap[String, Any], Converter[Boolean, JMap[String, Any]]] =
      // Same rule as for case statuses: deletable only when unused and not among the
      // AlertStatus.initialValues.
      traversal
        .project(_.by(_.value(_.value)).by(_.in[AlertAlertStatus].limit(1).count))
        .domainMap { case (value, used) => used == 0 && !AlertStatus.initialValues.exists(_.value == value) }

    def alertStatusWithCustomRenderer[D, G, C <: Converter[D, G]](f: Traversal.V[AlertStatus] => Traversal[D, G, C]): RichTraversal[(AlertStatus with Entity, D)] =
      traversal.project(_.by.by(f))
  }

  implicit class ImpactStatusOpsDefs(traversal: Traversal.V[ImpactStatus]) {
    def getByName(name: String): Traversal.V[ImpactStatus] = traversal.has(_.value, name)
  }

  implicit class ObservableOpsNoDepsDefs(traversal: Traversal.V[Observable]) {
    def shares: Traversal.V[Share]                     = traversal.in[ShareObservable].v[Share]
    /**
     * dedup, because an observable shared through several shares of one case reaches that case
     * more than once.
     */
    def `case`: Traversal.V[Case]                      = shares.out[ShareCase].v[Case].dedup
    def case_ : Traversal.V[Case]                      = `case`
    def alert: Traversal.V[Alert]                      = traversal.in[AlertObservable].v[Alert]
    def attachments: Traversal.V[Attachment]           = traversal.out[ObservableAttachment].v[Attachment]
    def attachmentHash: Traversal.V[AttachmentHash]    = traversal.out[ObservableAttachmentHash].v[AttachmentHash]
    def reportTags: Traversal.V[ReportTag]             = traversal.out[ObservableReportTag].v[ReportTag]
    def organisations: Traversal.V[Organisation] =
      // Includes both the organisations sharing the observable's case and the organisations of the
      // alert that holds it.
      traversal.unionFlat(_.in[ShareObservable].in[OrganisationShare], _.in[AlertObservable].out[AlertOrganisation]).v[Organisation].dedup

    def visible(implicit authContext: AuthContext): Traversal.V[Observable] =
      // An observable is visible when it is in a case share of the current organisation, or in an
      // alert of the current organisation; visibleByAccess then also applies.
      traversal
        .filter(_.or(t => currentShares(t.in[ShareObservable].v[Share]), t => inCurrentOrganisation(t.in[AlertObservable].out[AlertOrganisation].v[Organisation])))
        .visibleByAccess(authContext)

    def can(permission: Permission)(implicit authContext: AuthContext): Traversal.V[Observable] =
      // The user's permission is checked first. After that, the case branch also needs the share
      // profile to grant the permission, while the alert branch needs only the organisation to
      // match.
      if (!authContext.isPermitted(permission)) traversal.empty
      else
        traversal
          .filter(_.or(t => sharesWith(t.in[ShareObservable].v[Share], permission), t => inCurrentOrganisation(t.in[AlertObservable].out[AlertOrganisation].v[Organisation])))
          .visibleByAccess(authContext)

    def richObservable: RichTraversal[RichObservable] =
      traversal
        .project(_.by.by(_.attachments.option).by(_.reportTags.fold))
        .domainMap { case (observable, attachment, reportTags) => RichObservable(observable, attachment, None, None, reportTags) }
  }

  implicit class TaskOpsDefs(traversal: Traversal.V[Task]) {
    def shares: Traversal.V[Share]               = traversal.in[ShareTask].v[Share]
    def `case`: Traversal.V[Case]                = shares.out[ShareCase].v[Case].dedup
    def case_ : Traversal.V[Case]                = `case`
    def caseTemplate: Traversal.V[CaseTemplate]  = traversal.in[CaseTemplateTask].v[CaseTemplate]
    def logs: Traversal.V[Log]                   = traversal.out[TaskLog].v[Log]
    def organisations: Traversal.V[Organisation] = shares.in[OrganisationShare].v[Organisation].dedup

    def visible(implicit authContext: AuthContext): Traversal.V[Task] =
      // Besides shared tasks, tasks of case templates belonging to the current organisation are
      // visible; those hang on a template, not on a share.
      traversal.filter(_.or(t => currentShares(t.in[ShareTask].v[Share]), t => inCurrentOrganisation(t.in[CaseTemplateTask].out[CaseTemplateOrganisation].v[Organisation])))

    def can(permission: Permission)(implicit authContext: AuthContext): Traversal.V[Task] =
      // Only the share branch exists here, so template tasks never pass can.
      traversal.filter(t => sharesWith(t.in[ShareTask].v[Share], permission))

    /** Whether the current organisation must act on the task */
    def actionRequired(implicit authContext: AuthContext): Traversal[Boolean, JMap[String, Any], Converter[Boolean, JMap[String, Any]]] =
      // True when any share of the current organisation linking the task has actionRequired set to
      // true. With no such share, the folded list is empty and the result is false.
      traversal.project(_.by(t => currentShares(t.in[ShareTask].v[Share]).value(_.actionRequired).fold)).domainMap(_._1.contains(true))

    def richTask(implicit authContext: AuthContext): Traversal[RichTask, Vertex, Converter[RichTask, Vertex]] = traversal.domainMap(RichTask)
    def richTaskWithoutActionRequired: Traversal[RichTask, Vertex, Converter[RichTask, Vertex]] = traversal.domainMap(RichTask)
  }

  implicit class LogOpsDefs(traversal: Traversal.V[Log]) {
    def task: Traversal.V[Task]              = traversal.in[TaskLog].v[Task]
    def `case`: Traversal.V[Case]            = task.`case`
    def case_ : Traversal.V[Case]            = `case`
    def attachments: Traversal.V[Attachment] = traversal.out[LogAttachment].v[Attachment]

    /**
     * A log follows its task: it is visible exactly when its task is visible.
     */
    def visible(implicit authContext: AuthContext): Traversal.V[Log]                         = traversal.filter(_.task.visible)
    def can(permission: Permission)(implicit authContext: AuthContext): Traversal.V[Log] = traversal.filter(_.task.can(permission))

    def richLog: RichTraversal[RichLog] =
      traversal.project(_.by.by(_.attachments.fold)).domainMap { case (log, attachments) => RichLog(log, attachments) }
  }

  implicit class CommentOpsDefs(traversal: Traversal.V[Comment]) {
    def `case`: Traversal.V[Case] = traversal.in[CaseComment].v[Case]
    def case_ : Traversal.V[Case] = `case`
    def alert: Traversal.V[Alert] = traversal.in[AlertComment].v[Alert]

    def visible(implicit authContext: AuthContext): Traversal.V[Comment] =
      // A comment is visible through either its case or its alert, and is then also filtered by
      // visibleByAccess.
      traversal.filter(_.or(_.`case`.visible, _.alert.visible)).visibleByAccess(authContext)

    def can(permission: Permission)(implicit authContext: AuthContext): Traversal.V[Comment] =
      traversal.filter(_.or(_.`case`.can(permission), _.alert.can(permission))).visibleByAccess(authContext)

    def commentWithCustomRenderer[D, G, C <: Converter[D, G]](f: Traversal.V[Comment] => Traversal[D, G, C]): RichTraversal[(Comment with Entity, D)] =
      traversal.project(_.by.by(f))
  }

  implicit class AttachmentOpsDefs(traversal: Traversal.V[Attachment]) {
    def get(idOrName: EntityIdOrName): Traversal.V[Attachment] =
      // A name is matched against attachmentId, not against the file name.
      idOrName.fold(traversal.getByIds(_), name => traversal.has(_.attachmentId, name))
    def getByAttachmentId(attachmentId: String): Traversal.V[Attachment] = traversal.has(_.attachmentId, attachmentId)
    def log: Traversal.V[Log]                    = traversal.in[LogAttachment].v[Log]
    def `case`: Traversal.V[Case]                = traversal.in[CaseAttachment].v[Case]
    def case_ : Traversal.V[Case]                = `case`
    def alert: Traversal.V[Alert]                = traversal.in[AlertAttachment].v[Alert]
    def observable: Traversal.V[Observable]      = traversal.in[ObservableAttachment].v[Observable]
    def organisation: Traversal.V[Organisation]  = traversal.in[OrganisationAttachment].v[Organisation]

    /** The attachments that the current user may read: of a visible case, alert, observable or log, of its organisation, or its own */
    def visible(implicit authContext: AuthContext): Traversal.V[Attachment] =
      // The last branch lets through any attachment that has an incoming BrandingAttachment edge,
      // whatever the organisation or user.
      traversal.filter(
        _.or(
          _.`case`.visible,
          _.alert.visible,
          _.observable.visible,
          _.log.visible,
          _.organisation.current,
          _.in[UserTemporaryAttachment].v[User].current,
          _.in[BrandingAttachment]
        )
      )

    def attachmentWithCustomRenderer[D, G, C <: Converter[D, G]](f: Traversal.V[Attachment] => Traversal[D, G, C]): RichTraversal[(Attachment with Entity, D)] =
      traversal.project(_.by.by(f))
  }

  implicit class AttachmentHashOpsDefs(traversal: Traversal.V[AttachmentHash]) {
    def getByData(data: String): Traversal.V[AttachmentHash] = traversal.has(_.data, data)
    def observables: Traversal.V[Observable]                 = traversal.in[ObservableAttachmentHash].v[Observable]
  }

  implicit class ProcedureOpsDefs(traversal: Traversal.V[Procedure]) {
    def `case`: Traversal.V[Case]   = traversal.in[CaseProcedure].v[Case]
    def case_ : Traversal.V[Case]   = `case`
    def alert: Traversal.V[Alert]   = traversal.in[AlertProcedure].v[Alert]
    def pattern: Traversal.V[Pattern] = traversal.out[ProcedurePattern].v[Pattern]

    def visible(implicit authContext: AuthContext): Traversal.V[Procedure] = traversal.filter(_.or(_.`case`.visible, _.alert.visible))
    def can(permission: Permission)(implicit authContext: AuthContext): Traversal.V[Procedure] =
      traversal.filter(_.or(_.`case`.can(permission), _.alert.can(permission)))

    def richProcedure: RichTraversal[RichProcedure] =
      traversal
        .project(_.by.by(_.pattern.option).by(_.pattern.tactics.fold))
        .domainMap {
          // The procedure's tactic is stored as a short name and is resolved against the tactics
          // of its pattern. The result is None when the procedure has no tactic or when none of
          // those tactics matches.
          case (procedure, pattern, tactics) => RichProcedure(procedure, pattern, procedure.tactic.flatMap(t => tactics.find(_.shortName == t)))
        }
  }

  implicit class PatternOpsDefs(traversal: Traversal.V[Pattern]) {
    def get(idOrName: EntityIdOrName): Traversal.V[Pattern] = idOrName.fold(traversal.getByIds(_), getByPatternId)
    def getByPatternId(patternId: String): Traversal.V[Pattern] = traversal.has(_.patternId, patternId)
    def parent: Traversal.V[Pattern]                            = traversal.in[PatternPattern].v[Pattern]
    def children: Traversal.V[Pattern]                          = traversal.out[PatternPattern].v[Pattern]
    def tactics: Traversal.V[Tactic]                            = traversal.in[TacticPattern].v[Tactic]
    def catalog: Traversal.V[CatalogOfPattern]                  = traversal.out[PatternCatalog].v[CatalogOfPattern]
    def procedures: Traversal.V[Procedure]                      = traversal.in[ProcedurePattern].v[Procedure]

    def richPattern(withParent: Boolean): RichTraversal[RichPattern] =
      // Without the parent, project with a single by gives a one-element tuple, unwrapped with
      // p._1.
      if (withParent) traversal.project(_.by.by(_.parent.option)).domainMap { case (pattern, parent) => RichPattern(pattern, parent) }
      else traversal.project(_.by).domainMap(p => RichPattern(p._1, None))
  }

  implicit class TacticOpsDefs(traversal: Traversal.V[Tactic]) {
    /**
     * An empty set of names gives a within predicate with no values, which matches no tactic.
     */
    def getByShortNames(names: Set[String]): Traversal.V[Tactic] = traversal.has(_.shortName, P.within(names.toSeq: _*))
    def getByTacticId(tacticId: String): Traversal.V[Tactic]     = traversal.has(_.tacticId, tacticId)
    def patterns: Traversal.V[Pattern]                           = traversal.out[TacticPattern].v[Pattern]
    def catalog: Traversal.V[CatalogOfPattern]                   = traversal.out[TacticCatalog].v[CatalogOfPattern]
  }

  implicit class CatalogOfPatternOpsDefs(traversal: Traversal.V[CatalogOfPattern]) {
    def getByName(name: String): Traversal.V[CatalogOfPattern] = traversal.has(_.name, name)
    def tactics: Traversal.V[Tactic]                           = traversal.in[TacticCatalog].v[Tactic]
    def patterns: Traversal.V[Pattern]                         = traversal.in[PatternCatalog].v[Pattern]
    def withCustomRenderer[D, G, C <: Converter[D, G]](f: Traversal.V[CatalogOfPattern] => Traversal[D, G, C]): RichTraversal[(CatalogOfPattern with Entity, D)] =
      traversal.project(_.by.by(f))
  }

  implicit class PageOpsDefs(traversal: Traversal.V[Page]) {
    def `case`: Traversal.V[Case]               = traversal.in[CasePage].v[Case]
    def case_ : Traversal.V[Case]               = `case`
    def organisation: Traversal.V[Organisation] = traversal.in[OrganisationPage].v[Organisation]

    def visible(implicit authContext: AuthContext): Traversal.V[Page] =
      // A page is visible through its case or through the current organisation, and is then also
      // filtered by visibleByAccess.
      traversal.filter(_.or(_.`case`.visible, _.organisation.current)).visibleByAccess(authContext)

    def pageWithCustomRenderer[D, G, C <: Converter[D, G]](f: Traversal.V[Page] => Traversal[D, G, C]): RichTraversal[(Page with Entity, D)] =
      traversal.project(_.by.by(f))
  }

  implicit class PageTemplateOpsDefs(traversal: Traversal.V[PageTemplate]) {
    def caseTemplates: Traversal.V[CaseTemplate] = traversal.in[CaseTemplatePageTemplate].v[CaseTemplate]
    def visible(implicit authContext: AuthContext): Traversal.V[PageTemplate] =
      // Page templates are matched on their organisationIds property rather than on an edge. When
      // no current organisation id can be resolved, the result is empty.
      currentOrganisationId(traversal).fold(traversal.empty)(id => traversal.hasEq(_.organisationIds, id))
    def pageTemplateWithCustomRenderer[D, G, C <: Converter[D, G]](f: Traversal.V[PageTemplate] => Traversal[D, G, C]): RichTraversal[(PageTemplate with Entity, D)] =
      traversal.project(_.by.by(f))
  }

  implicit class CaseTemplateOpsDefs(traversal: Traversal.V[CaseTemplate]) {
    def get(idOrName: EntityIdOrName): Traversal.V[CaseTemplate] = idOrName.fold(traversal.getByIds(_), getByName)
    def getByName(name: String): Traversal.V[CaseTemplate]       = traversal.has(_.name, name)
    def organisation: Traversal.V[Organisation]                  = traversal.out[CaseTemplateOrganisation].v[Organisation]
    def tasks: Traversal.V[Task]                                 = traversal.out[CaseTemplateTask].v[Task]
    def pageTemplates: Traversal.V[PageTemplate]                 = traversal.out[CaseTemplatePageTemplate].v[PageTemplate]
    /**
     * A case template is visible only to the organisation it points to through
     * CaseTemplateOrganisation.
     */
    def visible(implicit authContext: AuthContext): Traversal.V[CaseTemplate] = traversal.filter(_.organisation.current)
    def can(permission: Permission)(implicit authContext: AuthContext): Traversal.V[CaseTemplate] =
      // Only the user's own permission is checked, on top of visibility.
      if (authContext.isPermitted(permission)) visible else traversal.empty

    def richCaseTemplate: RichTraversal[RichCaseTemplate] =
      traversal.project(_.by.by(_.tasks.fold)).domainMap { case (caseTemplate, tasks) => RichCaseTemplate(caseTemplate, tasks) }
  }

  implicit class CustomFieldOpsDefs(traversal: Traversal.V[CustomField]) {
    def get(idOrName: EntityIdOrName): Traversal.V[CustomField] = idOrName.fold(traversal.getByIds(_), getByName)
    def getByName(name: String): Traversal.V[CustomField]       = traversal.has(_.name, name)
  }

  implicit class ObservableTypeOpsDefs(traversal: Traversal.V[ObservableType]) {
    def get(idOrName: EntityIdOrName): Traversal.V[ObservableType] = idOrName.fold(traversal.getByIds(_), getByName)
    def getByName(name: String): Traversal.V[ObservableType]       = traversal.has(_.name, name)
  }

  implicit class DashboardOpsDefs(traversal: Traversal.V[Dashboard]) {
    def organisation: Traversal.V[Organisation] = traversal.in[OrganisationDashboard].v[Organisation]
    def user: Traversal.V[User]                 = traversal.out[DashboardUser].v[User]
    def visible(implicit authContext: AuthContext): Traversal.V[Dashboard] =
      traversal.filter(_.or(_.organisation.current, _.user.current))

    def richDashboard(implicit authContext: AuthContext): RichTraversal[RichDashboard] = {
      // The current organisation's name is read once, with a query when this method is called, and
      // is then reused for every dashboard.
      val currentOrganisationName = inCurrentOrganisation(traversal.graph.V[Organisation]()).value(_.name).headOption()
      traversal
        .project(
          _.by
            .by(_.inE[OrganisationDashboard].project(_.by(_.outV().v[Organisation].value(_.name)).byValue(_.writable)).fold)
            .by(_.user.value(_.login).option)
        )
        .domainMap {
          case (dashboard, shares, createdBy) =>
            val writable =
              // Writable when the current user created the dashboard, or when the current
              // organisation's share is marked writable. For example, shares List(("orgA", false))
              // with current organisation orgA and a different creator give false.
              createdBy.contains(authContext.userId) || shares.exists { case (name, w) => w && currentOrganisationName.contains(name) }
            RichDashboard(dashboard, shares.toMap, createdBy, writable)
        }
    }
  }

  implicit class TagOpsDefs(traversal: Traversal.V[Tag]) {
    def taxonomy: Traversal.V[Taxonomy] = traversal.in[TaxonomyTag].v[Taxonomy]
    /**
     * Free tags of an organisation live under a namespace made from its id: "_freetags_" followed
     * by the id's value.
     */
    def freetags(organisationId: EntityId): Traversal.V[Tag] = traversal.has(_.namespace, s"_freetags_${organisationId.value}")
  }

  implicit class TaxonomyOpsDefs(traversal: Traversal.V[Taxonomy]) {
    def get(idOrName: EntityIdOrName): Traversal.V[Taxonomy] = idOrName.fold(traversal.getByIds(_), getByNamespace)
    def getByNamespace(namespace: String): Traversal.V[Taxonomy] = traversal.has(_.namespace, namespace)
    /**
     * Runs a query at once.
     */
    def alreadyImported(namespace: String): Boolean              = getByNamespace(namespace).exists()
    def tags: Traversal.V[Tag]                                   = traversal.out[TaxonomyTag].v[Tag]
    def organisations: Traversal.V[Organisation]                 = traversal.in[OrganisationTaxonomy].v[Organisation]
    def richTaxonomy: RichTraversal[RichTaxonomy] =
      traversal.project(_.by.by(_.tags.fold)).domainMap { case (taxonomy, tags) => RichTaxonomy(taxonomy, tags) }
  }

  implicit class CaseReportOpsDefs(traversal: Traversal.V[CaseReport]) {
    def share: Traversal.V[Share] = traversal.in[ShareCaseReport].v[Share]
    /**
     * Follows the share back to its case; there is no dedup here.
     */
    def case_ : Traversal.V[Case] = share.out[ShareCase].v[Case]
    def `case`: Traversal.V[Case] = case_
    def visible(implicit authContext: AuthContext): Traversal.V[CaseReport] =
      // A case report is visible through the current organisation's share that carries it.
      traversal.filter(t => currentShares(t.in[ShareCaseReport].v[Share])).visibleByAccess(authContext)
    def can(permission: Permission)(implicit authContext: AuthContext): Traversal.V[CaseReport] =
      traversal.filter(t => sharesWith(t.in[ShareCaseReport].v[Share], permission)).visibleByAccess(authContext)
  }

  implicit class CustomEventOpsDefs(traversal: Traversal.V[CustomEvent]) {
    def case_ : Traversal.V[Case] = traversal.in[CaseCustomEvent].v[Case]
    def `case`: Traversal.V[Case] = case_
    /**
     * A custom event follows its case for both visibility and permissions.
     */
    def visible(implicit authContext: AuthContext): Traversal.V[CustomEvent] = traversal.filter(_.case_.visible)
    def can(permission: Permission)(implicit authContext: AuthContext): Traversal.V[CustomEvent] =
      traversal.filter(_.case_.can(permission))
  }

  implicit class AuditOpsDefs(traversal: Traversal.V[Audit]) {
    def toAuditWithContext: Traversal[AuditWithContext, Vertex, Converter[AuditWithContext, Vertex]] =
      traversal.domainMap { audit =>
        // Missing audit fields fall back to fixed values: HasAccess.defaultAccess for access,
        // EntityId.empty for the context id, an empty string for the context type, and an empty
        // map for the last field.
        AuditWithContext(
          audit._id,
          audit._createdBy,
          audit._createdAt,
          audit,
          AuditVisibility(audit.organisationIds, audit.access.getOrElse(HasAccess.defaultAccess), audit.accessUsers),
          audit.contextId.getOrElse(EntityId.empty),
          audit.contextType.getOrElse(""),
          Map.empty
        )
      }
  }

  implicit class VertexOpsDefs(traversal: Traversal.Identity[Vertex]) {

    /** The case or the alert that an element hangs on (the element itself when it is one, or has none) */
    def root: Traversal.Identity[Vertex] =
      // coalesceMulti takes the first branch that yields anything, so the order matters: the
      // vertex itself if it is a Case or an Alert, then the parent paths, and the vertex itself
      // last. For example, a log has no incoming ShareTask edge but does have an incoming TaskLog
      // edge, so it resolves through TaskLog, ShareTask and ShareCase to its case.
      traversal.coalesceMulti[Vertex, Vertex](
        _.unsafeHas("_label", P.within("Case", "Alert")),
        _.in("ShareTask").out("ShareCase"),
        _.in("TaskLog").in("ShareTask").out("ShareCase"),
        _.in("ShareObservable").out("ShareCase"),
        _.in("AlertObservable"),
        _.in("CaseComment"),
        _.in("AlertComment"),
        _.in("CaseProcedure"),
        _.in("AlertProcedure"),
        _.in("CasePage"),
        _.in("CaseCustomEvent"),
        _.in("CaseAttachment"),
        _.in("AlertAttachment"),
        _.in("ShareCaseReport").out("ShareCase"),
        t => t
      )

    /** Who sees the element in the audits, read from its organisations, access and users whatever its label */
    def auditVisibility: Traversal[AuditVisibility, JMap[String, Any], Converter[AuditVisibility, JMap[String, Any]]] =
      HasAccessWithAuditOps.HasAccessWithAuditOpsDefs(traversal.v[CaseReport]).auditVisibility
  }
}

/**
 * Lets code that is not a service import these extensions with TheHiveOpsNoDeps._.
 */
object TheHiveOpsNoDeps extends TheHiveOpsNoDeps

trait AlertStatusOps {
  implicit class AlertStatusOpsDefs(traversal: Traversal.V[AlertStatus]) {
    /**
     * A status is looked up by its value property.
     */
    def getByName(name: String): Traversal.V[AlertStatus] = traversal.has(_.value, name)
    def alerts: Traversal.V[Alert]                        = traversal.in[AlertAlertStatus].v[Alert]
  }
}

/** The SLA rules that the current organisation sees: its own */
trait SlaRuleOps {
  protected val organisationSrv: OrganisationSrv

  implicit class SlaRuleOpsDefs(traversal: Traversal.V[SlaRule]) {
    def visible(implicit authContext: AuthContext): Traversal.V[SlaRule] =
      // An SLA rule is visible when its organisationIds contain the current organisation's id, as
      // resolved by organisationSrv.
      traversal.hasEq(_.organisationIds, organisationSrv.currentId(traversal.graph, authContext))
  }
}

/** The operations on traversals that need the services of the organisations and of the custom fields. */
trait TheHiveOps extends TheHiveOpsNoDeps with SimilarOps with SlaRuleOps {
  val organisationSrv: OrganisationSrv
  val customFieldSrv: CustomFieldSrv

  /** The observables that share their data or the content of their attachment with the observables of the traversal */
  private def similarObservables(observables: Traversal.V[Observable]): Traversal.V[Observable] = {
    // Runs the origin query at once with toSeq. It collects the ids, data values and
    // attachment-hash ids of the source observables, and the search for similar observables is
    // then built from those collected values.
    val graph    = observables.graph
    val origin   = observables.project(_.by.by(_.attachmentHash._id.fold)).toSeq
    val ids      = origin.map(_._1._id)
    val data     = origin.flatMap(_._1.data)
    val hashes   = origin.flatMap(_._2)
    // Matches any observable with equal data or linked to the same attachment hash. Observables
    // flagged ignoreSimilarity, and the source observables themselves, are excluded.
    graph
      .V[Observable]()
      .or(_.has(_.data, P.within(data: _*)), _.filter(_.attachmentHash.hasId(hashes: _*)))
      .filterNot(_.has(_.ignoreSimilarity, P.eq(true)))
      .filterNot(_.hasId(ids: _*))
  }

  implicit class ObservableSimilarOpsDefs(traversal: Traversal.V[Observable]) extends SimilarOpsDef[Observable](traversal) {
    override def filteredSimilar(implicit authContext: AuthContext): Traversal.V[Observable] =
      // Source observables flagged ignoreSimilarity are dropped before the search, and only
      // matches visible to the current user are kept.
      similarObservables(traversal.filterNot(_.has(_.ignoreSimilarity, P.eq(true)))).visible
  }

  implicit class CaseSimilarOpsDefs(traversal: Traversal.V[Case]) extends SimilarOpsDef[Case](traversal) {
    override protected def filteredSimilar(implicit authContext: AuthContext): Traversal.V[Observable] =
      // Starts from the case's observables through the current organisation's share only, not from
      // every share of the case.
      similarObservables(traversal.observables.filterNot(_.has(_.ignoreSimilarity, P.eq(true)))).visible
  }

  implicit class AlertSimilarOpsDefs(traversal: Traversal.V[Alert]) extends SimilarOpsDef[Alert](traversal) {
    override protected def filteredSimilar(implicit authContext: AuthContext): Traversal.V[Observable] =
      // Starts from the alert's observables, then keeps only the matches visible to the current
      // user.
      similarObservables(traversal.observables.filterNot(_.has(_.ignoreSimilarity, P.eq(true)))).visible
  }

  implicit class CaseSimilarESOpsDefs(traversal: Traversal.V[Case])   extends SimilarESOpsDef[Case](traversal)
  implicit class AlertSimilarESOpsDefs(traversal: Traversal.V[Alert]) extends SimilarESOpsDef[Alert](traversal)
}
