/*
 * Exercises JavaScript functions over HTTP through V1Test.call: testing a definition, running an
 * api function, invoking action:case functions on a case, exporting a case as an archive, and a
 * Function notifier run on an audit. newFunction and newCase create fixtures with unique names and
 * assert that each was created. executions polls the execution records of a case, since these are
 * read back by polling rather than from the call's reply. Each test creates its own functions and
 * cases, so no test needs another's data.
 */
package org.cyvetra.thehive.enterprise

import org.cyvetra.thehive.controllers.v1.V1Test.call
import org.cyvetra.thehive.models.User
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import play.api.libs.json.{JsObject, Json}

import java.util.{Base64, UUID}

/** The JavaScript functions of the enterprise module over HTTP, run by GraalVM's polyglot JavaScript */
class FunctionCtrlTest {
  private def newFunction(kind: String, definition: String): String = {
    // The colon of a type such as action:case is replaced with '-', since the name is later used
    // as a URL path segment.
    val name    = s"$kind-${UUID.randomUUID()}".replace(':', '-')
    val created = call("POST", "/api/v1/function", Json.obj("name" -> name, "types" -> Seq(kind), "definition" -> definition).toString)
    assertEquals(201, created.status, created.body)
    name
  }

  private def newCase(title: String): String = {
    val created = call("POST", "/api/v1/case", Json.obj("title" -> title, "description" -> "d").toString)
    assertEquals(201, created.status, created.body)
    (created.json \ "_id").as[String]
  }

  /** The executions of functions recorded on the case, once there is one (or after 20 s) */
  private def executions(caseId: String): Seq[JsObject] =
    (1 to 100).iterator
      .map { _ => Thread.sleep(200); call("GET", s"/api/v1/function-execution/case/$caseId").json.as[Seq[JsObject]] }
      .find(_.nonEmpty)
      .getOrElse(Nil)

  /**
   * context.alert.create returns the new alert, whose _id the run's result carries.
   */
  private val alertFromInput =
    """function handle(input, context) {
      |  return context.alert.create({type: "fn", source: "function", sourceRef: input.ref, title: input.title, description: "from a function"});
      |}""".stripMargin

  @Test def aFunctionCreatesAnAlertFromItsInput(): Unit = {
    val name   = newFunction("api", alertFromInput)
    val ref    = UUID.randomUUID().toString
    // _test takes the definition itself rather than a stored function name; only its status is
    // checked here.
    val tested = call("POST", "/api/v1/function/_test?dryRun=true", Json.obj("definition" -> alertFromInput, "input" -> Json.obj("ref" -> ref, "title" -> "t")).toString)
    assertEquals(200, tested.status, tested.body)

    val run = call("POST", s"/api/v1/function/$name", Json.obj("ref" -> ref, "title" -> s"alert $ref").toString)
    assertEquals(200, run.status, run.body)
    // The _id in the result is that of the alert the function created.
    val alert = call("GET", s"/api/v1/alert/${(run.json \ "result" \ "_id").as[String]}")
    assertEquals(200, alert.status, alert.body)
    assertEquals((s"alert $ref", ref), ((alert.json \ "title").as[String], (alert.json \ "sourceRef").as[String]))
  }

  @Test def aFunctionInvokedOnACaseReadsItAndItsExecutionIsRecorded(): Unit = {
    val name   = newFunction("action:case", "function handle(input, context) { return { title: input.title, number: input.number }; }")
    val title  = s"case for a function ${UUID.randomUUID()}"
    val caseId = newCase(title)
    // With sync=true the reply carries the function's result, here the title read from input,
    // which is the case.
    val run    = call("POST", s"/api/v1/function/$name/case/$caseId?sync=true")
    assertEquals(200, run.status, run.body)
    assertEquals(title, (run.json \ "result" \ "title").as[String], run.body)

    val recorded = executions(caseId)
    // Exactly one execution is expected for this case, by this function, with status
    // invokeSuccess.
    assertEquals(Seq((name, "invokeSuccess")), recorded.map(e => ((e \ "functionName").as[String], (e \ "status").as[String])))
    assertEquals(1, call("GET", s"/api/v1/function-execution/case/$caseId/count").json.as[Int])
    val failing = newFunction("action:case", "function handle(input, context) { throw new Error('no'); }")
    call("POST", s"/api/v1/function/$failing/case/$caseId?sync=true")
    // executions returns as soon as the first record is there, so this calls it again, up to 100
    // times, until a second record appears.
    val failed = (1 to 100).iterator.map(_ => executions(caseId)).find(_.size > 1).getOrElse(Nil)
    // The thrown Error is still recorded, as one execution with status invokeFailure.
    assertEquals(Seq("invokeFailure"), failed.filter(e => (e \ "functionName").as[String] == failing).map(e => (e \ "status").as[String]))
    // an api function is not an action on cases
    val refused = call("POST", s"/api/v1/function/${newFunction("api", alertFromInput)}/case/$caseId?sync=true")
    // Only the error message is checked, not the status.
    assertTrue(refused.body.contains("doesn't have type"), refused.body)
  }

  @Test def aFunctionExportsItsCaseAsAnArchive(): Unit = {
    // The function exports its input case with the password s3cret; the result carries
    // contentDisposition, size and base64 content.
    val name    = newFunction("action:case", "function handle(input, context) { return context.importExport.export(input._id, 's3cret'); }")
    val run     = call("POST", s"/api/v1/function/$name/case/${newCase(s"case to export ${UUID.randomUUID()}")}?sync=true")
    val archive = run.json \ "result"
    assertTrue((archive \ "contentDisposition").asOpt[String].exists(_.contains(".thar")), run.body)
    // The stated size must equal the length of the decoded content.
    assertEquals((archive \ "size").as[Long], Base64.getDecoder.decode((archive \ "content").as[String]).length.toLong)
  }

  @Test def aFunctionWithASyntaxErrorIsRefusedAtTest(): Unit = {
    // The object literal is cut short by a semicolon, so the definition does not parse.
    val tested = call("POST", "/api/v1/function/_test", Json.obj("definition" -> "function handle(input, context) { return {; }").toString)
    assertNotEquals(200, tested.status, tested.body)
    assertTrue((tested.json \ "message").asOpt[String].exists(_.contains("SyntaxError")), tested.body)
  }

  @Test def theFunctionNotifierRunsAFunctionOnAnAudit(): Unit = {
    // The function only logs the audit action and the observable's data; its return value is not
    // used.
    val name         = newFunction("notification", "function handle(input, context) { console.log(input.audit.action + ' ' + input.object.data); }")
    // The notification has the function's name, fires on CaseObservableCreated and runs the
    // function through the Function notifier.
    val notification = Json.obj("name" -> name, "trigger" -> Json.obj("name" -> "CaseObservableCreated"), "notifiers" -> Json.arr(Json.obj("name" -> "Function", "functionName" -> name)))
    assertEquals(204, call("PUT", "/api/v1/notification/organisation", notification.toString).status)
    // The finally block deletes the notification, so it does not fire in other tests that add
    // observables.
    try {
      val caseId = newCase(s"case for a notifier ${UUID.randomUUID()}")
      assertEquals(201, call("POST", s"/api/v1/case/$caseId/observable", """{"dataType": "ip", "data": "10.2.3.4"}""").status)
      val recorded = executions(caseId)
      // The execution is recorded as triggered by User.system.login rather than by the caller who
      // added the observable.
      assertEquals(Seq(name -> User.system.login), recorded.map(e => (e \ "functionName").as[String] -> (e \ "triggeredBy").as[String]))
    } finally call("DELETE", s"/api/v1/notification/organisation/$name")
  }
}
