/*
 * Builds the application once per JVM and serves it over HTTP on loopback. dataDir, port, app,
 * server and client are lazy, so nothing starts until first needed. send forces server before each
 * request, which starts Play and the HTTP server in that order. request and multipart both end in
 * send, which returns status, raw bytes and headers, with lazily parsed body and JSON.
 */
package org.cyvetra.scalligraph

import com.typesafe.config.ConfigFactory
import play.api.libs.json.{JsValue, Json}
import play.api.{ApplicationLoader, Environment, Mode, Play}
import play.core.server.{PekkoHttpServer, ServerConfig}

import java.net.http.{HttpClient, HttpRequest, HttpResponse}
import java.net.{ServerSocket, URI}
import java.nio.file.{Files, Path}
import scala.jdk.CollectionConverters._

/**
 * The program, started once per test JVM as its start command does, on a free port and a new data
 * directory. Tests call its HTTP API.
 */
object TestServer {
  lazy val dataDir: Path = Files.createTempDirectory("security-test")
  /**
   * Binds port 0 to learn a free port, then closes the socket so the HTTP server can bind it.
   */
  lazy val port: Int = {
    val socket = new ServerSocket(0)
    try socket.getLocalPort
    finally socket.close()
  }

  /** Settings that tests add to application.conf */
  val settings: Map[String, AnyRef] =
    // Database, index and file storage go into the temporary directory, and EndpointTestModule is
    // put before the modules listed in the loaded configuration.
    Map(
      "db.janusgraph.storage.directory"      -> s"$dataDir/db",
      "db.janusgraph.index.search.directory" -> s"$dataDir/index",
      "storage.directory"                    -> s"$dataDir/files",
      "scalligraph.modules"                  -> ("org.cyvetra.scalligraph.controllers.EndpointTestModule" +: ConfigFactory.load().getStringList("scalligraph.modules").asScala).asJava
    )

  /** The program, as its loader builds it; tests read its modules (`app.getModule[M]`) */
  lazy val app: ScalligraphApplicationImpl = {
    // Prod mode is used as the real start command uses it, with the settings above layered on the
    // configuration.
    val context = ApplicationLoader.Context.create(Environment.simple(mode = Mode.Prod), initialSettings = settings)
    val impl    = new ScalligraphApplicationImpl(context)
    impl.start()
    impl
  }

  private lazy val server = {
    // Play.start installs the application globally before the HTTP server is created from it.
    Play.start(app.application)
    val s = PekkoHttpServer.fromApplication(app.application, ServerConfig(port = Some(port), address = "127.0.0.1", mode = Mode.Prod))
    // The hook stops the server when the JVM exits, since no test stops it.
    sys.addShutdownHook(s.stop())
    s
  }

  case class Response(status: Int, bytes: Array[Byte], headers: Map[String, Seq[String]]) {
    lazy val body: String               = new String(bytes, java.nio.charset.StandardCharsets.UTF_8)
    lazy val json: JsValue              = Json.parse(body)
    /**
     * Header names are matched case-insensitively, and only the first value is returned.
     */
    def header(name: String): Option[String] = headers.collectFirst { case (k, v) if k.equalsIgnoreCase(name) => v.head }
  }

  private lazy val client = HttpClient.newHttpClient()

  def request(method: String, path: String, body: String = "", headers: Map[String, String] = Map.empty): Response =
    // An empty body string sends no body at all, not an empty one.
    send(method, path, if (body.isEmpty) HttpRequest.BodyPublishers.noBody() else HttpRequest.BodyPublishers.ofString(body), headers)

  /** A multipart/form-data request; each part is (name, file name if it is a file, content) */
  def multipart(method: String, path: String, parts: Seq[(String, Option[String], Array[Byte])], headers: Map[String, String]): Response = {
    val body = parts.flatMap {
      case (name, file, content) =>
        // Each part opens with the fixed boundary "b"; a file name adds a filename and an
        // octet-stream content type.
        s"--b\r\nContent-Disposition: form-data; name=\"$name\"${file.fold("")(f => s"; filename=\"$f\"\r\nContent-Type: application/octet-stream")}\r\n\r\n".getBytes ++ content ++ "\r\n".getBytes
    } ++ "--b--\r\n".getBytes
    // The Content-Type set here replaces any given in headers, so the boundary always matches the
    // body.
    send(method, path, HttpRequest.BodyPublishers.ofByteArray(body.toArray), headers + ("Content-Type" -> "multipart/form-data; boundary=b"))
  }

  private def send(method: String, path: String, publisher: HttpRequest.BodyPublisher, headers: Map[String, String]): Response = {
    // Evaluating the lazy server here starts the program before the first request is sent.
    server
    val builder = HttpRequest.newBuilder(URI.create(s"http://127.0.0.1:$port$path"))
    headers.foreach { case (k, v) => builder.header(k, v) }
    val response  = client.send(builder.method(method, publisher).build(), HttpResponse.BodyHandlers.ofByteArray())
    Response(response.statusCode(), response.body(), response.headers().map().asScala.map { case (k, v) => k -> v.asScala.toSeq }.toMap)
  }
}
