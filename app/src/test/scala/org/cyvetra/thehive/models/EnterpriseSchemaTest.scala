/*
 * Opens a fresh JanusGraph on BerkeleyJE and Lucene in a temporary directory and applies the core
 * and enterprise schema definitions twice. It then counts vertices per label to show that the
 * initial users, organisation, profiles and case statuses exist exactly once. The graph is closed
 * in finally even when an assertion fails.
 */
package org.cyvetra.thehive.models

import org.cyvetra.scalligraph.janus.JanusDatabase
import org.cyvetra.thehive.enterprise.models.EnterpriseSchemaDefinition
import org.janusgraph.core.JanusGraphFactory
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

import java.nio.file.Files
import scala.jdk.CollectionConverters._

/** The enterprise schema, with its evolutions, on top of the core schema of an empty database */
class EnterpriseSchemaTest {
  @Test def enterpriseSchemaAddsNoSecondCopyOfTheInitialData(): Unit = {
    val dir = Files.createTempDirectory("enterprise-schema-test")
    val graph = JanusGraphFactory
      .build()
      .set("storage.backend", "berkeleyje")
      .set("storage.directory", s"$dir/db")
      .set("index.search.backend", "lucene")
      .set("index.search.directory", s"$dir/index")
      .open()
    val db = new JanusDatabase(graph)
    try {
      db.updateSchema(Seq(TheHiveSchemaDefinition, EnterpriseSchemaDefinition)).get
      db.updateSchema(Seq(TheHiveSchemaDefinition, EnterpriseSchemaDefinition)).get
      val counts: Map[String, Long] =
        db.roTransaction[Map[String, Long]] { g =>
          // groupCount on the label gives a Java map of boxed longs. It is converted to a Scala
          // Map[String, Long] so that it can be compared with Option values below.
          val labels: java.util.Map[String, java.lang.Long] = g.traversal().V().label().groupCount[String]().next()
          labels.asScala.map(kv => kv._1 -> kv._2.longValue).toMap
        }
      assertEquals(Some(2L), counts.get("User")) // admin and system
      assertEquals(Some(1L), counts.get("Organisation"))
      assertEquals(Some(Profile.initialValues.size.toLong), counts.get("Profile"))
      assertEquals(Some(CaseStatus.initialValues.size.toLong), counts.get("CaseStatus"))
    } finally graph.close()
  }
}
