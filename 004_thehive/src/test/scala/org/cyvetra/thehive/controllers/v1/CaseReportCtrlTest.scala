package org.cyvetra.thehive.controllers.v1

import org.apache.pekko.stream.scaladsl.{Sink, Source}
import org.apache.pekko.util.ByteString
import org.cyvetra.scalligraph.auth.AuthContext
import org.cyvetra.scalligraph.controllers.Capability
import org.cyvetra.scalligraph.models.Entity
import org.cyvetra.scalligraph.{AuthorizationError, EntityIdOrName, EntityName, TestServer}
import org.cyvetra.thehive.capabilities.{EnterpriseCapabilitiesDefs, TheHiveCapabilitiesDefs}
import org.cyvetra.thehive.dto.v1._
import org.cyvetra.thehive.models._
import org.cyvetra.thehive.services.TheHiveOpsNoDeps._
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import play.api.libs.json.{JsObject, Json}
import sttp.model.Part

import java.nio.file.Files
import java.util.{Date, UUID}
import scala.concurrent.Await
import scala.concurrent.duration.DurationInt
import scala.util.Try

/** Timelines, case archives and case reports: refused without the licence, then run from code */
class CaseReportCtrlTest {
  private lazy val module = V1Test.module
  private lazy val v1     = V1Test.v1

  private def newCase(title: String): Case with Entity =
    AuthContext(module.localUserSrv.getAuthContext(User.init.login, Some(EntityName(V1Test.organisation))).get) { implicit authContext =>
      module.database.tryTransaction { implicit graph =>
        val caze = Case(title, "what happened", 2, new Date, None, flag = false, 2, 2, CaseStatus.new_.value, None, Nil, None, Nil)
        module.caseSrv.create(caze, None, None, Some(Seq(Task("contain", status = TaskStatus.InProgress))), None, Map.empty, None, None)
      }
    }.get.`case`

  private def bytes(stream: Source[ByteString, Any]): Array[Byte] =
    Await.result(stream.runWith(Sink.fold(ByteString.empty)(_ ++ _))(module.materializer), 30.seconds).toArray

  private def file(content: Array[Byte], name: String, contentType: String): Part[java.io.File] = {
    val path = Files.createTempFile("upload", name)
    Files.write(path, content)
    Part("file", path.toFile).fileName(name).contentType(contentType)
  }

  private def grant(capability: String): Unit = module.capabilitySrv.registerCapabilities(_ => Set(Capability(capability)))

  private def assertRefused(result: Try[_]): Unit =
    assertTrue(result.failed.toOption.exists(_.isInstanceOf[AuthorizationError]), s"refused without the licence: $result")

  private def waitFor(what: String)(condition: => Boolean): Unit = {
    val end = System.currentTimeMillis() + 60000
    while (!condition && System.currentTimeMillis() < end) Thread.sleep(500)
    assertTrue(condition, what)
  }

  @Test def timelineOfACase(): Unit = {
    val caze = newCase(s"timeline-${UUID.randomUUID()}")
    assertEquals(403, V1Test.call("GET", s"/api/v1/case/${caze._id}/timeline").status)
    def timeline(id: String) = V1Test.fromCode(request => graph => v1.timelineCtrl.forCase.call(request, EntityIdOrName(id))(graph))
    assertRefused(timeline(caze._id.toString))

    grant(TheHiveCapabilitiesDefs.caseTimeline)
    val events = timeline(caze._id.toString).get.events
    assertEquals(Seq("case.created", "task"), events.map(_.kind).filter(Set("case.created", "task")).sorted)
    assertTrue(events.map(_.date.getTime).sliding(2).forall(d => d.head <= d.last), "in the order of their dates")
    assertTrue(timeline("~0").isFailure, "an unknown case")
    val queried = V1Test.query(s"""[{"_name": "getCase", "idOrName": "${caze._id}"}, {"_name": "timeline"}, {"_name": "output"}]""")
    assertEquals(events.size, (queried \ 0 \ "events").as[Seq[JsObject]].size, "the timeline query of the query API")
  }

  @Test def caseArchiveIsExportedThenImported(): Unit = {
    val title = s"archived-${UUID.randomUUID()}"
    val caze  = newCase(title)
    V1Test.fromCode(request => graph => v1.commentCtrl.createInCase.call(request, (EntityIdOrName(caze._id.toString), Json.parse("""{"message": "seen"}""").as[InputComment]))(graph)).get
    val password = eu.timepit.refined.api.Refined.unsafeApply[String, org.cyvetra.thehive.dto.FormatString128]("s3cret")
    def export() = V1Test.fromCode(request => graph => v1.caseImportExportCtrl.export.call(request, (EntityIdOrName(caze._id.toString), password))(graph))
    assertRefused(export())

    grant(EnterpriseCapabilitiesDefs.caseExportArchive)
    grant(EnterpriseCapabilitiesDefs.caseImportArchive)
    val (disposition, size, stream) = export().get
    assertTrue(disposition.contains(s"export-case-${caze.number}.thar"), disposition)
    val archive = bytes(stream)
    assertEquals(size, archive.length.toLong)
    def importCase(password: String) = {
      val input = Json.parse(s"""{"password": "$password"}""").as[InputImportCase].copy(file = file(archive, "case.thar", "application/zip"))
      V1Test.fromCode(request => graph => v1.caseImportExportCtrl.importCase.call(request, input)(graph))
    }
    assertTrue(importCase("wrong").isFailure, "another password")
    val imported = importCase("s3cret").get
    assertEquals(title, imported.`case`.title)
    assertEquals(None, imported.errors)
    assertNotEquals(caze._id.toString, imported.`case`._id)
    module.database.roTransaction { implicit graph =>
      val copy = module.caseSrv.get(EntityIdOrName(imported.`case`._id))
      assertEquals(Seq("contain"), copy.clone().tasks.value(_.title).toSeq)
      assertEquals(Seq("seen"), copy.comments.value(_.message).toSeq)
    }
  }

  @Test def reportsOfACaseAndTheirTemplates(): Unit = {
    val title = s"reported-${UUID.randomUUID()}"
    val caze  = newCase(title)
    assertEquals(403, V1Test.call("GET", "/api/v1/caseReport/formats").status)
    val template = Json
      .parse(scala.io.Source.fromResource("caseReports/templates/default.json").mkString)
      .as[play.api.libs.json.JsObject] + ("title" -> Json.toJson(s"template-$title"))
    def create() = V1Test.fromCode(request => graph => v1.caseReportTemplateCtrl.create.call(request, template.as[InputCreateCaseReportTemplate])(graph))
    assertRefused(create())

    grant(TheHiveCapabilitiesDefs.caseReporting)
    val created = create().get
    val contents = Seq("html" -> "text/html", "markdown" -> "text/plain", "word" -> "application/vnd.openxmlformats-officedocument.wordprocessingml.document").map {
      case (format, contentType) =>
        val input  = InputGenerateCaseReport(EntityIdOrName(created._id), format)
        val report = V1Test.fromCode(request => graph => v1.caseReportCtrl.generate.call(request, (EntityIdOrName(caze._id.toString), input))(graph)).get
        assertEquals(contentType, report.contentType)
        assertTrue(report.filename.startsWith(s"Case#${caze.number} template-$title"), report.filename)
        val download = V1Test.fromCode(request => graph => v1.caseReportCtrl.download.call(request, EntityIdOrName(report._id))(graph)).get
        new String(bytes(download.content), "ISO-8859-1")
    }
    assertTrue(contents.head.contains(title) && contents.head.contains("contain"), "the HTML report holds the case and its task")
    assertTrue(contents(1).contains(s"# Case #${caze.number} - $title"), contents(1))
    assertTrue(contents(2).startsWith("PK"), "a DOCX is a zip")
    val unsupported = V1Test.fromCode(request => graph =>
      v1.caseReportCtrl.generate.call(request, (EntityIdOrName(caze._id.toString), InputGenerateCaseReport(EntityIdOrName(created._id), "pdf")))(graph)
    )
    assertTrue(unsupported.isFailure)

    val exported = V1Test.fromCode(request => graph => v1.caseReportTemplateCtrl.exportFile.call(request, EntityIdOrName(created._id))(graph)).get
    val thtp     = bytes(exported.content)
    def importTemplate(name: String) =
      V1Test.fromCode(request => graph =>
        v1.caseReportTemplateCtrl.importFile.call(request, ImportCaseReportTemplate(file = Some(file(thtp, name, "application/zip"))))(graph)
      )
    assertTrue(importTemplate("template.zip").isFailure, "not a .thtp file")
    val reimported = importTemplate("template.thtp").get
    assertEquals(created.title, reimported.title)
    assertEquals(created.definition, reimported.definition)
    assertNotEquals(created._id, reimported._id)
  }

  @Test def newOrganisationGetsTheDefaultReportTemplates(): Unit = {
    V1Test.organisation // the quotas of the organisations
    val name = s"reports-${UUID.randomUUID()}"
    val created = TestServer.request(
      "POST",
      "/api/v1/organisation",
      s"""{"name": "$name", "description": "reports"}""",
      Map(
        "Authorization"  -> s"Basic ${java.util.Base64.getEncoder.encodeToString("admin@security.local:secret".getBytes)}",
        "X-Organisation" -> "admin",
        "Content-Type"   -> "application/json"
      )
    )
    assertEquals(201, created.status, created.body)
    def templates = module.database.roTransaction { implicit graph =>
      module.organisationSrv.getByName(name).in[CaseReportTemplateOrganisation].v[CaseReportTemplate].value(_.title).toSeq
    }
    waitFor("the default template is created in the new organisation")(templates.nonEmpty)
    Thread.sleep(1000)
    assertEquals(Seq("Case report"), templates)
  }

  @Test def taxonomiesAreImportedAtStart(): Unit = {
    def namespaces = module.database.roTransaction(implicit graph => module.taxonomySrv.startTraversal.value(_.namespace).toSeq.toSet)
    waitFor("the taxonomies of the resources are imported")(Set("tlp", "PAP", "severity").subsetOf(namespaces))
  }

  @Test def anyEntityIsListedAndReadById(): Unit = {
    val title  = s"any-${UUID.randomUUID()}"
    val caze   = newCase(title)
    val listed = V1Test.query("""[{"_name": "listAny"}, {"_name": "page", "from": 0, "to": 100000}]""").as[Seq[JsObject]]
    assertTrue(listed.exists(e => (e \ "_type").asOpt[String].contains("Case") && (e \ "title").asOpt[String].contains(title)), "the case is listed")
    assertTrue(listed.forall(e => Set("Case", "Alert", "Observable", "Task", "Log").exists(t => (e \ "_type").asOpt[String].exists(_.equalsIgnoreCase(t)))))
    val taskId = module.database.roTransaction(implicit graph => module.caseSrv.get(caze).tasks._id.head)
    val task   = V1Test.query(s"""[{"_name": "getAny", "idOrName": "$taskId"}, {"_name": "output"}]""").as[Seq[JsObject]]
    assertEquals(Seq("contain"), task.map(t => (t \ "title").as[String]))
    assertEquals(Some(title), (task.head \ "case" \ "title").asOpt[String], "with the case of the task")
    val organisationId = module.database.roTransaction(implicit graph => module.organisationSrv.getByName("admin")._id.head)
    assertEquals(Nil, V1Test.query(s"""[{"_name": "getAny", "idOrName": "$organisationId"}, {"_name": "output"}]""").as[Seq[JsObject]], "not an entity of listAny")
  }
}
