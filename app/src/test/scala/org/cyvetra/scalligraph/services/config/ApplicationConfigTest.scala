/*
 * Checks ApplicationConfig items that fall back to play Configuration defaults and keep changed
 * values in a JanusDatabase. A change made at run time survives reopening the database, validation
 * refuses bad values, and onUpdate callbacks reach another ApplicationConfig on the same database
 * and actor system. String properties are read as numbers, booleans and lists. Each test opens its
 * own database in a new temporary directory but shares the single actor system.
 */
package org.cyvetra.scalligraph.services.config

import com.typesafe.config.ConfigFactory
import org.apache.pekko.actor.ActorSystem
import org.apache.pekko.cluster.Cluster
import org.cyvetra.scalligraph.auth.{AuthContext, PreAuthContext}
import org.cyvetra.scalligraph.janus.JanusDatabase
import org.cyvetra.scalligraph.{BadConfigurationError, EntityName}
import org.janusgraph.core.JanusGraphFactory
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import play.api.Configuration
import play.api.libs.json.Format

import java.nio.file.{Files, Path}
import scala.collection.mutable
import scala.util.{Failure, Success}

object ApplicationConfigTest {
  /**
   * Lazy, so one actor system is started for all tests; joining its own address makes it a
   * one-node cluster.
   */
  lazy val system: ActorSystem = {
    val system  = ActorSystem("config-test", ConfigFactory.load())
    val cluster = Cluster(system)
    cluster.join(cluster.selfAddress)
    system
  }
  /**
   * Defaults read when nothing is stored: app.limit passes the positive check and app.bad is
   * negative, so it fails it.
   */
  val configuration: Configuration      = Configuration.from(Map("app.name" -> "default", "app.title" -> "default", "app.limit" -> 5, "app.bad" -> -1))
  implicit val authContext: AuthContext = AuthContext.fromPreAuthContext(PreAuthContext("admin", "Admin", EntityName("admin"), Set.empty, Set.empty), "r1")

  def open(dir: Path): JanusDatabase =
    new JanusDatabase(
      JanusGraphFactory.build().set("storage.backend", "berkeleyje").set("storage.directory", s"$dir/db").set("index.search.backend", "lucene").set("index.search.directory", s"$dir/index").open()
    )
}

class ApplicationConfigTest {
  import ApplicationConfigTest._

  @Test def valueSetAtRunTimeOutlivesARestart(): Unit = {
    val dir   = Files.createTempDirectory("config-test")
    val db    = open(dir)
    val name  = new ApplicationConfig(configuration, db, system).item[String]("app.name", "Name")
    val other = new ApplicationConfig(configuration, db, system).optionItem[String]("app.url", "Url")
    assertEquals("default", name.get)
    assertEquals(None, other.get)
    // After set, an ApplicationConfig on the reopened directory reads changed instead of the
    // configuration default.
    assertEquals(Success(()), name.set("changed"))
    assertEquals("changed", name.get)
    db.close()
    val reopened = open(dir)
    try assertEquals("changed", new ApplicationConfig(configuration, reopened, system).item[String]("app.name", "Name").get)
    finally reopened.close()
  }

  @Test def validatedItemRefusesAnInvalidValue(): Unit = {
    val db     = open(Files.createTempDirectory("config-test"))
    val config = new ApplicationConfig(configuration, db, system)
    def positive(path: String) =
      config.validatedItem[Int](path, "", v => if (v > 0) Success(v) else Failure(new IllegalArgumentException("not positive")), Format.of[Int])
    val limit = positive("app.limit")
    // The value 0 fails validation with BadConfigurationError and the item keeps 5. The configured
    // -1 fails only when get reads it, and a missing path with no default fails the same way.
    assertTrue(limit.set(0).failed.get.isInstanceOf[BadConfigurationError])
    assertEquals(5, limit.get)
    assertThrows(classOf[BadConfigurationError], () => positive("app.bad").get)
    assertThrows(classOf[BadConfigurationError], () => config.item[Int]("app.missing", "").get)
    db.close()
  }

  @Test def onUpdateRunsOnEveryNode(): Unit = {
    val db             = open(Files.createTempDirectory("config-test"))
    val (node1, node2) = (new ApplicationConfig(configuration, db, system), new ApplicationConfig(configuration, db, system))
    val seen1, seen2   = mutable.Buffer.empty[(String, String)]
    // mapItem maps the value to its length, yet the callback is expected to receive the old and
    // new strings.
    node1.mapItem[String, Int]("app.title", "", _.length).onUpdate((o, n) => seen1.synchronized(seen1 += o -> n))
    val remote = node2.item[String]("app.title", "")
    remote.onUpdate((o, n) => seen2.synchronized(seen2 += o -> n))
    node1.item[String]("app.title", "").set("new")
    // The callback on the node that set the value has already run when set returns; the other node
    // is polled every 50 ms for up to 10 s.
    assertEquals(Seq("default" -> "new"), seen1.toSeq)
    val deadline = System.currentTimeMillis() + 10000
    while (seen2.synchronized(seen2.isEmpty) && System.currentTimeMillis() < deadline) Thread.sleep(50)
    assertEquals(Seq("default" -> "new"), seen2.toSeq)
    assertEquals("new", remote.get)
    db.close()
  }

  @Test def numbersBooleansAndListsGivenAsPropertiesAreReadAsSuch(): Unit = {
    // Every value is a string, and servers.1 is given before servers.0; the list must still come
    // back in index order.
    val strings = Configuration.from(Map("mail.port" -> "2525", "flags.mock" -> "false", "servers.1.port" -> "9002", "servers.0.port" -> "9001"))
    val config  = new ApplicationConfig(strings, open(Files.createTempDirectory("config-test")), system)
    assertEquals((Map("port" -> 2525), false), (config.item[Map[String, Int]]("mail", "").get, config.item[Boolean]("flags.mock", "").get))
    assertEquals(Seq(Map("port" -> 9001), Map("port" -> 9002)), config.item[Seq[Map[String, Int]]]("servers", "").get)
  }
}
