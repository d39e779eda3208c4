/*
 * Runs the audit migration command in a child JVM against the on-disk graph of the test server,
 * after that server has stopped, and checks what reaches Elasticsearch. It first waits for the
 * startup imports so their audits are counted. It then creates one case, counts the Audit vertices
 * and stops the application, so the command can open the same BerkeleyJE directory. The command
 * runs twice: once with an until-date before the from-date, which must exit 1 and write nothing,
 * and once with "-y 7", which must exit 0 and copy every counted audit, including the case
 * creation.
 */
package org.cyvetra.thehive.migration

import org.cyvetra.scalligraph.TestServer
import org.cyvetra.standin.ElasticsearchStandIn
import org.cyvetra.thehive.controllers.v1.V1Test
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.{Assumptions, Test}

import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.util.concurrent.TimeUnit
import scala.concurrent.Await
import scala.concurrent.duration.DurationInt

/** The command run, as its own process, on the database of the program once it is stopped (a JVM of its own: see app/pom.xml) */
class MigrateAuditsToESTest {

  /** The exit code and the output of the command */
  private def migrateAudits(args: String*): (Int, String) = {
    // Reuses the running JVM's own java binary and classpath, so the command sees exactly the
    // test's classes.
    val java    = s"${System.getProperty("java.home")}/bin/java"
    val command = Seq(java, "-cp", System.getProperty("java.class.path"), "org.cyvetra.thehive.migration.MigrateAuditsToES") ++ args
    // Stderr is merged into stdout so that one read captures everything. Reading to the end before
    // waitFor keeps the child from blocking on a full pipe.
    val process = new ProcessBuilder(command: _*).redirectErrorStream(true).start()
    val output  = new String(process.getInputStream.readAllBytes(), StandardCharsets.UTF_8)
    assertTrue(process.waitFor(2, TimeUnit.MINUTES), output)
    process.exitValue() -> output
  }

  @Test def theAuditsOfTheDatabaseAreCopiedIntoAnEmptyIndex(): Unit = {
    Assumptions.assumeTrue(sys.props.contains("separateProgram"), "it starts the program in a JVM of its own")
    // the imports of the start (patterns, taxonomies) write audits too: they are done first
    org.cyvetra.thehive.services.GDPRTest.eventually {
      assertEquals("Complete", (TestServer.request("GET", "/api/v1/status/public").json \ "imports" \ "mitreCatalog").as[String])
      assertTrue(V1Test.module.database.roTransaction(implicit graph => V1Test.module.taxonomySrv.startTraversal.getCount) > 0)
    }
    val created = V1Test.call("POST", "/api/v1/case", """{"title": "to migrate", "description": "audited in the graph"}""")
    assertEquals(201, created.status, created.body)
    val caseId = (created.json \ "_id").as[String].stripPrefix("~")
    val audits = TestServer.app.database.janusGraph.traversal().V().hasLabel("Audit").count().next()
    // The child process opens the same storage directory, so the application's graph must be
    // released first.
    Await.result(TestServer.app.application.stop(), 1.minute)

    val elasticsearch = new ElasticsearchStandIn()
    val config        = Files.createTempFile("migrate-audits", ".conf")
    Files.writeString(
      config,
      s"""db.janusgraph {
         |  storage.backend = berkeleyje
         |  storage.directory = "${TestServer.dataDir}/db"
         |  index.search.backend = lucene
         |  index.search.directory = "${TestServer.dataDir}/index"
         |}
         |audit.elasticsearch { hostname = ["${elasticsearch.address}"], index-name = migrated }
         |""".stripMargin
    )
    val (refused, refusal) = migrateAudits("-c", config.toString, "--audit-from-date", "20261218", "--audit-until-date", "20261217")
    assertEquals(1, refused, refusal)
    assertTrue(refusal.contains("untilDate is before"), refusal)
    // Documents are looked up in the configured index name with a -1 suffix. A rejected date range
    // must leave that index empty.
    assertTrue(elasticsearch.documents("migrated-1").isEmpty)

    val (status, output) = migrateAudits("-c", config.toString, "-y", "7")
    assertEquals(0, status, output)
    assertTrue(output.contains(s"Total = $audits audits"), output)
    val copied = elasticsearch.documents("migrated-1").values
    assertEquals(audits, copied.size.toLong)
    assertTrue(copied.exists(d => (d \ "objectId").as[String] == caseId && (d \ "action").as[String] == "create"))
    elasticsearch.close()
  }
}
