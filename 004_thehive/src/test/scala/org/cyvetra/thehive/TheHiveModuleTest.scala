package org.cyvetra.thehive

import org.cyvetra.scalligraph.TestServer
import org.cyvetra.thehive.models.{CaseStatus, Organisation, User}
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

/** The program as its start builds it: the core module on a new database */
class TheHiveModuleTest {
  @Test def startedProgramHoldsTheAdministratorAndTheCaseStatuses(): Unit = {
    val module = TestServer.app.getModule[TheHiveModule]
    val admin  = module.localUserSrv.getAuthContext(User.init.login, None).get
    module.database.roTransaction { implicit graph =>
      assertEquals(Organisation.administration.name, module.organisationSrv.getName(admin.organisation))
      assertEquals(CaseStatus.initialValues.size.toLong, module.caseStatusSrv.startTraversal.getCount)
    }
  }
}
