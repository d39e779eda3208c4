/*
 * Exercises JanusDatabase on an embedded graph: creating, reading, updating and deleting entities
 * through VertexSrv, the initial values of a schema, Date and Boolean storage, rollback on
 * failure, transaction listeners, edge traversals and index lookups. The companion object opens
 * one database in a temporary directory and applies TestSchema. It also holds the services and the
 * implicit AuthContext used by the transactions here and in ModelUpdaterTest. Each test creates
 * entities under its own keys, so the tests share the database without clearing it.
 */
package org.cyvetra.scalligraph.janus

import org.apache.tinkerpop.gremlin.structure.Transaction
import org.cyvetra.scalligraph.auth.{AuthContext, PreAuthContext}
import org.cyvetra.scalligraph.models.{Entity, Model, Operations, UpdatableSchema}
import org.cyvetra.scalligraph.services.{EdgeSrv, VertexSrv}
import org.cyvetra.scalligraph.{EntityName, NotFoundError}
import org.cyvetra.thehive.enterprise.models.LicenseData
import org.cyvetra.thehive.models.{Branding, BrandingAttachment, BrandingAttachmentKind, ImpactStatus, LlmProviderModel}
import org.janusgraph.core.JanusGraphFactory
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import java.nio.file.Files
import java.util.Date
import scala.collection.mutable
import scala.util.{Failure, Success}

object JanusDatabaseTest {
  /**
   * Lazy, so the graph is opened and its schema updated only once, on first use; the temporary
   * directory holds both the BerkeleyJE storage and the Lucene index.
   */
  lazy val db: JanusDatabase = {
    val dir = Files.createTempDirectory("graph-test")
    val db = new JanusDatabase(
      JanusGraphFactory
        .build()
        .set("storage.backend", "berkeleyje")
        .set("storage.directory", s"$dir/db")
        .set("index.search.backend", "lucene")
        .set("index.search.directory", s"$dir/index")
        .open()
    )
    // .get rethrows a failed schema update, so no test runs against a partly built schema.
    db.updateSchema(Seq(TestSchema)).get
    db
  }

  object TestSchema extends UpdatableSchema {
    val name                         = "test"
    override def modelList: Seq[Model] = Seq(LlmProviderModel.model, LicenseData.model, Branding.model, BrandingAttachment.model)
    val operations: Operations       = Operations(this)
  }

  /**
   * The login tester is the value that _createdBy and _updatedBy are expected to hold.
   */
  implicit val authContext: AuthContext = AuthContext.fromPreAuthContext(PreAuthContext("tester", "Tester", EntityName("admin"), Set.empty, Set.empty), "r1")

  object providerSrv extends VertexSrv[LlmProviderModel]
  object licenseSrv  extends VertexSrv[LicenseData]
  object brandingSrv extends VertexSrv[Branding]
  object brandingProviderSrv extends EdgeSrv[BrandingAttachment, Branding, LlmProviderModel]
  object impactStatusSrv extends VertexSrv[ImpactStatus]
}

class JanusDatabaseTest {
  import JanusDatabaseTest._

  /**
   * Only apiKey is left empty, so reads of a new provider can expect None there.
   */
  private def provider(id: String) = LlmProviderModel(id, s"Provider $id", "a provider", "http://127.0.0.1/llm", None)

  @Test def entityIsCreatedReadUpdatedAndRemoved(): Unit = {
    val created = db.tryTransaction(implicit graph => providerSrv.createEntity(provider("p1"))).get
    db.roTransaction { implicit graph =>
      val byId = providerSrv.getOrFail(created._id).get
      assertEquals("p1", byId.providerId)
      assertEquals(None, byId.apiKey)
      assertEquals("tester", byId._createdBy)
      assertTrue(byId._createdAt.getTime <= System.currentTimeMillis())
      assertEquals(None, byId._updatedAt)
      assertEquals(Seq(created._id), providerSrv.startTraversal.has(_.providerId, "p1").toSeq.map(_._id))
    }
    // The update is followed by markUpdated; the next read expects _updatedAt to be set and
    // _updatedBy to be tester.
    db.tryTransaction(implicit graph => Success(providerSrv.get(created).update(_.apiKey, Some("secret")).markUpdated.iterate())).get
    db.roTransaction { implicit graph =>
      val updated = providerSrv.getOrFail(created._id).get
      assertEquals(Some("secret"), updated.apiKey)
      assertTrue(updated._updatedAt.isDefined)
      assertEquals(Some("tester"), updated._updatedBy)
    }
    // delete reports Success(true), and afterwards getOrFail fails with NotFoundError instead of
    // returning a value.
    assertEquals(Success(true), db.tryTransaction(implicit graph => providerSrv.delete(created)))
    db.roTransaction { implicit graph =>
      assertTrue(providerSrv.getOrFail(created._id).failed.get.isInstanceOf[NotFoundError])
    }
  }

  @Test def initialValuesOfASchemaWithoutOperationsAreCreatedOnce(): Unit = {
    object StatusSchema extends UpdatableSchema {
      val name                           = "statuses"
      override def modelList: Seq[Model] = Seq(ImpactStatus.model)
      val operations: Operations         = Operations(this)
    }
    db.updateSchema(Seq(StatusSchema)).get
    // The second call stands for a restart; the count must still equal the number of initial
    // values, so they are not inserted again.
    db.updateSchema(Seq(StatusSchema)).get // as at the next start
    db.roTransaction(implicit graph => assertEquals(ImpactStatus.initialValues.size.toLong, impactStatusSrv.startTraversal.getCount))
  }

  @Test def datesAndBooleansRoundTrip(): Unit = {
    val from    = new Date(1700000000000L)
    val license = db.tryTransaction(implicit graph => licenseSrv.createEntity(LicenseData("l1", "token", from, new Date(1800000000000L), current = true))).get
    db.roTransaction { implicit graph =>
      val read = licenseSrv.get(license).head
      assertEquals(from, read.validFrom)
      assertTrue(read.current)
      // Finding the license with has(_.current, true) shows the Boolean can be matched in a
      // traversal, not only read back.
      assertEquals(1L, licenseSrv.startTraversal.has(_.current, true).has(_.id, "l1").getCount())
    }
  }

  @Test def failedTransactionLeavesNothing(): Unit = {
    // The first body returns a Failure and the second throws; both must end as a Failure, and
    // neither provider may remain afterwards.
    val result = db.tryTransaction { implicit graph =>
      providerSrv.createEntity(provider("rolled-back")).flatMap(_ => Failure(new IllegalStateException("stop")))
    }
    assertTrue(result.isFailure)
    val thrown = db.tryTransaction { implicit graph =>
      providerSrv.createEntity(provider("thrown"))
      throw new IllegalStateException("stop")
    }
    assertTrue(thrown.isFailure)
    db.roTransaction { implicit graph =>
      assertFalse(providerSrv.startTraversal.has(_.providerId, "rolled-back").exists())
      assertFalse(providerSrv.startTraversal.has(_.providerId, "thrown").exists())
    }
  }

  @Test def listenersHearCommitOrRollback(): Unit = {
    val statuses = mutable.Buffer.empty[Transaction.Status]
    db.tryTransaction { implicit graph =>
      // A listener is registered inside each transaction; the buffer must hold COMMIT for the
      // successful one, then ROLLBACK for the one that returns Failure.
      graph.addTransactionListener(statuses += _)
      providerSrv.createEntity(provider("listened"))
    }
    db.tryTransaction { implicit graph =>
      graph.addTransactionListener(statuses += _)
      Failure(new IllegalStateException("stop"))
    }
    assertEquals(Seq(Transaction.Status.COMMIT, Transaction.Status.ROLLBACK), statuses.toSeq)
  }

  @Test def traversalFollowsAnEdgeBetweenModels(): Unit = {
    db.tryTransaction { implicit graph =>
      // The Try for-comprehension stops at the first failure and .get then rethrows it, so the
      // edge is created only after both vertices exist.
      for {
        branding <- brandingSrv.createEntity(Branding(Some("Blue")))
        target   <- providerSrv.createEntity(provider("linked"))
        _        <- brandingProviderSrv.create(BrandingAttachment(BrandingAttachmentKind.values.head), branding, target)
      } yield ()
    }.get
    db.roTransaction { implicit graph =>
      val branding = brandingSrv.startTraversal.has(_.title, Some("Blue")).head
      assertEquals(Seq("linked"), brandingSrv.get(branding).out[BrandingAttachment].v[LlmProviderModel].toSeq.map(_.providerId))
      val (title, providers, kinds) =
        brandingSrv
          .get(branding)
          .project(_.byValue(_.title).by(_.out[BrandingAttachment].v[LlmProviderModel].value(_.providerId).fold).by(_.outE[BrandingAttachment].option))
          .head
      assertEquals(Some("Blue"), title)
      assertEquals(Seq("linked"), providers)
      assertEquals(Some(BrandingAttachmentKind.values.head), kinds.map(_.kind))
      // Following the edge backwards with in, starting from the provider, must reach the same
      // branding.
      assertEquals(Seq(branding._id), providerSrv.startTraversal.has(_.providerId, "linked").in[BrandingAttachment].v[Branding]._id.toSeq)
    }
  }

  @Test def elementsAreFoundByTheirFieldAfterTheTransactionChangedOthers(): Unit = {
    val ids = (1 to 8).map(i => s"changed$i")
    // Eight providers are committed first, so the next transaction starts from stored data.
    db.tryTransaction(implicit graph => Success(ids.foreach(i => providerSrv.createEntity(provider(i)).get))).get
    val found = db.tryTransaction { implicit graph =>
      // Each lookup runs after earlier providers in the same transaction were updated; all eight
      // ids must still be found by providerId.
      Success(ids.filter { i =>
        val provider = providerSrv.startTraversal.has(_.providerId, i).headOption()
        provider.foreach(p => providerSrv.get(p).update(_.apiKey, Some("k")).iterate())
        provider.isDefined
      })
    }
    assertEquals(Success(ids), found)
  }
}
