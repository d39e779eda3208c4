/*
 * Exercises the MISP client and the MISP event import against a JDK HttpServer on a free loopback
 * port. The server answers the version path with a version for one key, with JSON lacking a
 * version for any other key, and with 403 otherwise. It starts when the single per-class test
 * instance is built and stops once after all tests, so every test shares it. The version helper
 * builds and closes a fresh client per call. The import helper posts a hand-built multipart body
 * to the running test server and returns the raw response for status and JSON checks.
 */
package org.cyvetra.thehive.connector.misp

import com.sun.net.httpserver.HttpServer
import org.apache.pekko.stream.Materializer
import org.cyvetra.client.{ApplicationError, KeyAuthentication, ProxyWSConfig}
import org.cyvetra.misp.client.MispClient
import org.cyvetra.scalligraph.TestServer
import org.cyvetra.thehive.controllers.v1.V1Test
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.{AfterAll, Test, TestInstance}
import play.api.libs.json.JsResultException

import java.net.InetSocketAddress
import java.util.{Base64, UUID}
import scala.concurrent.duration.DurationInt
import scala.concurrent.{Await, ExecutionContext}
import scala.util.Try

/** The MISP client against a local receiver standing in for a MISP server, and the import of a MISP event as a case */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class MispTest {
  implicit val ec: ExecutionContext = ExecutionContext.global
  /**
   * Port 0 lets the system pick a free port, so tests never clash on a fixed one; the chosen port
   * is read back from getAddress when the client URL is built.
   */
  private val receiver              = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0)
  receiver.createContext(
    "/",
    { exchange =>
      // The reply depends on path and Authorization header together. The version path with
      // good-key gives 200 and a version; the same path with any other key gives 200 with JSON
      // lacking a version field. Anything else, including a missing header, gives 403.
      val (status, body) = (exchange.getRequestURI.getPath, Option(exchange.getRequestHeaders.getFirst("Authorization"))) match {
        case ("/servers/getVersion", Some("good-key")) => 200 -> """{"version":"2.4.190"}"""
        case ("/servers/getVersion", Some(_))          => 200 -> """{"name":"not a MISP"}"""
        case _                                         => 403 -> """{"message":"Authentication failed"}"""
      }
      // Every body here is ASCII, so its char count equals the number of bytes written and sent as
      // the content length.
      exchange.sendResponseHeaders(status, body.length.toLong)
      exchange.getResponseBody.write(body.getBytes)
      exchange.close()
    }
  )
  receiver.start()

  /**
   * The PER_CLASS lifecycle lets this instance method serve as the AfterAll hook; the zero delay
   * stops the receiver at once.
   */
  @AfterAll def stop(): Unit = receiver.stop(0)

  private def version(key: Option[String]): Try[String] = {
    // No key maps to NoAuthentication, which the test expects to land in the 403 branch; a key
    // becomes a KeyAuthentication with an empty second argument.
    val auth   = key.fold[org.cyvetra.client.Authentication](org.cyvetra.client.NoAuthentication)(KeyAuthentication(_, ""))
    val client = new MispClient("local", s"http://127.0.0.1:${receiver.getAddress.getPort}/", auth, ProxyWSConfig(), Materializer(TestServer.app.actorSystem))
    // Try captures the failed future so callers can inspect it with failed. The finally closes the
    // client even when the await throws or passes its 10 seconds.
    try Try(Await.result(client.getVersion, 10.seconds))
    finally client.close()
  }

  @Test def getVersionReadsTheVersionOfTheServer(): Unit = {
    assertEquals("2.4.190", version(Some("good-key")).get)
    // A 403 surfaces as an ApplicationError that carries the status, not as a parse failure.
    assertEquals(403, version(None).failed.get.asInstanceOf[ApplicationError].status)
    // the configuration test reports such an answer as a bad configuration
    assertTrue(version(Some("other-key")).failed.get.isInstanceOf[JsResultException])
  }

  /** The import over HTTP, in an organisation of case work: the file and the JSON of the other fields */
  private def importFile(content: String, fields: String = "{}") = {
    // A random boundary cannot appear in the fields or the file content, so the parts split where
    // intended.
    val boundary = UUID.randomUUID().toString
    val body =
      // The _json part with the other fields precedes the file part. Each part is CRLF-delimited,
      // and the last boundary ends with two dashes.
      s"--$boundary\r\nContent-Disposition: form-data; name=\"_json\"\r\n\r\n$fields\r\n" +
        s"--$boundary\r\nContent-Disposition: form-data; name=\"file\"; filename=\"event.json\"\r\nContent-Type: application/json\r\n\r\n$content\r\n--$boundary--\r\n"
    // Basic credentials of the administrator, acting in the organisation V1Test uses for case
    // work.
    TestServer.request("POST", "/api/v1/connector/misp/case/import", body, Map(
        "Authorization"  -> s"Basic ${Base64.getEncoder.encodeToString("admin@security.local:secret".getBytes)}",
        "X-Organisation" -> V1Test.organisation,
        "Content-Type"   -> s"multipart/form-data; boundary=$boundary"
      ))
  }

  @Test def importsAnEventAsACaseWithItsAttributesAsObservables(): Unit = {
    // A unique template name keeps repeated runs against the same server from colliding.
    val template = s"misp-${UUID.randomUUID()}"
    assertEquals(201, V1Test.call("POST", "/api/v1/caseTemplate", s"""{"name": "$template", "titlePrefix": "[MISP] "}""").status)
    val event =
      """{"response": [{"Event": {"id": "42", "info": "Phishing wave", "date": "2026-11-02", "threat_level_id": "1", "analysis": "2",
        |  "Tag": [{"name": "tlp:red"}, {"name": "phishing"}],
        |  "Attribute": [
        |    {"type": "ip-dst", "category": "Network activity", "value": "198.51.100.7", "to_ids": true},
        |    {"type": "domain|ip", "category": "Network activity", "value": "bad.example|198.51.100.8"}]}}]}""".stripMargin
    val response = importFile(event, s"""{"caseTemplate": "$template", "assignee": "admin@security.local"}""")
    assertEquals(201, response.status, response.body)
    val output = response.json
    // The title is traced as the template prefix, a hash with the event id, then its info: "[MISP]
    // " + "#42 " + "Phishing wave". Severity, TLP and assignee are checked in the same tuple, so
    // one failure shows all four.
    assertEquals(("[MISP] #42 Phishing wave", 3, 3, "admin@security.local"), ((output \ "title").as[String], (output \ "severity").as[Int], (output \ "tlp").as[Int], (output \ "assignee").as[String]))
    assertEquals(Set("tlp:red", "phishing"), (output \ "tags").as[Set[String]])
    val observables = V1Test.query(s"""[{"_name": "getCase", "idOrName": "${(output \ "_id").as[String]}"}, {"_name": "observables"}]""").as[Seq[play.api.libs.json.JsObject]]
    // Two attributes give two observables. The ip-dst becomes an ip, and the composite domain|ip
    // yields only its domain part, so the second address is not expected in the set.
    assertEquals(Set("ip" -> "198.51.100.7", "domain" -> "bad.example"), observables.map(o => (o \ "dataType").as[String] -> (o \ "data").as[String]).toSet)
  }

  @Test def refusesAFileThatIsNotAnEvent(): Unit = {
    // An event list with no event and content that is not JSON are both refused with 400.
    assertEquals(400, importFile("""{"response": []}""").status)
    assertEquals(400, importFile("not json").status)
    // an unknown assignee fails the import
    assertEquals(404, importFile("""{"Event": {"id": "1", "info": "x", "date": "2026-11-02", "threat_level_id": "1", "analysis": "0"}}""", """{"assignee": "nobody@nowhere"}""").status)
  }
}
