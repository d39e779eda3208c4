/*
 * Decides which organisations, and under user-restricted access which users, may see the audit
 * trail of an entity. AuditVisibility holds an organisation set plus an access mode and user set,
 * and isVisible checks one organisation/user pair against them. An implicit
 * AuditVisibilityProvider per entity type builds that value in one of several ways. Some read ids
 * and access from the entity itself. Some use only the caller's current organisation. Users and
 * pages query the graph. The two services are by-name parameters, so they are evaluated only when
 * a provider that uses them runs.
 */
package org.cyvetra.thehive.services.audits

import org.cyvetra.scalligraph.EntityId
import org.cyvetra.scalligraph.auth.AuthContext
import org.cyvetra.scalligraph.models.Entity
import org.cyvetra.scalligraph.traversal.Graph
import org.cyvetra.thehive.models.{
  Access,
  Alert,
  Case,
  CaseTemplate,
  CatalogOfPattern,
  CustomField,
  Dashboard,
  Function,
  HasOrganisationIds,
  Observable,
  Organisation,
  Page,
  PageTemplate,
  Pattern,
  Profile,
  SlaRule,
  Task,
  User
}
import org.cyvetra.thehive.services.{HasAccess, HasAccessWithAudit, OrganisationSrv, UserSrv}
import org.cyvetra.thehive.services.TheHiveOpsNoDeps._

case class AuditVisibility(
    organisationIds: Set[EntityId],
    access: Access = HasAccess.defaultAccess,
    accessUsers: Set[String] = HasAccess.defaultAccessUsers
) {
  /**
   * Returns a new value and leaves this one unchanged; adding an id that is already present
   * changes nothing because the ids form a Set.
   */
  def includeOrganisationId(organisationId: EntityId): AuditVisibility = copy(organisationIds = organisationIds + organisationId)

  /**
   * Organisation membership is checked first; only UserAccess narrows further. Example: ids {A},
   * UserAccess, users {"bob"} gives (A,"bob") true, (A,"amy") false, (B,"bob") false.
   */
  def isVisible(organisationId: EntityId, userId: String): Boolean =
    organisationIds.contains(organisationId) &&
      (access match {
        case Access.OrganisationAccess => true
        case Access.UserAccess         => accessUsers.contains(userId)
        case Access.AllExternalAccess  => true
        case Access.ExternalAccess     => true
      })
}

object AuditVisibility {
  /**
   * Takes the entity's access through accessWithDefault, so an entity without its own access
   * setting gets the default mode.
   */
  def apply[E <: HasOrganisationIds with HasAccessWithAudit](entity: E): AuditVisibility =
    AuditVisibility(entity.organisationIds, entity.accessWithDefault, entity.accessUsers)

  /**
   * With no organisation ids, isVisible returns false for every organisation and user.
   */
  val none: AuditVisibility = AuditVisibility(Set.empty[EntityId], HasAccess.defaultAccess, HasAccess.defaultAccessUsers)
}

trait AuditVisibilityProvider[E] {
  def getVisibility(entity: E with Entity)(implicit graph: Graph, authContext: AuthContext): AuditVisibility
}

/**
 * Being by-name, organisationSrv and userSrv are evaluated at each use inside a provider rather
 * than when this class is built.
 */
class AuditVisibilityProviders(organisationSrv: => OrganisationSrv, userSrv: => UserSrv) {
  case class DirectVisibilityProvider[E](
      getOrganisationIds: E => Set[EntityId],
      getAccess: E => Access,
      getAccessUsers: E => Set[String]
  ) extends AuditVisibilityProvider[E] {
    override def getVisibility(entity: E with Entity)(implicit graph: Graph, authContext: AuthContext): AuditVisibility =
      AuditVisibility(getOrganisationIds(entity), getAccess(entity), getAccessUsers(entity))
  }

  object DirectVisibilityProvider {
    def apply[E <: HasOrganisationIds with HasAccessWithAudit](): DirectVisibilityProvider[E] =
      new DirectVisibilityProvider[E](_.organisationIds, _.accessWithDefault, _.accessUsers)

    /**
     * For entities tied to a single organisation, the id is wrapped in a one-element set and
     * default access and users are used.
     */
    def apply[E](getOrganisationId: E => EntityId): DirectVisibilityProvider[E] =
      new DirectVisibilityProvider[E](getOrganisationId.andThen(Set(_)), _ => HasAccess.defaultAccess, _ => HasAccess.defaultAccessUsers)
  }

  case class CurrentOrgVisibilityProvider[E]() extends AuditVisibilityProvider[E] {
    override def getVisibility(entity: E with Entity)(implicit graph: Graph, authContext: AuthContext): AuditVisibility =
      // The entity is ignored; the result depends only on the caller's current organisation.
      AuditVisibility(Set(organisationSrv.currentId))
  }

  implicit val caseVisibility: AuditVisibilityProvider[Case]                 = DirectVisibilityProvider[Case]()
  implicit val taskVisibility: AuditVisibilityProvider[Task]                 = DirectVisibilityProvider[Task]()
  implicit val obsVisibility: AuditVisibilityProvider[Observable]            = DirectVisibilityProvider[Observable]()
  implicit val caseTemplateVisibility: AuditVisibilityProvider[CaseTemplate] = new CurrentOrgVisibilityProvider[CaseTemplate]
  implicit val alertVisibility: AuditVisibilityProvider[Alert]               = DirectVisibilityProvider[Alert](_.organisationId)
  implicit val userVisibility: AuditVisibilityProvider[User] = new AuditVisibilityProvider[User] {
    override def getVisibility(entity: User with Entity)(implicit graph: Graph, authContext: AuthContext): AuditVisibility =
      // Also adds the acting user's organisations, so the audit stays visible to the actor's
      // organisations even where the target user holds no profile.
      AuditVisibility(userSrv.get(entity).organisations._id.toSet ++ userSrv.current.organisations._id.toSet) //visible in all organisation where user have a profile
  }
  implicit val dashboardVisibility: AuditVisibilityProvider[Dashboard]       = new CurrentOrgVisibilityProvider[Dashboard]
  implicit val organisationVisibility: AuditVisibilityProvider[Organisation] = new CurrentOrgVisibilityProvider[Organisation]
  implicit val profileVisibility: AuditVisibilityProvider[Profile]           = new CurrentOrgVisibilityProvider[Profile]
  implicit val patternVisibility: AuditVisibilityProvider[Pattern]           = new CurrentOrgVisibilityProvider[Pattern]
  implicit val catalogVisibility: AuditVisibilityProvider[CatalogOfPattern]  = new CurrentOrgVisibilityProvider[CatalogOfPattern]
  implicit val customFieldVisibility: AuditVisibilityProvider[CustomField]   = new CurrentOrgVisibilityProvider[CustomField]
  implicit val pageVisibility: AuditVisibilityProvider[Page] = new AuditVisibilityProvider[Page] {
    override def getVisibility(entity: Page with Entity)(implicit graph: Graph, authContext: AuthContext): AuditVisibility =
      // One traversal fetches the page's optional case and optional organisation together; head
      // takes the single projected result.
      graph
        .V(entity._id)(Page.model)
        .project(
          _.by(_.case_.option)
            .by(_.organisation.option)
        )
        .domainMap {
          // A case link takes priority, so a case page inherits that case's organisations and
          // access restrictions. An organisation-only page gets default access, and a page with
          // neither link maps to none.
          case (Some(caze), _)         => caseVisibility.getVisibility(caze)
          case (_, Some(organisation)) => AuditVisibility(Set(organisation._id))
          case _                       => AuditVisibility.none
        }
        .head
  }

  implicit val pageTemplateVisibility: AuditVisibilityProvider[PageTemplate] = new CurrentOrgVisibilityProvider[PageTemplate]
  implicit val slaRuleVisibility: AuditVisibilityProvider[SlaRule]           = new CurrentOrgVisibilityProvider[SlaRule]
  /**
   * Like alerts, a function is visible in its single organisation with default access.
   */
  implicit val functionVisibility: AuditVisibilityProvider[Function]         = DirectVisibilityProvider[Function](_.organisationId)
}
