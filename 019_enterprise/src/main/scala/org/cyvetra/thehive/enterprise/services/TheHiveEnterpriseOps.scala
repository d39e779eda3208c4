package org.cyvetra.thehive.enterprise.services

import org.cyvetra.thehive.services.{TheHiveOps, TheHiveOpsNoDeps}

/**
 * Adds the license operations to the dependency-free ops.
 */
trait TheHiveEnterpriseOpsNoDeps extends TheHiveOpsNoDeps with LicenseOps

trait TheHiveEnterpriseOps extends TheHiveOps with TheHiveEnterpriseOpsNoDeps
