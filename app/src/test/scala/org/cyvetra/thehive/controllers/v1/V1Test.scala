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

  /** A multipart request as the admin in the organisation: its JSON part and one file (part name -> file name) */
  def multipart(path: String, json: String, file: (String, String), content: Array[Byte]): TestServer.Response =
    TestServer.multipart("POST", path, Seq(("_json", None, json.getBytes), (file._1, Some(file._2), content)), headers)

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
