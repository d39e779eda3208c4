/*
 * Mixes license and function operations into the core ops traits, with and without dependencies.
 */
package org.cyvetra.thehive.enterprise.services

import org.cyvetra.thehive.services.{FunctionOpsNoDeps, TheHiveOps, TheHiveOpsNoDeps}

trait TheHiveEnterpriseOpsNoDeps extends TheHiveOpsNoDeps with LicenseOps with FunctionOpsNoDeps

trait TheHiveEnterpriseOps extends TheHiveOps with TheHiveEnterpriseOpsNoDeps
