/*
 * Groups further capability constants, each built from a fixed string name: admin configuration,
 * case archive import and export, session management, user sync, three notification channels,
 * functions and htpasswd authentication.
 */
package org.cyvetra.thehive.capabilities

import org.cyvetra.scalligraph.controllers.Capability

object EnterpriseCapabilitiesDefs {
  val configuration: Capability     = Capability("admin.setConfiguration")
  val caseImportArchive: Capability = Capability("case.importArchive")
  val caseExportArchive: Capability = Capability("case.exportArchive")
  val sessionManager: Capability    = Capability("sessionManager")
  val userSync: Capability          = Capability("userSync")

  /**
   * These three share the "notification." name prefix.
   */
  val notificationKafka: Capability    = Capability("notification.kafka")
  val notificationRedis: Capability    = Capability("notification.redis")
  val notificationFunction: Capability = Capability("notification.function")

  val functions: Capability = Capability("functions")

  val authHtpasswd: Capability = Capability("auth.htpasswd")
}
