/*
 * Runs LicenseSrv and LicenseActor on the core test database. The companion object holds the
 * shared fixtures: enterpriseDb updates the schema and stores a licence that is not current,
 * licenseSrv builds a fresh service from settings laid over the test configuration, and
 * unsignedToken carries licence claims with no signature. Each test reads enterpriseDb first so
 * the schema and stored licence exist before a service is used. The tests check that an unsigned
 * token is refused, that the licence server is not asked without a key, and that a reload with no
 * current licence clears the licence.
 */
package org.cyvetra.thehive.enterprise.services

import com.nimbusds.jwt.{JWTClaimsSet, PlainJWT}
import com.typesafe.config.ConfigFactory
import org.apache.pekko.actor.typed.scaladsl.adapter._
import org.apache.pekko.stream.Materializer
import org.cyvetra.client.ProxyWSConfigProvider
import org.cyvetra.scalligraph.services.config.ApplicationConfig
import org.cyvetra.scalligraph.{ActionExecutionContext, BadConfigurationError, NotFoundError}
import org.cyvetra.thehive.capabilities.TheHiveCapabilitiesDefs
import org.cyvetra.thehive.enterprise.models.{EnterpriseSchemaDefinition, LicenseData}
import org.cyvetra.thehive.licensing.{License, LicenseKind, LicensePlan}
import org.cyvetra.thehive.models.TheHiveSchemaDefinition
import org.cyvetra.thehive.services.CapabilitySrv
import org.cyvetra.thehive.services.CoreServicesTest._
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import play.api.cache.SyncCacheApi
import play.api.libs.json.Json
import play.api.{Configuration, Mode}

import java.util.Date
import scala.collection.concurrent.TrieMap
import scala.concurrent.duration.{Duration, DurationInt}
import scala.concurrent.{Await, Promise}
import scala.reflect.ClassTag
import scala.util.{Failure, Success, Try}

/**
 * The licence services on the core test database with the enterprise schema. A licence that is not current is stored
 * first (as after an activation), so that the code's trial licence is never granted here.
 */
object LicenseSrvTest {
  /**
   * As a lazy val this runs once per JVM however many tests read it, and .get fails at once if the
   * schema update fails.
   */
  lazy val enterpriseDb = {
    db.updateSchema(Seq(TheHiveSchemaDefinition, EnterpriseSchemaDefinition)).get
    // licenseSrv("") is built only to store the old licence with current = false.
    asAdmin(implicit graph => implicit authContext => licenseSrv("")._1.createEntity(LicenseData("old", "old-token", new Date, new Date, current = false)))
    db
  }

  lazy val licenseServer = new org.cyvetra.standin.LicenseServerStandIn

  /**
   * An in-memory SyncCacheApi on a TrieMap that ignores expiration; each service gets its own
   * instance, so cached values do not leak between tests.
   */
  class TestCache extends SyncCacheApi {
    private val values = TrieMap.empty[String, Any]
    override def set(key: String, value: Any, expiration: Duration): Unit                          = values.put(key, value)
    override def remove(key: String): Unit                                                         = values.remove(key)
    /**
     * orElse is evaluated only when the key is absent, and the cast to A is unchecked.
     */
    override def getOrElseUpdate[A: ClassTag](key: String, expiration: Duration)(orElse: => A): A = values.getOrElseUpdate(key, orElse).asInstanceOf[A]
    override def get[T: ClassTag](key: String): Option[T]                                         = values.get(key).map(_.asInstanceOf[T])
  }

  /** A licence service with the settings, and the capabilities it sets (not those of the other tests) */
  def licenseSrv(settings: String): (LicenseSrv, CapabilitySrv, ApplicationConfig) = {
    // The settings are parsed as HOCON over the shared test configuration, so "" gives just that
    // configuration.
    val config        = Configuration(ConfigFactory.parseString(settings).withFallback(configuration.underlying))
    val appConfig     = new ApplicationConfig(config, db, system)
    val capabilitySrv = new CapabilitySrv(db, new TestCache)
    val srv = new LicenseSrv(
      config,
      appConfig,
      Mode.Test,
      organisationSrv,
      userSrv,
      integrityCheck,
      db,
      new TestCache,
      capabilitySrv,
      new ProxyWSConfigProvider(config),
      Materializer(system),
      system.toTyped,
      new ActionExecutionContext(system.dispatcher)
    )
    (srv, capabilitySrv, appConfig)
  }

  /** A token with the claims of a licence, not signed */
  val unsignedToken: String = new PlainJWT(
    JWTClaimsSet.parse(
      Json.toJson(License("forged", "someone", "host", LicensePlan.Platinum, LicenseKind.Regular, new Date, new Date(4102444800000L), Set.empty, Map.empty, "x-multi")).toString
    )
  ).serialize()
}

class LicenseSrvTest {
  import LicenseSrvTest._
  private def organisationQuota(capabilitySrv: CapabilitySrv): Int = capabilitySrv.currentQuota(TheHiveCapabilitiesDefs.organisations)

  @Test def licenceNotSignedRightIsRefusedAndThePlanStaysNo(): Unit = {
    // Reading the lazy val makes sure the schema and the old licence exist.
    enterpriseDb
    val (srv, capabilitySrv, _) = licenseSrv("")
    // add refuses the token, and that shows as a Failure of the asAdmin result.
    assertTrue(asAdmin(implicit graph => implicit authContext => Success(srv.add(unsignedToken))).isFailure)
    db.roTransaction { implicit graph =>
      assertFalse(srv.getByName("forged").exists)
      // no current licence, and a licence was stored once: no trial
      assertTrue(srv.current._1.failed.get.isInstanceOf[NotFoundError])
    }
    // Loading finds no current licence, so the plan is No and the organisations quota is 0.
    assertTrue(srv.loadLicense().failed.get.isInstanceOf[NotFoundError])
    assertEquals(LicensePlan.No, capabilitySrv.getLicense.plan)
    assertEquals(0, organisationQuota(capabilitySrv))

    // a current licence whose token is not signed right: refused when loaded, its token kept
    asAdmin(implicit graph => implicit authContext => srv.createEntity(LicenseData("forged", unsignedToken, new Date, new Date(4102444800000L), current = true)))
    try {
      assertTrue(srv.loadLicense().isFailure)
      assertEquals(LicensePlan.No, capabilitySrv.getLicense.plan)
      assertEquals(Some(unsignedToken), capabilitySrv.getLicenseToken)
      assertEquals(0, organisationQuota(capabilitySrv))
    } finally asAdmin(implicit graph => _ => Try(srv.deactivateLicense))
  }

  @Test def licenceServerIsNotAskedWithoutAKeyNorWithoutAnEncryptedChallenge(): Unit = {
    enterpriseDb
    val url = licenseServer.url
    val before = licenseServer.requests.get
    // Await.ready and value.get give the Try of the request; with only a url set, just a
    // BadConfigurationError is accepted.
    Await.ready(licenseSrv(s"""license.url = "$url"""")._1.getLicenseKeyFromServer(db)(system.dispatcher), 10.seconds).value.get match {
      case Failure(_: BadConfigurationError) =>
      case other                             => fail(s"The licence server was asked without an API key: $other")
    }
    // no public key of the licence vendor: the challenge can't be encrypted, nothing is sent
    val withKey = licenseSrv(s"""license { url = "$url", apiKey = "test-key" }""")._1
    assertTrue(Await.ready(withKey.getLicenseKeyFromServer(db)(system.dispatcher), 10.seconds).value.get.isFailure)
    assertTrue(db.roTransaction(implicit graph => withKey.getEncryptedChallenge).isFailure)
    // An unchanged request count shows the server was reached in neither case.
    assertEquals(before, licenseServer.requests.get)
  }

  @Test def reloadActorSetsNoLicenceWhenNoneIsCurrent(): Unit = {
    enterpriseDb
    // A reload interval of 1 day leaves the explicit Reload message as the only load during the
    // test.
    val (srv, capabilitySrv, appConfig) = licenseSrv("license.reloadInterval = 1 day")
    // A token of previous is set first, so clearing it to None can be seen.
    capabilitySrv.setLicense(License.noLicense, Some("previous"))
    val reloaded = Promise[Unit]()
    // The first change completes the promise, and trySuccess ignores any later change.
    capabilitySrv.onLicenseChange(() => reloaded.trySuccess(()))
    val actor = system.spawnAnonymous(LicenseActor.updateListenerActor(appConfig, srv, capabilitySrv, db))
    actor ! LicenseActor.Reload
    Await.result(reloaded.future, 10.seconds)
    assertEquals(LicensePlan.No, capabilitySrv.getLicense.plan)
    assertEquals(None, capabilitySrv.getLicenseToken)
    // The actor is stopped so it does not reload during other tests.
    system.stop(actor.toClassic)
  }
}
