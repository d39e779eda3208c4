/*
 * Collects the core capability constants, each a Capability built from a fixed dotted string name.
 * They are grouped by area: authentication methods, user kinds and organisation features,
 * notification channels, and case, dashboard and administration features. Only the string passed
 * to Capability tells one constant from another. A new constant therefore needs a name not already
 * used here or in the other capability objects.
 */
package org.cyvetra.thehive.capabilities

import org.cyvetra.scalligraph.controllers.Capability

object TheHiveCapabilitiesDefs {
  /**
   * The val name and the string differ here: authSession carries "auth.basicSession", while
   * "auth.session" belongs to authStoredSession further down.
   */
  val authSession: Capability    = Capability("auth.basicSession")
  val authBasic: Capability      = Capability("auth.basic")
  val authLocal: Capability      = Capability("auth.local")
  val authKey: Capability        = Capability("auth.key")
  val authAd: Capability         = Capability("auth.ad")
  val authLdap: Capability       = Capability("auth.ldap")
  val authHeader: Capability     = Capability("auth.header")
  val authPki: Capability        = Capability("auth.pki")
  val authOauth2: Capability     = Capability("auth.oauth2")
  val authSSO: Capability        = Capability("auth.sso")
  /**
   * User kinds share the "users." prefix, which customProfiles below also uses.
   */
  val clusterNodes: Capability   = Capability("cluster.nodes")
  val readOnlyUsers: Capability  = Capability("users.readonly")
  val normalUsers: Capability    = Capability("users.normal")
  val serviceUsers: Capability   = Capability("users.service")
  val externalUsers: Capability  = Capability("users.external")
  val organisations: Capability  = Capability("organisations")
  val caseStatus: Capability     = Capability("case.customStatus")
  val alertStatus: Capability    = Capability("alert.customStatus")
  val customProfiles: Capability = Capability("users.customProfiles")
  val caseTimeline: Capability   = Capability("case.timeline")

  /**
   * Notification channels share the "notification." prefix, as the Cortex and enterprise channels
   * do.
   */
  val notificationWebhook: Capability    = Capability("notification.webhook")
  val notificationSlack: Capability      = Capability("notification.slack")
  val notificationHttp: Capability       = Capability("notification.http")
  val notificationMattermost: Capability = Capability("notification.mattermost")
  val notificationTeams: Capability      = Capability("notification.teams")
  val notificationEmailUser: Capability  = Capability("notification.emailerToUser")
  val notificationEmailAddr: Capability  = Capability("notification.emailerToAddr")

  val caseTemplate: Capability         = Capability("case.template")
  val dashboards: Capability           = Capability("dashboards")
  val caseAccess: Capability           = Capability("case.access")
  val branding: Capability             = Capability("branding")
  val resetPassword: Capability        = Capability("resetPassword")
  val authStoredSession: Capability    = Capability("auth.session")
  val caseReporting: Capability        = Capability("case.reporting")
  /**
   * The Scala name cleanGDPR maps to the plain string "gdpr".
   */
  val cleanGDPR: Capability            = Capability("gdpr")
  val slaManagement: Capability        = Capability("sla.management")
}
