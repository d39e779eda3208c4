package org.cyvetra.thehive.enterprise.services

import org.cyvetra.scalligraph.traversal.Traversal
import org.cyvetra.thehive.enterprise.models.LicenseData
import org.cyvetra.thehive.services.TheHiveOpsNoDeps

trait LicenseOps {
  _: TheHiveOpsNoDeps =>

  implicit class LicenseOpsDefs(traversal: Traversal.V[LicenseData]) {

    /** The name of a stored licence is the id of its token */
    def getByName(name: String): Traversal.V[LicenseData] = traversal.has(_.id, name)
  }
}
