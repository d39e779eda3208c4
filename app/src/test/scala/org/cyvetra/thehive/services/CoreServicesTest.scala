/*
 * Builds the core services by hand on a temporary JanusGraph that has the core schema, inside a
 * one-node Pekko cluster, and tests them directly. The companion object declares every service as
 * a lazy val, so each one is built on first use. It also provides helpers that run a block under a
 * given user's context, in either a write or a read-only transaction. The tests cover the initial
 * data and schema reruns, case visibility and sharing across organisations, refusal without
 * permission, and auditing of create, update and delete. They also cover cascading deletion and
 * case templates with tags and custom fields.
 */
package org.cyvetra.thehive.services

import com.typesafe.config.ConfigFactory
import org.apache.pekko.actor.ActorSystem
import org.apache.pekko.actor.typed.scaladsl.adapter._
import org.apache.pekko.cluster.Cluster
import org.cyvetra.scalligraph.auth.{AuthContext, PreAuthContext}
import org.cyvetra.scalligraph.controllers.Capability
import org.cyvetra.scalligraph.janus.JanusDatabase
import org.cyvetra.scalligraph.models.Entity
import org.cyvetra.scalligraph.query.PropertyUpdater
import org.cyvetra.scalligraph.services.EventSrv
import org.cyvetra.scalligraph.services.config.ApplicationConfig
import org.cyvetra.scalligraph.traversal.Graph
import org.cyvetra.scalligraph.{AuthorizationError, EntityName}
import org.cyvetra.thehive.capabilities.TheHiveCapabilitiesDefs
import org.cyvetra.thehive.dto.Permissions
import org.cyvetra.thehive.models._
import org.cyvetra.thehive.services.audits.{AuditSrv, AuditStorageJanusgraphProvider}
import org.cyvetra.thehive.utils.BackgroundExecutionContext
import org.janusgraph.core.JanusGraphFactory
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import play.api.Configuration
import play.api.cache.SyncCacheApi
import play.api.libs.json.Json

import java.nio.file.Files
import java.time.Clock
import java.util.Date
import scala.collection.concurrent.TrieMap
import scala.concurrent.duration.{Duration, DurationInt}
import scala.jdk.CollectionConverters._
import scala.reflect.ClassTag
import scala.util.{Failure, Success, Try}

/** The core services on a JanusGraph database with the schema of the core and its initial data */
object CoreServicesTest {
  /**
   * One temporary directory holds the database, the search index and the attachment files of this
   * JVM run.
   */
  private val dir = Files.createTempDirectory("core-test")

  /**
   * Joining its own address forms a one-node cluster, so the node comes up without other members.
   */
  lazy val system: ActorSystem = {
    val system  = ActorSystem("core-test", ConfigFactory.load())
    val cluster = Cluster(system)
    cluster.join(cluster.selfAddress)
    system
  }
  /**
   * Only storage.directory is overridden; every other setting falls back to the loaded
   * configuration.
   */
  val configuration: Configuration = Configuration(ConfigFactory.parseString(s"""storage.directory = "$dir/files"""").withFallback(ConfigFactory.load()))

  lazy val db: JanusDatabase = {
    val graph = JanusGraphFactory
      .build()
      .set("storage.backend", "berkeleyje")
      .set("storage.directory", s"$dir/db")
      .set("index.search.backend", "lucene")
      .set("index.search.directory", s"$dir/index")
      .open()
    val db = new JanusDatabase(graph)
    // The core schema and its initial data are applied when db is first used, and .get rethrows a
    // failed update.
    db.updateSchema(Seq(TheHiveSchemaDefinition)).get
    db
  }

  /**
   * A map-backed cache that ignores expiration, so entries last the whole run. getOrElseUpdate
   * computes orElse only for a missing key.
   */
  object cache extends SyncCacheApi {
    private val values = TrieMap.empty[String, Any]
    override def set(key: String, value: Any, expiration: Duration): Unit                                  = values.put(key, value)
    override def remove(key: String): Unit                                                                 = values.remove(key)
    override def getOrElseUpdate[A: ClassTag](key: String, expiration: Duration)(orElse: => A): A         = values.getOrElseUpdate(key, orElse).asInstanceOf[A]
    override def get[T: ClassTag](key: String): Option[T]                                                 = values.get(key).map(_.asInstanceOf[T])
  }

  lazy val appConfig          = new ApplicationConfig(configuration, db, system)
  lazy val integrityCheck     = system.spawnAnonymous(IntegrityCheck(Nil, 1.minute, None, system.dispatcher))
  lazy val backgroundEc       = new BackgroundExecutionContext(system.dispatcher)
  lazy val capabilitySrv      = {
    val srv = new CapabilitySrv(db, cache)
    // Registers a quota function that gives every organisation the value -1 for the organisations
    // capability.
    srv.registerQuota(_ => Map(Capability(TheHiveCapabilitiesDefs.organisations) -> -1), Map.empty)
    srv
  }
  /**
   * Audits are stored through the JanusGraph storage provider, the only one passed in.
   */
  lazy val auditSrv: AuditSrv = new AuditSrv(
    appConfig,
    Seq(new AuditStorageJanusgraphProvider(db, userSrv, caseSrv, observableSrv, taskSrv, organisationSrv, customFieldSrv)),
    organisationSrv,
    userSrv,
    new EventSrv(system)
  )
  lazy val attachmentSrv                = new AttachmentSrv(new StorageSrv(configuration))
  lazy val organisationSrv              = new OrganisationSrv(appConfig, auditSrv, new DashboardSrv(auditSrv), attachmentSrv, integrityCheck, capabilitySrv, cache)
  lazy val userSrv: UserSrv             = new UserSrv(auditSrv, attachmentSrv, organisationSrv, integrityCheck)
  lazy val localUserSrv                 = new LocalUserSrv(db, userSrv)
  lazy val profileSrv                   = new ProfileSrv(auditSrv, integrityCheck)
  lazy val shareSrv: ShareSrv           = new ShareSrv(auditSrv, organisationSrv, caseSrv)
  lazy val customFieldSrv               = new CustomFieldSrv(auditSrv, integrityCheck)
  lazy val observableSrv: ObservableSrv =
    new ObservableSrv(organisationSrv, customFieldSrv, new ObservableTypeSrv(auditSrv), attachmentSrv, new AttachmentHashSrv(integrityCheck), shareSrv, auditSrv, db, tagSrv)
  lazy val slaRuleSrv: SlaRuleSrv = new SlaRuleSrv(configuration, new ConfigSrv(organisationSrv, userSrv), organisationSrv, caseSrv, alertSrv, taskSrv, auditSrv)
  lazy val slaEvaluationSrv       = new SlaEvaluationSrvImpl(caseSrv, slaRuleSrv, capabilitySrv, Clock.systemUTC())
  lazy val taskSrv: TaskSrv       = new TaskSrv(auditSrv, shareSrv, slaEvaluationSrv, slaRuleSrv, capabilitySrv, backgroundEc, db)
  lazy val caseSrv: CaseSrv = new CaseSrv(
    organisationSrv,
    customFieldSrv,
    userSrv,
    attachmentSrv,
    auditSrv,
    shareSrv,
    profileSrv,
    taskSrv,
    observableSrv,
    new PageSrv(auditSrv, organisationSrv),
    new CaseStatusSrv(integrityCheck, cache, appConfig),
    slaEvaluationSrv,
    slaRuleSrv,
    capabilitySrv,
    backgroundEc,
    db,
    tagSrv
  )
  lazy val alertSrv: AlertSrv = new AlertSrv(
    organisationSrv,
    customFieldSrv,
    userSrv,
    attachmentSrv,
    auditSrv,
    observableSrv,
    new AlertStatusSrv(integrityCheck, cache, appConfig),
    slaEvaluationSrv,
    slaRuleSrv,
    capabilitySrv,
    backgroundEc,
    db,
    tagSrv
  )
  lazy val tagSrv          = new TagSrv
  lazy val caseTemplateSrv = new CaseTemplateSrv(auditSrv, organisationSrv)
  lazy val commentSrv      = new CommentSrv(auditSrv, organisationSrv, caseSrv, alertSrv, db)

  /** Runs body as the administrator, in the administration organisation */
  def asAdmin[A](body: Graph => AuthContext => Try[A]): A =
    // Runs body in a write transaction as the initial user with no organisation named, which lands
    // in the administration organisation. Any Failure is rethrown by .get.
    AuthContext(localUserSrv.getAuthContext(User.init.login, None).get)(ctx => db.tryTransaction(graph => body(graph)(ctx))).get

  /** An organisation and a user of it with the profile, and that user's context there */
  def userIn(organisation: String, login: String, profile: Profile): PreAuthContext = {
    asAdmin { implicit graph => implicit authContext =>
      for {
        // Reuses an existing organisation of that name, or else creates one whose name and
        // description are both the given string. Several calls for one organisation therefore
        // share it.
        org  <- organisationSrv.getByName(organisation).headOption().fold(organisationSrv.create(Organisation(organisation, organisation)))(Success(_))
        prof <- profileSrv.getByName(profile.name).getOrFail("Profile")
        // The user has no password hash, and the tests use its context directly instead of logging
        // in.
        _    <- userSrv.addOrCreateUser(User(login, login, None, None, locked = false, None, None), None, org, prof)
      } yield ()
    }
    // The context is built after the transaction has committed, scoped to the given organisation.
    localUserSrv.getAuthContext(login, Some(EntityName(organisation))).get
  }

  /**
   * as runs in a write transaction and returns the Try. read runs in a read-only transaction and
   * returns the plain value.
   */
  def as[A](pre: PreAuthContext)(body: Graph => AuthContext => Try[A]): Try[A] = AuthContext(pre)(ctx => db.tryTransaction(graph => body(graph)(ctx)))
  def read[A](pre: PreAuthContext)(body: Graph => AuthContext => A): A         = AuthContext(pre)(ctx => db.roTransaction(graph => body(graph)(ctx)))

  def newCase(title: String, tags: Seq[String] = Nil, customFields: Seq[CustomFieldValue] = Nil): Case =
    // Positional case fields with a fresh creation date and status CaseStatus.new_. Tags and
    // custom fields come from the arguments.
    Case(title, "description", 2, new Date, None, flag = false, 2, 2, CaseStatus.new_.value, None, tags, None, customFields)

  val ip: Observable = Observable(None, 2, 2, ioc = false, sighted = false, None, isZip = false, "ip", Nil)
}

class CoreServicesTest {
  import CoreServicesTest._
  import TheHiveOpsNoDeps._

  /**
   * Counts vertices per label over every vertex, read raw on the _label property rather than
   * through the typed converter.
   */
  private def counts(implicit graph: Graph): Map[String, Long] =
    graph.VV().unsetConverter.raw.groupCount[String]().by("_label").next().asInstanceOf[java.util.Map[String, java.lang.Long]].asScala.view.mapValues(_.toLong).toMap

  @Test def schemaGivesTheInitialDataOnceAndTheEvolutionsLeaveIt(): Unit = {
    val admin = localUserSrv.getAuthContext(User.init.login, None).get
    assertEquals(Organisation.administration.name, db.roTransaction(implicit graph => organisationSrv.getName(admin.organisation)))
    assertTrue(admin.permissions.contains(Permissions.manageOrganisation.permission))
    db.roTransaction { implicit graph =>
      // The stored hash of the initial user must match the initial password.
      assertEquals(Some(true), userSrv.getByName(User.init.login).value(_.password).headOption().map(User.checkPassword(User.initPassword, _)))
      assertEquals(Profile.initialValues.map(_.name).toSet, profileSrv.startTraversal.value(_.name).toSet)
      assertTrue(profileSrv.getByName(Profile.orgAdmin.name).value(_.permissions).toSet.contains(Permissions.manageSla.permission))
      assertTrue(graph.V[ObservableType]().has(_.name, "file").has(_.isAttachment, true).exists())
      // Among the case statuses, only the true-positive one requires an impact.
      assertEquals(Set(CaseStatus.truePositive.value), graph.V[CaseStatus]().has(_.requiresImpact, true).value(_.value).toSet)
      assertEquals(CaseStatus.initialValues.size.toLong, graph.V[CaseStatus]().getCount)
      assertEquals(ImpactStatus.initialValues.size.toLong, graph.V[ImpactStatus]().getCount)
    }
    val before = db.roTransaction(implicit graph => counts)
    // Running the schema update again must leave every label count unchanged, so no initial value
    // is inserted twice.
    db.updateSchema(Seq(TheHiveSchemaDefinition)).get
    assertEquals(before, db.roTransaction(implicit graph => counts))
  }

  @Test def caseIsSeenByItsOrganisationUntilItIsShared(): Unit = {
    // Each organisation gets its own analyst, and userIn creates the organisation when it does not
    // exist yet.
    val analyst1 = userIn("org-a", "analyst@org-a", Profile.analyst)
    val analyst2 = userIn("org-b", "analyst@org-b", Profile.analyst)
    val caze = as(analyst1) { implicit graph => implicit authContext =>
      for {
        // Creates the case with one task and an ip observable in the same transaction. The
        // for-comprehension stops at the first Failure.
        richCase <- caseSrv.create(newCase("shared later"), None, None, Some(Seq(Task("first task"))), None, Map.empty, None, None)
        _        <- caseSrv.createObservable(richCase.`case`, ip, "10.0.0.1")
      } yield richCase.`case`
    }.get
    // Returns whether the case is visible to the user, and how many of its tasks and observables
    // are.
    def seen(pre: PreAuthContext): (Boolean, Long, Long) =
      read(pre) { implicit graph => implicit authContext =>
        (caseSrv.get(caze._id).visible.exists(), caseSrv.get(caze._id).tasks.visible.getCount, caseSrv.get(caze._id).observables.visible.getCount)
      }
    assertEquals((true, 1L, 1L), seen(analyst1))
    assertEquals((false, 0L, 0L), seen(analyst2))
    as(analyst1) { implicit graph => implicit authContext =>
      for {
        org     <- organisationSrv.getByName("org-b").getOrFail("Organisation")
        profile <- profileSrv.getByName(Profile.analyst.name).getOrFail("Profile")
        // owner = false gives org-b a non-owning share with the analyst profile. After it, the
        // case, its task and its observable all become visible to org-b's analyst.
        share   <- shareSrv.shareCase(owner = false, caze, org, profile)
      } yield share
    }.get
    assertEquals((true, 1L, 1L), seen(analyst2))
  }

  @Test def userWithoutThePermissionIsRefused(): Unit = {
    val analyst  = userIn("org-c", "analyst@org-c", Profile.analyst)
    val readOnly = userIn("org-c", "reader@org-c", Profile.readonly)
    val caze     = as(analyst)(implicit graph => implicit authContext => caseSrv.create(newCase("read only"), None, None, None, None, Map.empty, None, None)).get.`case`
    // Creation under the read-only profile must fail with AuthorizationError. Any other outcome,
    // including a different failure type, fails the test.
    as(readOnly)(implicit graph => implicit authContext => caseSrv.create(newCase("refused"), None, None, None, None, Map.empty, None, None)) match {
      case Failure(_: AuthorizationError) =>
      case other                          => fail(s"A read-only user created a case: $other")
    }
    read(readOnly) { implicit graph => implicit authContext =>
      assertTrue(caseSrv.get(caze._id).visible.exists())
      // The case is visible but not updatable, because can filters it by the permission of the
      // current context.
      assertFalse(caseSrv.get(caze._id).can(Permissions.updateCase).exists())
    }
    assertTrue(as(readOnly)(implicit graph => implicit authContext => caseSrv.delete(caze)).isFailure)
  }

  @Test def createUpdateAndDeleteAreAudited(): Unit = {
    val analyst = userIn("org-d", "analyst@org-d", Profile.analyst)
    val caze    = as(analyst)(implicit graph => implicit authContext => caseSrv.create(newCase("audited"), None, None, None, None, Map.empty, None, None)).get.`case`
    // A property updater that sets the title vertex property and returns the changed field as
    // JSON.
    val title   = PropertyUpdater(Seq("title"), "renamed")((vertex, _, _) => Try(vertex.property("title", "renamed")).map(_ => Json.obj("title" -> "renamed")))
    as(analyst)(implicit graph => implicit authContext => caseSrv.update(caze, Seq(title))).get
    as(analyst)(implicit graph => implicit authContext => caseSrv.delete(caze)).get
    // Audits are read back after the case has been deleted, through the analyst's context.
    val actions = AuthContext(analyst)(implicit authContext => auditSrv.findFromObject(caze._id, 10, org.apache.tinkerpop.gremlin.process.traversal.Order.asc, None).get)
      .map(_.audit.action)
    // The actions are compared after sorting, so only which actions occurred, one of each, is
    // checked and not their order.
    assertEquals(Seq(Audit.create, Audit.delete, Audit.update), actions.sorted)
  }

  @Test def deletingACaseRemovesWhatHangsOnIt(): Unit = {
    val analyst = userIn("org-e", "analyst@org-e", Profile.analyst)
    val caze = as(analyst) { implicit graph => implicit authContext =>
      for {
        richCase <- caseSrv.create(newCase("to delete"), None, None, Some(Seq(Task("task"))), None, Map.empty, None, None)
        task     <- caseSrv.get(richCase.`case`).tasks.getOrFail("Task")
        // A log on the task, an observable and a comment on the case mean every kind of dependent
        // vertex exists before the deletion.
        _        <- new LogSrv(auditSrv, attachmentSrv, taskSrv).create(Log("log", new Date, None), task, Nil)
        _        <- caseSrv.createObservable(richCase.`case`, ip, "10.0.0.2")
        _        <- commentSrv.createInCase(Comment("comment", relatedEntityType = CommentEntityType.Case), richCase.`case`)
      } yield richCase.`case`
    }.get
    def hanging(implicit graph: Graph): Seq[Long] =
      // Tasks and observables are counted by case id. Comments and logs are counted over the whole
      // graph, which is why the comparison below subtracts one.
      Seq(graph.V[Task]().has(_.relatedId, caze._id).getCount, graph.V[Observable]().has(_.relatedId, caze._id).getCount, graph.V[Comment]().getCount, graph.V[Log]().getCount)
    val before = db.roTransaction(implicit graph => hanging)
    assertTrue(before.forall(_ > 0))
    as(analyst)(implicit graph => implicit authContext => caseSrv.delete(caze)).get
    db.roTransaction { implicit graph =>
      assertFalse(caseSrv.get(caze._id).exists())
      assertEquals(Seq(0L, 0L), hanging.take(2))
      // The graph-wide comment and log counts must each drop by exactly one: this case's comment
      // and log.
      assertEquals(before.drop(2).map(_ - 1), hanging.drop(2))
      // No share may be left without a case attached to it.
      assertEquals(0L, graph.V[Share]().filterNot(_.out[ShareCase]).getCount)
    }
  }

  @Test def tagCustomFieldAndTemplateComeOutOnTheNewCase(): Unit = {
    val admin   = localUserSrv.getAuthContext(User.init.login, None).get
    val analyst = userIn("org-f", "analyst@org-f", Profile.analyst)
    // The custom field is created in the admin's context, and the analyst then refers to it by
    // name.
    as(admin)(implicit graph => implicit authContext => customFieldSrv.create(CustomField("impact", "Impact", "impact", CustomFieldString))).get
    val template = as(analyst) { implicit graph => implicit authContext =>
      // The template carries the title prefix "[TPL] ", the tag from-template and one task.
      caseTemplateSrv.create(
        CaseTemplate("tpl", "Template", Some("[TPL] "), None, Seq("from-template"), flag = false, Some(3), None, None, None),
        Seq(Task("template task"))
      )
    }.get
    val value    = CustomFieldValue("impact", CustomFieldString, stringValue = Some("high"))
    val richCase = as(analyst)(implicit graph => implicit authContext =>
      caseSrv.create(newCase("templated", Seq("tag-a"), Seq(value)), None, Some(template), None, None, Map.empty, None, None)
    ).get
    // The template prefix is put in front of the case title.
    assertEquals("[TPL] templated", richCase.title)
    // The case's own tags and the template's tags are merged.
    assertEquals(Set("tag-a", "from-template"), richCase.tags.toSet)
    assertEquals(Some("tpl"), richCase.caseTemplate)
    assertEquals(Seq(Some("high")), richCase.customFields.filter(_.name == "impact").map(_.stringValue))
    // The template's task is copied onto the new case.
    read(analyst)(implicit graph => implicit authContext => assertEquals(Seq("template task"), caseSrv.get(richCase._id).tasks.value(_.title).toSeq))
  }
}
