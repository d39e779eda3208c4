/*
 * Integration tests that drive a running test server over HTTP and then check the graph database
 * in read-only transactions. They cover the timeline of a case, export and password-protected
 * import of a case archive, report generation in three formats, and export and re-import of report
 * templates. They also cover the default report template of a new organisation, taxonomies
 * imported at start, and the listAny and getAny queries. Most tests build their own case through
 * newCase with a random UUID in its title, so they neither depend on nor collide with data from
 * other tests. Work the server does in the background is checked by polling with waitFor.
 */
package org.cyvetra.thehive.controllers.v1

import org.cyvetra.scalligraph.{EntityIdOrName, TestServer}
import org.cyvetra.thehive.models._
import org.cyvetra.thehive.services.TheHiveOpsNoDeps._
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import play.api.libs.json.{JsObject, JsValue, Json}

import java.util.UUID

/** Timelines, case archives and case reports, over HTTP */
class CaseReportCtrlTest {
  /**
   * Lazy, so the module is fetched from V1Test only when a test first reads the database.
   */
  private lazy val module = V1Test.module

  /** A case with two tasks and an observable (the archive names the tasks by their order: two tasks of one order would be one) */
  private def newCase(title: String): (String, Int) = {
    // The tasks are passed as extra JSON fields after the case title, so each new case starts with
    // exactly the tasks "contain" and "eradicate".
    val caze = V1Test.newCase(title, ""","tasks": [{"title": "contain", "order": 0}, {"title": "eradicate", "order": 1}]""")
    val id   = (caze \ "_id").as[String]
    assertEquals(201, V1Test.call("POST", s"/api/v1/case/$id/observable", """{"dataType": "domain", "data": "evil.example"}""").status)
    // The case number is returned alongside the id because export filenames and report titles are
    // built from the number, not from the id.
    id -> (caze \ "number").as[Int]
  }


  /**
   * Polls the by-name condition every 500 ms for up to 60 s and stops as soon as it holds.
   */
  private def waitFor(what: String)(condition: => Boolean): Unit = {
    val end = System.currentTimeMillis() + 60000
    while (!condition && System.currentTimeMillis() < end) Thread.sleep(500)
    // Evaluates the condition one last time, so a timeout fails with the given message instead of
    // passing silently.
    assertTrue(condition, what)
  }

  @Test def timelineOfACase(): Unit = {
    val (id, _) = newCase(s"timeline-${UUID.randomUUID()}")
    val timeline = V1Test.call("GET", s"/api/v1/case/$id/timeline")
    assertEquals(200, timeline.status, timeline.body)
    val events = (timeline.json \ "events").as[Seq[JsObject]]
    // Keeps only the case.created and task kinds and sorts them, so the order of events does not
    // matter here: one creation and one entry for each of the two tasks.
    assertEquals(Seq("case.created", "task", "task"), events.map(e => (e \ "kind").as[String]).filter(Set("case.created", "task")).sorted)
    val dates = events.map(e => (e \ "date").as[Long])
    // The dates compared against their sorted copy prove the events come back oldest first.
    assertEquals(dates.sorted, dates, "in the order of their dates")
    // "~0" is an id that matches no case, so the endpoint must answer 404 and not an empty
    // timeline.
    assertEquals(404, V1Test.call("GET", "/api/v1/case/~0/timeline").status, "an unknown case")
    val queried = V1Test.query(s"""[{"_name": "getCase", "idOrName": "$id"}, {"_name": "timeline"}, {"_name": "output"}]""")
    // The getCase and timeline steps of the query API must give as many events as the REST
    // endpoint.
    assertEquals(events.size, (queried \ 0 \ "events").as[Seq[JsObject]].size, "the timeline query of the query API")
  }

  @Test def caseArchiveIsExportedThenImported(): Unit = {
    val title    = s"archived-${UUID.randomUUID()}"
    val (id, nb) = newCase(title)
    // A comment and a file observable are added so the archive also has to carry comments and
    // attachment content.
    assertEquals(201, V1Test.call("POST", s"/api/v1/case/$id/comment", """{"message": "seen"}""").status)
    assertEquals(201, V1Test.multipart(s"/api/v1/case/$id/observable", """{"dataType": "file"}""", "attachment" -> "evidence.txt", "evidence".getBytes).status)
    val exported = V1Test.call("GET", s"/api/v1/case/$id/export?password=s3cret")
    assertEquals(200, exported.status)
    // For case number 7, for example, the attachment must be named export-case-7.thar.
    assertTrue(exported.header("Content-Disposition").exists(_.contains(s"export-case-$nb.thar")))
    // Each import sends the same exported bytes, so only the password differs between the two
    // attempts.
    def importCase(password: String) = V1Test.multipart("/api/v1/case/import", s"""{"password": "$password"}""", "file" -> "case.thar", exported.bytes)
    // Any status of 400 or above counts as a refusal, since the exact error code is not fixed
    // here.
    assertTrue(importCase("wrong").status >= 400, "another password")
    val imported = importCase("s3cret")
    assertTrue(imported.status < 300, imported.body)
    val copy = imported.json \ "case"
    assertEquals(title, (copy \ "title").as[String])
    // The import creates a new case with its own id rather than overwriting the exported one.
    assertNotEquals(id, (copy \ "_id").as[String])
    module.database.roTransaction { implicit graph =>
      val caze = module.caseSrv.get(EntityIdOrName((copy \ "_id").as[String]))
      // clone() keeps caze usable for the comments read below, since reading values runs the
      // traversal.
      assertEquals(Set("contain", "eradicate"), caze.clone().tasks.value(_.title).toSeq.toSet)
      assertEquals(Seq("seen"), caze.comments.value(_.message).toSeq)
    }
    val file = V1Test.query(s"""[{"_name": "getCase", "idOrName": "${(copy \ "_id").as[String]}"}, {"_name": "observables"}, {"_name": "filter", "_eq": {"_field": "dataType", "_value": "file"}}]""")
    // Downloading the imported attachment must return the original bytes "evidence", which proves
    // that file content went through the archive.
    assertEquals("evidence", V1Test.call("GET", s"/api/v1/attachment/${(file \ 0 \ "attachment" \ "_id").as[String]}/download").body)
  }

  @Test def reportsOfACaseAndTheirTemplates(): Unit = {
    val title    = s"reported-${UUID.randomUUID()}"
    val (id, nb) = newCase(title)
    // The default template from the test resources gets a unique title, and that title later
    // prefixes every report filename.
    val template = Json.parse(scala.io.Source.fromResource("caseReports/templates/default.json").mkString).as[JsObject] + ("title" -> Json.toJson(s"template-$title"))
    val created  = V1Test.call("POST", "/api/v1/caseReportTemplate", template.toString)
    assertEquals(201, created.status, created.body)
    val templateId = (created.json \ "_id").as[String]
    def generate(format: String) = V1Test.call("POST", s"/api/v1/case/$id/report", s"""{"caseReportTemplateId": "$templateId", "format": "$format"}""")
    // Each pair is a format and the content type its report must declare; the mapped results keep
    // this order, so contents(0) is HTML, contents(1) Markdown and contents(2) Word.
    val contents = Seq("html" -> "text/html", "markdown" -> "text/plain", "word" -> "application/vnd.openxmlformats-officedocument.wordprocessingml.document").map {
      case (format, contentType) =>
        val report = generate(format)
        assertEquals(201, report.status, report.body)
        assertEquals(contentType, (report.json \ "contentType").as[String])
        assertTrue((report.json \ "filename").as[String].startsWith(s"Case#$nb template-$title"), report.body)
        // ISO-8859-1 maps each byte to one character, so binary DOCX content can be searched as a
        // string without decoding errors.
        new String(V1Test.call("GET", s"/api/v1/caseReport/${(report.json \ "_id").as[String]}/download").bytes, "ISO-8859-1")
    }
    assertTrue(Seq(title, "contain", "eradicate", "evil.example").forall(contents.head.contains), "the HTML report holds the case, its tasks and its observable")
    assertTrue(contents(1).contains(s"# Case #$nb - $title"), contents(1))
    // DOCX files are zip archives, so they start with the zip signature "PK".
    assertTrue(contents(2).startsWith("PK"), "a DOCX is a zip")
    assertEquals(400, generate("pdf").status, "an unknown report format")

    // The exported template bytes are reused for both import attempts below.
    val thtp = V1Test.call("GET", s"/api/v1/caseReportTemplate/$templateId/export").bytes
    def importTemplate(name: String) = V1Test.multipart("/api/v1/caseReportTemplate/import", "{}", "file" -> name, thtp)
    // The same bytes under a .zip name are refused, so the import checks the file extension.
    assertTrue(importTemplate("template.zip").status >= 400, "not a .thtp file")
    val reimported = importTemplate("template.thtp").json
    // The title and definition of the re-imported template must match the created one, while it
    // gets a new id.
    assertEquals(Seq("title", "definition").map(created.json \ _), Seq("title", "definition").map(reimported \ _))
    assertNotEquals(templateId, (reimported \ "_id").as[String])
  }

  @Test def newOrganisationGetsTheDefaultReportTemplates(): Unit = {
    // Evaluated only for its side effect, before any organisation is created here.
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
      // Reads the titles of the templates linked to the new organisation through the
      // CaseReportTemplateOrganisation edge.
      module.organisationSrv.getByName(name).in[CaseReportTemplateOrganisation].v[CaseReportTemplate].value(_.title).toSeq
    }
    waitFor("the default template is created in the new organisation")(templates.nonEmpty)
    // Waits one more second after the first template appears, so that a duplicate created late
    // would still make the exact comparison below fail.
    Thread.sleep(1000)
    assertEquals(Seq("Case report"), templates)
  }

  @Test def taxonomiesAreImportedAtStart(): Unit = {
    // Collects the namespaces of every taxonomy in the database as a set.
    def namespaces = module.database.roTransaction(implicit graph => module.taxonomySrv.startTraversal.value(_.namespace).toSeq.toSet)
    // Passes once at least tlp, PAP and severity exist; other namespaces may also be present.
    waitFor("the taxonomies of the resources are imported")(Set("tlp", "PAP", "severity").subsetOf(namespaces))
  }

  @Test def anyEntityIsListedAndReadById(): Unit = {
    val title  = s"any-${UUID.randomUUID()}"
    val (id, _) = newCase(title)
    // The page runs from 0 to 100000 so the new case is listed even when many entities exist.
    val listed = V1Test.query("""[{"_name": "listAny"}, {"_name": "page", "from": 0, "to": 100000}]""").as[Seq[JsObject]]
    assertTrue(listed.exists(e => (e \ "_type").asOpt[String].contains("Case") && (e \ "title").asOpt[String].contains(title)), "the case is listed")
    // Every listed entity must be a Case, Alert, Observable, Task or Log, with the type name
    // compared regardless of case.
    assertTrue(listed.forall(e => Set("Case", "Alert", "Observable", "Task", "Log").exists(t => (e \ "_type").asOpt[String].exists(_.equalsIgnoreCase(t)))))
    // The task id is read straight from the graph, so getAny is tested with an id that did not
    // come from the API.
    val taskId = module.database.roTransaction(implicit graph => module.caseSrv.get(EntityIdOrName(id)).tasks.has(_.title, "contain")._id.head)
    val task   = V1Test.query(s"""[{"_name": "getAny", "idOrName": "$taskId"}, {"_name": "output"}]""").as[Seq[JsObject]]
    assertEquals(Seq("contain"), task.map(t => (t \ "title").as[String]))
    // getAny output for a task carries its case, so the task output includes the case title.
    assertEquals(Some(title), (task.head \ "case" \ "title").asOpt[String], "with the case of the task")
    val organisationId = module.database.roTransaction(implicit graph => module.organisationSrv.getByName("admin")._id.head)
    // An organisation is a real vertex but not a type listAny covers, so getAny returns an empty
    // list for it.
    assertEquals(Nil, V1Test.query(s"""[{"_name": "getAny", "idOrName": "$organisationId"}, {"_name": "output"}]""").as[Seq[JsObject]], "not an entity of listAny")
  }
}
