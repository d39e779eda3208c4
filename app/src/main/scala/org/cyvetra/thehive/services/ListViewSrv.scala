/*
 * Stores list views as graph vertices and decides which list view entities may be shown. The
 * companion's allowed set is a fixed base set plus entities unlocked by each held permission. A
 * separate check splits entities between admin and non-admin organisations. The two checks are
 * independent, so a caller needing both must apply both.
 */
package org.cyvetra.thehive.services

import org.cyvetra.scalligraph.auth.{AuthContext, Permission}
import org.cyvetra.scalligraph.models.Entity
import org.cyvetra.scalligraph.services.VertexSrv
import org.cyvetra.scalligraph.traversal.Graph
import org.cyvetra.thehive.dto.Permissions
import org.cyvetra.thehive.models.{ListView, ListViewEntity}
import org.cyvetra.thehive.models.ListViewEntity._

import scala.util.Try

class ListViewSrv extends VertexSrv[ListView] {

  def create(listView: ListView)(implicit graph: Graph, authContext: AuthContext): Try[ListView with Entity] =
    createEntity(listView)
}

object ListViewSrv {
  val alwaysAllowedEntities: Set[ListViewEntity] = Set[ListViewEntity](
    Alert,
    AlertObservable,
    AlertTTP,
    AlertHistory,
    AlertSimilarCases,
    AlertSimilarAlerts,
    Case,
    CaseTask,
    CaseObservable,
    CaseTTP,
    CaseHistory,
    CaseSimilarCases,
    CaseSimilarAlerts,
    CaseSimilarLinkedAlerts,
    Dashboard,
    OrganisationTemplateCase,
    OrganisationTemplateReport,
    OrganisationTemplatePages,
    OrganisationFunctions,
    Task
  )

  val entitiesForAdminViews: Set[ListViewEntity] = Set[ListViewEntity](
    User,
    Organisation,
    Profiles,
    CustomFields,
    ObservableTypes,
    Taxonomies,
    AttackPatterns
  )

  /**
   * Permissions with no entry give an empty set through withDefaultValue, so the flatMap below
   * never fails on an unknown key.
   */
  private val permissionsMapping = Map(
    Permissions.manageUser.permission               -> Set(User, OrganisationUsers),
    Permissions.manageProfile.permission            -> Set(Profiles),
    Permissions.manageCustomField.permission        -> Set(CustomFields),
    Permissions.manageObservableTemplate.permission -> Set(ObservableTypes),
    Permissions.manageTaxonomy.permission           -> Set(Taxonomies),
    Permissions.manageTag.permission                -> Set(OrganisationCustomTags),
    Permissions.manageOrganisation.permission       -> Set(Organisation),
    Permissions.managePattern.permission            -> Set(AttackPatterns)
  ).withDefaultValue(Set.empty)

  /**
   * Example: with only manageTag, the result is the always-allowed set plus
   * OrganisationCustomTags. With no permissions, it is just the always-allowed set.
   */
  def fromPermissions(permissions: Set[Permission]): Set[ListViewEntity] =
    alwaysAllowedEntities ++ permissions.flatMap(permissionsMapping)

  // Admin organisations get only the admin views, other organisations only the non-admin ones
  def isAllowedForOrganisation(organisationIsAdmin: Boolean, entity: ListViewEntity): Boolean =
    // Example: User in an admin organisation gives true == true, so it is allowed. Alert gives
    // true == false, so it is rejected. OrganisationUsers and OrganisationCustomTags are outside
    // the admin set, so here they pass only for non-admin organisations.
    organisationIsAdmin == entitiesForAdminViews.contains(entity)

  /**
   * Rebuilds the allowed set on each call. The curried form lets a caller fix the permissions and
   * use the result as a predicate.
   */
  def isAllowed(permissions: Set[Permission])(entity: ListViewEntity): Boolean = fromPermissions(permissions).contains(entity)
}
