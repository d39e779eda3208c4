/*
 * Checks the program that TestServer starts: the administrator user in the administration
 * organisation, the initial case statuses, and the patterns imported at start with their parent
 * links.
 */
package org.cyvetra.thehive

import org.cyvetra.scalligraph.{EntityName, TestServer}
import org.cyvetra.thehive.models.{CaseStatus, Organisation, User}
import org.cyvetra.thehive.services.TheHiveOpsNoDeps._
import org.junit.jupiter.api.Assertions.{assertEquals, assertTrue}
import org.junit.jupiter.api.Test

/** The program as its start builds it: the core module on a new database */
class TheHiveModuleTest {
  @Test def startedProgramHoldsTheAdministratorAndTheCaseStatuses(): Unit = {
    val module = TestServer.app.getModule[TheHiveModule]
    // This is the auth context of the initial user in the administration organisation; its
    // organisation must resolve to that organisation's name.
    val admin  = module.localUserSrv.getAuthContext(User.init.login, Some(EntityName(Organisation.administration.name))).get
    module.database.roTransaction { implicit graph =>
      assertEquals(Organisation.administration.name, module.organisationSrv.getName(admin.organisation))
      assertTrue(CaseStatus.initialValues.map(_.value).toSet.subsetOf(module.caseStatusSrv.startTraversal.value(_.value).toSet))
    }
  }

  @Test def attackPatternsAreImportedAtStart(): Unit = {
    val module = TestServer.app.getModule[TheHiveModule]
    def patterns = module.database.roTransaction(implicit graph => module.patternSrv.startTraversal.value(_.patternId).toSet)
    val deadline = System.currentTimeMillis() + 60000
    // The import may still be running, so the pattern ids are polled every 500 ms for up to 60 s
    // before they are checked.
    while (patterns.isEmpty && System.currentTimeMillis() < deadline) Thread.sleep(500)
    assertTrue(Set("T1566", "T1566.001", "T1059.001").subsetOf(patterns))
    module.database.roTransaction { implicit graph =>
      // Each sub-pattern's parent must be the pattern whose id is the part before the dot.
      assertEquals(Seq("T1566"), module.patternSrv.startTraversal.getByPatternId("T1566.001").parent.value(_.patternId).toSeq)
      assertEquals(Seq("T1059"), module.patternSrv.startTraversal.getByPatternId("T1059.001").parent.value(_.patternId).toSeq)
    }
  }
}
