/*
 * Runs the program with its audits stored in Elasticsearch. It checks that the create and update
 * audits of a case are written there, are read back as the case's history in the creating
 * organisation, and are hidden from another organisation. The Elasticsearch instance, and the
 * system properties that point the audit storage at it, are set up once, lazily.
 */
package org.cyvetra.thehive.services.audits

import com.typesafe.config.ConfigFactory
import org.cyvetra.scalligraph.auth.AuthContext
import org.cyvetra.scalligraph.{EntityId, EntityName}
import org.cyvetra.standin.ElasticsearchStandIn
import org.cyvetra.thehive.controllers.v1.V1Test
import org.cyvetra.thehive.models.User
import org.cyvetra.thehive.services.GDPRTest
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.{Assumptions, Test}

import java.util.Date

/** The program started with its audits in Elasticsearch (a JVM of its own: see app/pom.xml) */
object AuditStorageElasticsearchTest {
  /**
   * Sets the properties and then clears Typesafe Config's caches, so configuration loaded
   * afterwards reads the new audit storage settings.
   */
  lazy val elasticsearch: ElasticsearchStandIn = {
    val es = new ElasticsearchStandIn()
    System.setProperty("audit.storage", "elasticsearch")
    System.setProperty("audit.elasticsearch.hostname.0", es.address)
    System.setProperty("audit.elasticsearch.index-name", "audits")
    ConfigFactory.invalidateCaches()
    es
  }
}

class AuditStorageElasticsearchTest {
  import AuditStorageElasticsearchTest._

  @Test def theAuditsOfACaseGoToElasticsearchAndAreItsHistory(): Unit = {
    // Skipped unless the `separateProgram` system property is set.
    Assumptions.assumeTrue(sys.props.contains("separateProgram"), "it starts the program in a JVM of its own")
    // Forced before the first request, so the audit storage settings are already in place.
    elasticsearch
    val created = V1Test.call("POST", "/api/v1/case", """{"title": "audited in es", "description": "first"}""")
    assertEquals(201, created.status, created.body)
    val caseId = EntityId.read((created.json \ "_id").as[String])
    val updated = V1Test.call("PATCH", s"/api/v1/case/$caseId", """{"title": "audited in es, updated"}""")
    assertTrue(updated.status < 300, updated.body)
    assertTrue(V1Test.module.auditSrv.auditStorage.isInstanceOf[AuditStorageElasticsearch])

    val authContext = V1Test.module.localUserSrv.getAuthContext(User.init.login, Some(EntityName(V1Test.organisation))).get
    // Retried until both audits are read back, newest first: the update, then the create.
    val history = GDPRTest.eventually {
      val audits = AuthContext(authContext)(implicit ac => V1Test.module.auditSrv.flowAudits(Some(caseId), new Date(0), 10).get)
      assertEquals(Seq("update", "create"), audits.map(_.audit.action))
      audits
    }
    assertEquals(Some(caseId), history.head.audit.objectId)
    // The documents in the `audits-1` index whose rootId is this case, with their actions compared
    // as a set so their order doesn't matter.
    val stored = elasticsearch.documents("audits-1").values.filter(d => (d \ "rootId").as[String] == caseId.value)
    assertEquals(Set("create", "update"), stored.map(d => (d \ "action").as[String]).toSet)
    val otherOrganisation = V1Test.module.localUserSrv.getAuthContext(User.init.login, Some(EntityName("admin"))).get
    // The same user acting in the `admin` organisation gets no audit of this case.
    assertEquals(Nil, AuthContext(otherOrganisation)(implicit ac => V1Test.module.auditSrv.flowAudits(Some(caseId), new Date(0), 10).get))
  }
}
