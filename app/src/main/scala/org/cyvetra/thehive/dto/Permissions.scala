/*
 * Declares each permission a profile can grant as a PermissionDesc with a name, a description and
 * the scopes where it applies. The case, alert, function and orchestrator permissions are also
 * grouped, and setList maps each old single name to its group. Everything meets in list: apply
 * looks permissions up by name there, and the two scope sets come from forScope.
 * UserWithOrganisations keeps a profile's permissions only within the set of the organisation
 * shown.
 */
package org.cyvetra.thehive.dto

import org.cyvetra.scalligraph.auth.Permission

/**
 * The permissions that profiles grant. A permission with the "organisation" scope is given in
 * ordinary organisations, one with the "admin" scope in the admin organisation; some have both.
 */
object Permissions extends PermissionsBase {

  /**
   * Only permissions usable in an ordinary organisation make their holder count as a licensed user.
   */
  override val defaultConsumesLicenseRule: Seq[String] => Boolean = _.contains("organisation")
  /**
   * Implicit and declared before the PermissionDesc values so they can receive it, because object
   * vals are initialised in declaration order and one declared after them would still be null
   * while they're built. Under this rule manageConfig, scoped ("organisation", "admin"), counts
   * toward the licence, while manageOrganisation ("admin" only) and orchestratorLicense (no scope)
   * don't.
   */
  implicit private val consumesLicenseRule: Seq[String] => Boolean = defaultConsumesLicenseRule

  /**
   * Case permissions, all organisation-scoped. The first six form the manageCase group; the last
   * two, on who may access a case, stay outside it and are listed in permissions.
   */
  val createCase: PermissionDesc          = PermissionDesc("manageCase/create", "Create cases", "organisation")
  val updateCase: PermissionDesc          = PermissionDesc("manageCase/update", "Update cases", "organisation")
  val deleteCase: PermissionDesc          = PermissionDesc("manageCase/delete", "Delete cases", "organisation")
  val mergeCase: PermissionDesc           = PermissionDesc("manageCase/merge", "Merge cases", "organisation")
  val reopenCase: PermissionDesc          = PermissionDesc("manageCase/reopen", "Reopen closed cases", "organisation")
  val changeCaseOwnership: PermissionDesc = PermissionDesc("manageCase/changeOwnership", "Change the owner organisation of cases", "organisation")
  val restrictCase: PermissionDesc        = PermissionDesc("manageCaseAccess/restrict", "Restrict the access to cases to some users", "organisation")
  val externalCase: PermissionDesc        = PermissionDesc("manageCaseAccess/external", "Give external users access to cases", "organisation")

  /**
   * All five alert permissions make up the manageAlert group.
   */
  val createAlert: PermissionDesc = PermissionDesc("manageAlert/create", "Create alerts", "organisation")
  val updateAlert: PermissionDesc = PermissionDesc("manageAlert/update", "Update alerts", "organisation")
  val deleteAlert: PermissionDesc = PermissionDesc("manageAlert/delete", "Delete alerts", "organisation")
  val importAlert: PermissionDesc = PermissionDesc("manageAlert/import", "Import alerts into cases", "organisation")
  val reopenAlert: PermissionDesc = PermissionDesc("manageAlert/reopen", "Reopen closed alerts", "organisation")

  /**
   * createFunction covers creating, updating and deleting functions. With invokeFunction it forms
   * manageFunction, which setList gives for that old name.
   */
  val createFunction: PermissionDesc = PermissionDesc("manageFunction/create", "Create, update and delete functions", "organisation")
  val invokeFunction: PermissionDesc = PermissionDesc("manageFunction/invoke", "Invoke functions", "organisation")

  /**
   * Read, write and delete for workflows and for variables, six in all, grouped in
   * manageOrchestrator. Each has only the organisation scope.
   */
  val readWorkflows: PermissionDesc   = PermissionDesc("manageWorkflow/read", "Read workflows of the orchestrator", "organisation")
  val writeWorkflows: PermissionDesc  = PermissionDesc("manageWorkflow/write", "Create and update workflows of the orchestrator", "organisation")
  val deleteWorkflows: PermissionDesc = PermissionDesc("manageWorkflow/delete", "Delete workflows of the orchestrator", "organisation")
  val readVariables: PermissionDesc   = PermissionDesc("manageVariable/read", "Read variables of the orchestrator", "organisation")
  val writeVariables: PermissionDesc  = PermissionDesc("manageVariable/write", "Create and update variables of the orchestrator", "organisation")
  val deleteVariables: PermissionDesc = PermissionDesc("manageVariable/delete", "Delete variables of the orchestrator", "organisation")

  /**
   * Given to the orchestrator in its tokens, not to profiles, so it has no scope.
   */
  val orchestratorLicense: PermissionDesc = PermissionDesc("orchestratorLicense", "Use the orchestrator under the licence of the platform")

  /**
   * Single permissions of ordinary organisations: from here through manageSla, each has only the
   * organisation scope and none belongs to a group.
   */
  val manageObservable: PermissionDesc         = PermissionDesc("manageObservable", "Manage observables", "organisation")
  val manageTask: PermissionDesc               = PermissionDesc("manageTask", "Manage tasks", "organisation")
  val manageProcedure: PermissionDesc          = PermissionDesc("manageProcedure", "Manage TTPs", "organisation")
  val manageComment: PermissionDesc            = PermissionDesc("manageComment", "Manage comments", "organisation")
  val managePage: PermissionDesc               = PermissionDesc("managePage", "Manage pages", "organisation")
  val manageShare: PermissionDesc              = PermissionDesc("manageShare", "Manage shares", "organisation")
  val manageAction: PermissionDesc             = PermissionDesc("manageAction", "Run Cortex responders", "organisation")
  val manageAnalyse: PermissionDesc            = PermissionDesc("manageAnalyse", "Run Cortex analyzers", "organisation")
  val manageCaseTemplate: PermissionDesc       = PermissionDesc("manageCaseTemplate", "Manage case templates", "organisation")
  val manageCaseReport: PermissionDesc         = PermissionDesc("manageCaseReport", "Generate case reports", "organisation")
  val manageCaseReportTemplate: PermissionDesc = PermissionDesc("manageCaseReportTemplate", "Manage case report templates", "organisation")
  val managePageTemplate: PermissionDesc       = PermissionDesc("managePageTemplate", "Manage page templates", "organisation")
  val manageCustomEvent: PermissionDesc        = PermissionDesc("manageCustomEvent", "Manage custom events", "organisation")
  val manageKnowledgeBase: PermissionDesc      = PermissionDesc("manageKnowledgeBase", "Manage the knowledge base", "organisation")
  val manageDashboard: PermissionDesc          = PermissionDesc("manageDashboard", "Manage dashboards", "organisation")
  val manageTag: PermissionDesc                = PermissionDesc("manageTag", "Manage custom tags", "organisation")
  val manageSla: PermissionDesc                = PermissionDesc("manageSla", "Manage SLA rules", "organisation")
  /**
   * manageConfig and manageUser carry both scopes, so they are kept in either kind of
   * organisation.
   */
  val manageConfig: PermissionDesc             = PermissionDesc("manageConfig", "Manage the configuration", "organisation", "admin")
  val manageUser: PermissionDesc               = PermissionDesc("manageUser", "Manage users", "organisation", "admin")
  /**
   * From here on, the permissions are admin-scoped only. Held in an ordinary organisation they are
   * dropped, and under defaultConsumesLicenseRule they don't count toward the licence.
   */
  val manageOrganisation: PermissionDesc       = PermissionDesc("manageOrganisation", "Manage organisations", "admin")
  val manageProfile: PermissionDesc            = PermissionDesc("manageProfile", "Manage profiles", "admin")
  val manageCustomField: PermissionDesc        = PermissionDesc("manageCustomField", "Manage custom fields", "admin")
  val manageObservableTemplate: PermissionDesc = PermissionDesc("manageObservableTemplate", "Manage observable types", "admin")
  val manageTaxonomy: PermissionDesc           = PermissionDesc("manageTaxonomy", "Manage taxonomies", "admin")
  val managePattern: PermissionDesc            = PermissionDesc("managePattern", "Manage MITRE ATT&CK patterns", "admin")
  val manageAnalyzerTemplate: PermissionDesc   = PermissionDesc("manageAnalyzerTemplate", "Manage analyzer templates", "admin")
  val managePlatform: PermissionDesc           = PermissionDesc("managePlatform", "Manage the platform", "admin")

  /**
   * Through setList, the old name manageCase expands to these six only, never to restrictCase or
   * externalCase.
   */
  val manageCase: Seq[PermissionDesc]         = Seq(createCase, updateCase, deleteCase, mergeCase, reopenCase, changeCaseOwnership)
  val manageAlert: Seq[PermissionDesc]        = Seq(createAlert, updateAlert, deleteAlert, importAlert, reopenAlert)
  val manageFunction: Seq[PermissionDesc]     = Seq(createFunction, invokeFunction)
  /**
   * manageOrchestrator has no entry in setList, so no old single name expands to it.
   */
  val manageOrchestrator: Seq[PermissionDesc] = Seq(readWorkflows, writeWorkflows, deleteWorkflows, readVariables, writeVariables, deleteVariables)

  /**
   * The permissions outside the case and alert groups.
   */
  val permissions: Seq[PermissionDesc] = manageFunction ++ manageOrchestrator ++ Seq(
    restrictCase,
    externalCase,
    orchestratorLicense,
    manageObservable,
    manageTask,
    manageProcedure,
    manageComment,
    managePage,
    manageShare,
    manageAction,
    manageAnalyse,
    manageCaseTemplate,
    manageCaseReport,
    manageCaseReportTemplate,
    managePageTemplate,
    manageCustomEvent,
    manageKnowledgeBase,
    manageDashboard,
    manageTag,
    manageSla,
    manageConfig,
    manageUser,
    manageOrganisation,
    manageProfile,
    manageCustomField,
    manageObservableTemplate,
    manageTaxonomy,
    managePattern,
    manageAnalyzerTemplate,
    managePlatform
  )

  /**
   * Every permission declared above reaches this set through a group or through permissions: 6
   * case, 5 alert and 38 others. A new permission added to neither stays unknown to apply.
   */
  override val list: Set[PermissionDesc] = (manageCase ++ manageAlert ++ permissions).toSet

  /**
   * Permissions that used to be one and were split: each old name gives the permissions that
   * replace it.
   */
  val setList: Map[String, Seq[PermissionDesc]] = Map("manageCase" -> manageCase, "manageAlert" -> manageAlert, "manageFunction" -> manageFunction)

  /**
   * Lazy, so it is computed once, on first use. UserWithOrganisations uses the admin set for the
   * administration organisation and the organisation set for every other.
   */
  lazy val forOrgPermissions: Set[Permission]   = forScope("organisation")
  lazy val forAdminPermissions: Set[Permission] = forScope("admin")

  /**
   * The permission of that name, if there is one.
   */
  def apply(name: String): Option[Permission] = list.find(_.name == name).map(_.permission)
}
