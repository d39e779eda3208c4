/*
 * Translates a licence plan into what the application may do: a set of enabled capabilities, a
 * numeric quota per countable capability, and a counting function per quota that measures current
 * usage against a graph. Higher plans are built by unioning lower tiers, so each tier only lists
 * what it adds. The quota map and the checker map use the same eight capability keys, letting a
 * current count be paired with its limit.
 */
package org.cyvetra.thehive

import org.apache.pekko.cluster.{Cluster, MemberStatus}
import org.cyvetra.scalligraph.controllers.Capability
import org.cyvetra.scalligraph.traversal.Graph
import org.cyvetra.thehive.capabilities.{EnterpriseCapabilitiesDefs, TheHiveCapabilitiesDefs}
import org.cyvetra.thehive.licensing.LicensePlan
import org.cyvetra.thehive.services._

object TheHiveCapabilities extends TheHiveOpsNoDeps {

  /**
   * Returns the capabilities enabled for a plan; the three tier sets are disjoint and combined
   * cumulatively.
   */
  def fromPlan(plan: LicensePlan): Set[Capability] = {
    import TheHiveCapabilitiesDefs._
    import EnterpriseCapabilitiesDefs._

    val community: Set[Capability] = Set(
      authSession,
      authBasic,
      authLocal,
      authKey,
      notificationWebhook,
      notificationEmailUser,
      notificationEmailAddr,
      resetPassword,
      authStoredSession,
      configuration,
      authHtpasswd
    )

    val gold: Set[Capability] = Set(
      authLdap,
      caseStatus,
      alertStatus,
      customProfiles,
      caseTimeline,
      caseImportArchive,
      caseExportArchive,
      sessionManager
    )

    val platinum: Set[Capability] = Set(
      authAd,
      authOauth2,
      authPki,
      authHeader,
      notificationHttp,
      notificationSlack,
      notificationMattermost,
      notificationTeams,
      authSSO,
      caseAccess,
      branding,
      caseReporting,
      cleanGDPR,
      slaManagement,
      userSync,
      notificationKafka,
      notificationRedis,
      notificationFunction,
      functions
    )

    // No is treated like Community and One like Platinum, so e.g. Gold yields the 11 community
    // plus 8 gold capabilities, 19 in all.
    plan match {
      case LicensePlan.No | LicensePlan.Community => community
      case LicensePlan.Gold                       => community ++ gold
      case LicensePlan.Platinum | LicensePlan.One => community ++ gold ++ platinum
    }
  }

  /**
   * Returns a limit per countable capability; negative values are kept as given rather than
   * clamped.
   */
  def quotasFromPlan(plan: LicensePlan): Map[Capability, Int] = {
    import TheHiveCapabilitiesDefs._

    val community: Map[Capability, Int] = Map(
      clusterNodes -> 1,
      organisations -> 1,
      normalUsers -> 2,
      caseTemplate -> -1,
      dashboards -> -1,
      serviceUsers -> -1,
      readOnlyUsers -> -1,
      externalUsers -> 0
    )

    val gold: Map[Capability, Int] = Map(
      serviceUsers -> -1
    )

    // Because Map ++ keeps the right-hand value, these entries replace the community values, e.g.
    // clusterNodes goes from 1 to -1.
    val platinum: Map[Capability, Int] = Map(
      clusterNodes -> -1,
      externalUsers -> -1
    )

    // The gold entry repeats the community value, so Gold quotas equal Community quotas.
    plan match {
      case LicensePlan.Community                  => community
      case LicensePlan.Gold                       => community ++ gold
      case LicensePlan.Platinum | LicensePlan.One => community ++ gold ++ platinum
      // without a licence every quota is zero
      case LicensePlan.No                         => community.map(quotas => (quotas._1, 0))
    }
  }

  /**
   * Services are by-name parameters, so each is only evaluated when its counting function runs.
   */
  def quotaChecker(
      userSrv: => UserSrv,
      organisationSrv: => OrganisationSrv,
      cluster: => Cluster,
      caseTemplateSrv: => CaseTemplateSrv,
      dashboardSrv: => DashboardSrv
  ): Map[Capability, Graph => Int] = {
    import TheHiveCapabilitiesDefs._
    Map[Capability, Graph => Int](
      readOnlyUsers      -> (implicit graph => userSrv.startTraversal.isNotLocked.normal.unlicensed.getCount.toInt),
      normalUsers        -> (implicit graph => userSrv.startTraversal.isNotLocked.normal.licensed.getCount.toInt),
      serviceUsers       -> (implicit graph => userSrv.startTraversal.isNotLocked.service.filter(_.activeProfiles(true)).getCount.toInt),
      externalUsers      -> (implicit graph => userSrv.startTraversal.isNotLocked.external.filter(_.activeProfiles(false)).getCount.toInt),
      organisations      -> (implicit graph => organisationSrv.startTraversal.isNotLocked.notAdmin.getCount.toInt),
      clusterNodes       -> (_ => cluster.state.members.count(_.status == MemberStatus.Up)),
      caseTemplate       -> (implicit graph => caseTemplateSrv.startTraversal.filter(_.organisation.notAdmin.isNotLocked).getCount.toInt),
      dashboards         -> (implicit graph => dashboardSrv.startTraversal.filter(_.organisation.notAdmin.isNotLocked).getCount.toInt)
    )
  }
}
