/*
 * Tests the alert feeder connector through the v1 API, against a local HTTP feed and a feeder
 * function that turns each event into an alert. The companion object starts the feed, creates the
 * function once, builds feeder JSON and counts alerts by field. create records each new feeder so
 * that the AfterEach hook deletes it and stops its schedule. The tests cover runs on demand,
 * scheduled runs, dry runs, error and size limits, interval checks and authentication headers.
 */
package org.cyvetra.thehive.connector.alertfeeder

import com.sun.net.httpserver.HttpServer
import org.cyvetra.thehive.controllers.v1.V1Test
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.{AfterEach, Test}
import play.api.libs.json.{JsArray, JsObject, Json}

import java.net.InetSocketAddress
import java.util.UUID

/** A local feed: /feed/<source> serves two new events of that source, /error answers 500, /echo the Authorization header */
object AlertFeederTest {
  lazy val feed: String = {
    // Port 0 lets the system choose a free port; the returned base URL carries the port chosen.
    val server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0)
    server.createContext(
      "/",
      exchange => {
        val path   = exchange.getRequestURI.getPath
        // A fresh ref for every request gives each run new sourceRef values, so counts by
        // sourceRef see only that run's alerts.
        val ref    = UUID.randomUUID()
        val (status, body) =
          // drop(6) removes /feed/, so the rest of the path becomes the source of both events.
          if (path.startsWith("/feed/")) 200 -> s"""{"events": [{"source": "${path.drop(6)}", "ref": "$ref-1"}, {"source": "${path.drop(6)}", "ref": "$ref-2"}]}"""
          else if (path == "/echo") 200     -> Json.obj("authorization" -> exchange.getRequestHeaders.getFirst("Authorization")).toString
          else 500                          -> "boom"
        exchange.getResponseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, body.length.toLong)
        exchange.getResponseBody.write(body.getBytes)
        exchange.close()
      }
    )
    server.start()
    s"http://127.0.0.1:${server.getAddress.getPort}"
  }

  /** Each event becomes an alert; the function returns the alerts it creates */
  lazy val function: String = {
    val name = s"feeder-${UUID.randomUUID()}"
    val definition =
      """function handle(input, context) {
        |  return input.events.map(function (e) {
        |    var alert = {type: "feed", source: e.source, sourceRef: e.ref, title: "event " + e.ref, description: "from the feed"};
        |    context.alert.create(alert);
        |    return alert;
        |  });
        |}""".stripMargin
    // The function is registered once under a unique name with type feeder:alert; every feeder
    // refers to it by that name.
    val created = V1Test.call("POST", "/api/v1/function", Json.obj("name" -> name, "types" -> Seq("feeder:alert"), "definition" -> definition).toString)
    assertEquals(201, created.status, created.body)
    name
  }

  def feeder(name: String, path: String, extra: JsObject = Json.obj()): JsObject =
    // Keys in extra replace the defaults; this is how tests change the url, the interval or the
    // timeouts.
    Json.obj(
      "name"         -> name,
      "description"  -> "d",
      "method"       -> "GET",
      "url"          -> s"$feed$path",
      "interval"     -> Json.obj("value" -> 1, "unit" -> "Minutes"),
      "functionName" -> function
    ) ++ extra

  /** A new feeder of a unique source; its first scheduled run starts at once (maxRandomRunMinutesDelay = 1) */
  def create(extra: JsObject = Json.obj()): String = {
    // af- plus 18 characters of a UUID gives a 21-character name, used both as the feeder name and
    // as the source of its events.
    val name    = s"af-${UUID.randomUUID().toString.take(18)}" // an alert source has at most 32 characters
    val created = V1Test.call("POST", "/api/v1/connector/alert-feeder", feeder(name, s"/feed/$name", extra).toString)
    assertEquals(201, created.status, created.body)
    feeders += name
    name
  }
  /** The feeders of the current test: deleted after it, so that their schedule stops */
  val feeders = scala.collection.mutable.Buffer.empty[String]

  def alerts(field: String, value: String): Int =
    // Counts at most ten matches, since the page ends at 10, which is enough for the two alerts of
    // a run.
    V1Test.query(s"""[{"_name": "listAlert"}, {"_name": "filter", "_eq": {"_field": "$field", "_value": "$value"}}, {"_name": "page", "from": 0, "to": 10}]""").as[JsArray].value.size
}

class AlertFeederTest {
  import AlertFeederTest._

  @AfterEach def deleteTheFeeders(): Unit = {
    // Runs after every test, so no feeder keeps creating alerts during later tests.
    feeders.foreach(name => V1Test.call("DELETE", s"/api/v1/connector/alert-feeder/$name"))
    feeders.clear()
  }

  @Test def runNowCreatesAnAlertPerEvent(): Unit = {
    val run = V1Test.call("POST", s"/api/v1/connector/alert-feeder/run/${create()}", "")
    assertEquals(200, run.status, run.body)
    // The run returns the alerts the function created; each of the two refs must match exactly one
    // stored alert.
    val refs = (run.json \ "result").as[Seq[JsObject]].map(a => (a \ "sourceRef").as[String])
    assertEquals(2, refs.size, run.body)
    refs.foreach(ref => assertEquals(1, alerts("sourceRef", ref), ref))
  }

  @Test def theScheduleCreatesTheAlerts(): Unit = {
    val name     = create()
    val deadline = System.currentTimeMillis() + 60000
    // Waits up to 60 s, checking every 500 ms, for the first scheduled run to create both alerts
    // of this source.
    while (alerts("source", name) < 2 && System.currentTimeMillis() < deadline) Thread.sleep(500)
    assertTrue(alerts("source", name) >= 2, name)
  }

  @Test def aDryRunCreatesNoAlertAndReturnsThem(): Unit = {
    val run = V1Test.call("POST", s"/api/v1/connector/alert-feeder/run/${create()}?dryRun=true", "")
    assertEquals(200, run.status, run.body)
    val refs = (run.json \ "result").as[Seq[JsObject]].map(a => (a \ "sourceRef").as[String])
    assertEquals(2, refs.size, run.body)
    // A dry run still returns both alerts but stores none of them.
    refs.foreach(ref => assertEquals(0, alerts("sourceRef", ref), ref))
  }

  @Test def anErrorAnswerOrABodyPastTheLimitIsReported(): Unit = {
    val failed = V1Test.call("POST", s"/api/v1/connector/alert-feeder/run/${create(Json.obj("url" -> s"$feed/error"))}", "")
    assertEquals(500, failed.status, failed.body)
    assertTrue(failed.body.contains("AlertFeeder http request failed"), failed.body)
    // A responseMaxSize of 10 is smaller than the feed's answer, so the run fails as too large.
    val tooLarge = V1Test.call("POST", s"/api/v1/connector/alert-feeder/run/${create(Json.obj("responseMaxSize" -> 10))}", "")
    assertEquals(500, tooLarge.status, tooLarge.body)
    assertTrue(tooLarge.body.contains("too large"), tooLarge.body)
  }

  @Test def anIntervalBelowOneMinuteIsRefusedThenTheFeederIsDeleted(): Unit = {
    val short   = Json.obj("interval" -> Json.obj("value" -> 30, "unit" -> "Seconds"))
    val refused = V1Test.call("POST", "/api/v1/connector/alert-feeder", feeder(s"af-${UUID.randomUUID()}", "/feed/x", short).toString)
    assertEquals(400, refused.status, refused.body)
    assertTrue(refused.body.contains("badConfiguration"), refused.body)
    val name       = create()
    // The PUT body drops name and functionName but keeps the short interval; it is refused, and
    // the feeder stays listed.
    val notUpdated = V1Test.call("PUT", s"/api/v1/connector/alert-feeder/$name", (feeder(name, s"/feed/$name", short) - "name" - "functionName").toString)
    assertEquals(400, notUpdated.status, notUpdated.body)
    assertTrue(notUpdated.body.contains("badConfiguration"), notUpdated.body)
    assertTrue(V1Test.call("GET", "/api/v1/connector/alert-feeder").body.contains(name))
    // 90 seconds passes the one-minute minimum and is read back in seconds, as given; so is the
    // 500 ms request timeout.
    val exact = create(Json.obj("interval" -> Json.obj("value" -> 90, "unit" -> "Seconds"), "requestTimeout" -> Json.obj("value" -> 500, "unit" -> "Milliseconds")))
    val read  = V1Test.call("GET", "/api/v1/connector/alert-feeder").json.as[Seq[JsObject]].find(f => (f \ "name").as[String] == exact)
    assertEquals(Some(Json.obj("value" -> 90, "unit" -> "Seconds")), read.map(f => (f \ "interval").as[JsObject]), "read back as given")
    assertEquals(Some(Json.obj("value" -> 500, "unit" -> "Milliseconds")), read.map(f => (f \ "requestTimeout").as[JsObject]))
    assertEquals(204, V1Test.call("DELETE", s"/api/v1/connector/alert-feeder/$name").status)
    assertFalse(V1Test.call("GET", "/api/v1/connector/alert-feeder").body.contains(name))
  }

  @Test def theAuthenticationReachesTheServerAsAHeader(): Unit =
    Seq(
      Json.obj("type" -> "basic", "username" -> "u", "password" -> "p") -> "Basic dTpw",
      Json.obj("type" -> "key", "key" -> "k1", "prefix" -> "ApiKey")   -> "ApiKey k1",
      Json.obj("type" -> "bearer", "key" -> "t1")                       -> "Bearer t1"
    ).foreach { case (auth, header) =>
      // The test endpoint calls /echo without a function; the answer's authorization field is the
      // header the server received.
      val tested = V1Test.call("POST", "/api/v1/connector/alert-feeder/test", (feeder(s"af-${UUID.randomUUID()}", "/echo") - "functionName" + ("auth" -> auth)).toString)
      assertEquals(200, tested.status, tested.body)
      assertEquals(header, (tested.json \ "authorization").as[String], tested.body)
    }
}
