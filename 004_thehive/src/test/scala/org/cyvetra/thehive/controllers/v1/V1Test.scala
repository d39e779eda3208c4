package org.cyvetra.thehive.controllers.v1

import org.cyvetra.scalligraph.auth.AuthContext
import org.cyvetra.scalligraph.controllers.{AuthenticatedRequest, Capability}
import org.cyvetra.scalligraph.traversal.Graph
import org.cyvetra.scalligraph.{EntityName, TestServer}
import org.cyvetra.thehive.TheHiveModule
import org.cyvetra.thehive.capabilities.TheHiveCapabilitiesDefs
import org.cyvetra.thehive.models.{Organisation, Profile, User}
import org.cyvetra.thehive.services.TheHiveOpsNoDeps._
import play.api.libs.json.{JsValue, Json}
import play.api.libs.typedmap.TypedMap
import play.api.mvc.Headers
import play.api.mvc.request.{RemoteConnection, RequestFactory, RequestTarget}

import java.net.URI
import java.net.http.{HttpClient, HttpRequest, HttpResponse}
import java.util.{Base64, UUID}
import scala.util.Try

/** The running program for the tests of the v1 API: the administrator in an organisation of case work */
object V1Test {
  lazy val module: TheHiveModule     = TestServer.app.getModule[TheHiveModule]
  lazy val v1: TheHiveModuleV1       = TestServer.app.getModule[TheHiveModuleV1]

  /**
   * An organisation where the administrator is org-admin (cases can't be in the administration
   * organisation). The trial allows one organisation and two users, fewer than the tests make: the
   * quotas of the node, the organisations and the users are registered here, in test code only.
   */
  lazy val organisation: String = {
    import module._
    capabilitySrv.registerQuota(
      _ => Seq(TheHiveCapabilitiesDefs.clusterNodes, TheHiveCapabilitiesDefs.organisations, TheHiveCapabilitiesDefs.normalUsers).map(Capability(_) -> -1).toMap,
      Map.empty
    )
    val name = s"cases-${UUID.randomUUID()}"
    AuthContext(localUserSrv.getAuthContext(User.init.login, None).get) { implicit authContext =>
      database.tryTransaction { implicit graph =>
        for {
          org     <- organisationSrv.create(Organisation(name, name))
          admin   <- userSrv.getByName(User.init.login).getOrFail("User")
          profile <- profileSrv.getByName(Profile.orgAdmin.name).getOrFail("Profile")
          _       <- userSrv.addUserToOrganisation(admin, org, profile, overrideProfile = false)
        } yield ()
      }
    }.get
    name
  }

  /** The administrator in that organisation */
  lazy val headers: Map[String, String] =
    Map("Authorization" -> s"Basic ${Base64.getEncoder.encodeToString("admin@security.local:secret".getBytes)}", "X-Organisation" -> organisation)

  def call(method: String, path: String, body: String = ""): TestServer.Response =
    TestServer.request(method, path, body, headers + ("Content-Type" -> "application/json"))

  /** A case of the organisation, created over HTTP: its JSON */
  def newCase(title: String, more: String = ""): JsValue = {
    val created = call("POST", "/api/v1/case", s"""{"title": "$title", "description": "what happened"$more}""")
    assert(created.status == 201, created.body)
    created.json
  }

  /** HTTP with bytes in and out (archives, reports), as the admin in the organisation */
  def binary(method: String, path: String, body: Array[Byte] = Array.empty, contentType: String = "application/json"): HttpResponse[Array[Byte]] = {
    TestServer.request("GET", "/api/v1/status/public")
    val request = HttpRequest
      .newBuilder(URI.create(s"http://127.0.0.1:${TestServer.port}$path"))
      .header("Authorization", s"Basic ${Base64.getEncoder.encodeToString("admin@security.local:secret".getBytes)}")
      .header("X-Organisation", organisation)
      .header("Content-Type", contentType)
      .method(method, if (body.isEmpty) HttpRequest.BodyPublishers.noBody() else HttpRequest.BodyPublishers.ofByteArray(body))
    HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofByteArray())
  }

  /** A multipart body of a JSON part and a file part */
  def multipart(json: String, filePart: String, fileName: String, content: Array[Byte]): (Array[Byte], String) = {
    val boundary = UUID.randomUUID().toString
    val head = s"--$boundary\r\nContent-Disposition: form-data; name=\"_json\"\r\n\r\n$json\r\n" +
      s"--$boundary\r\nContent-Disposition: form-data; name=\"$filePart\"; filename=\"$fileName\"\r\nContent-Type: application/octet-stream\r\n\r\n"
    (head.getBytes ++ content ++ s"\r\n--$boundary--\r\n".getBytes, s"multipart/form-data; boundary=$boundary")
  }

  /** Runs the action from code, as the functions do: with the permissions of the profile, whatever the licence */
  def fromCode[A](body: AuthenticatedRequest[Unit] => Graph => Try[A]): Try[A] =
    AuthContext(module.localUserSrv.getAuthContext(User.init.login, Some(EntityName(organisation))).get) { authContext =>
      val request = RequestFactory.plain.createRequest(
        RemoteConnection("127.0.0.1", secure = false, None),
        "POST",
        RequestTarget("/", "/", Map.empty),
        "HTTP/1.1",
        Headers(),
        TypedMap.empty,
        ()
      )
      module.database.tryTransaction(body(new AuthenticatedRequest(authContext, request)))
    }

  /** The result of the query of the v1 API (its route is served elsewhere) */
  def query(steps: String): JsValue =
    fromCode { request => graph =>
      Json.parse(steps).validate(v1.queryExecutor.reader).asEither.left.map(e => new IllegalArgumentException(e.toString)).toTry.flatMap(v1.queryExecutor.execute(_, graph, request))
    }.get.content
}
