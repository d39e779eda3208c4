package org.cyvetra.thehive.portal

import org.cyvetra.scalligraph.auth.AuthContext
import org.cyvetra.scalligraph.controllers.AuthenticatedRequest
import org.cyvetra.scalligraph.models.Entity
import org.cyvetra.scalligraph.traversal.Graph
import org.cyvetra.scalligraph.{EntityIdOrName, EntityName, TestServer}
import org.cyvetra.thehive.capabilities.PortalCapabilitiesDefs
import org.cyvetra.thehive.controllers.v1.V1Test
import org.cyvetra.thehive.dto.{Description, Permissions}
import org.cyvetra.thehive.models._
import org.cyvetra.thehive.portal.dto.v1.{PortalInputComment, PortalInputCreateObservable}
import org.cyvetra.thehive.services.TheHiveOpsNoDeps._
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.{MethodOrderer, Order, Test, TestMethodOrder}
import play.api.libs.json.{JsArray, JsValue, Json}
import play.api.libs.typedmap.TypedMap
import play.api.mvc.Headers
import play.api.mvc.request.{RemoteConnection, RequestFactory, RequestTarget}

import java.util.{Base64, Date, UUID}
import scala.util.Try

/**
 * The portal: an external user of an organisation sees the cases opened to it, comments on them and adds observables.
 * Without a licence the portal is refused (first test); the later tests grant the portal capability in test code.
 */
@TestMethodOrder(classOf[MethodOrderer.OrderAnnotation])
class PortalModuleTest {
  private lazy val module = V1Test.module
  private lazy val portal = TestServer.app.getModule[PortalModule]
  private lazy val withPortalCapability: Unit =
    module.capabilitySrv.registerCapabilities(_ => Set(PortalCapabilitiesDefs.portal))

  /** A new external user of the test organisation, with a profile that may comment and add observables */
  private def newPortalUser(): String = {
    val login = s"portal-${UUID.randomUUID()}@security.local"
    V1Test.fromCode { request => implicit graph =>
      implicit val authContext: AuthContext = request
      for {
        org     <- module.organisationSrv.getByName(V1Test.organisation).getOrFail("Organisation")
        profile <- module.profileSrv.create(Profile(s"portal-$login", Set(Permissions.manageComment, Permissions.manageObservable).map(_.permission), ProfileType.External))
        user    <- module.userSrv.create(User(login, "Portal user", None, None, locked = false, Some(User.hashPassword("secret")), None, `type` = UserType.External))
        _       <- module.userSrv.addUserToOrganisation(user, org, profile, overrideProfile = false)
      } yield ()
    }.get
    login
  }

  /** A case of the test organisation, opened to the given external users only */
  private def newCase(title: String, externalUsers: Set[String]): Case with Entity =
    V1Test.fromCode { request => implicit graph =>
      val caze = Case(title, "description", 2, new Date, None, flag = false, 2, 2, CaseStatus.new_.value, None, Nil, None, Nil)
        .copy(access = Some(Access.ExternalAccess), accessUsers = externalUsers)
      module.caseSrv.create(caze, None, None, None, None, Map.empty, None, None)(graph, request)
    }.get.`case`

  /** Runs body as the external user, from code: behind the licence check of the HTTP requests */
  private def asPortalUser[A](login: String)(body: AuthenticatedRequest[Unit] => Try[A]): Try[A] =
    AuthContext(module.localUserSrv.getAuthContext(login, Some(EntityName(V1Test.organisation))).get) { authContext =>
      val request = RequestFactory.plain.createRequest(
        RemoteConnection("127.0.0.1", secure = false, None),
        "POST",
        RequestTarget("/", "/", Map.empty),
        "HTTP/1.1",
        Headers(),
        TypedMap.empty,
        ()
      )
      body(new AuthenticatedRequest(authContext, request))
    }

  private def query(login: String, steps: String): JsValue =
    asPortalUser(login) { request =>
      module.database.tryTransaction { graph =>
        Json.parse(steps).validate(portal.portalQueryExecutor.reader).asEither.left.map(e => new IllegalArgumentException(e.toString)).toTry.flatMap(portal.portalQueryExecutor.execute(_, graph, request))
      }
    }.get.content

  /** The portal query through HTTP, as the external user */
  private def httpQuery(login: String, steps: String): TestServer.Response = {
    val headers = Map("Authorization" -> s"Basic ${Base64.getEncoder.encodeToString(s"$login:secret".getBytes)}", "Content-Type" -> "application/json")
    TestServer.request("POST", "/portal/api/v1/query", s"""{"query":$steps}""", headers)
  }

  @Test @Order(1) def portalQueryIsRefusedWithoutThePortalCapability(): Unit = {
    val response = httpQuery(newPortalUser(), """[{"_name":"listCase"}]""")
    assertEquals(403, response.status, response.body)
    assertTrue(response.body.contains("Invalid license for /portal/api/query"), response.body)
  }

  @Test @Order(2) def portalUserSeesItsCasesAndCommentsOnThem(): Unit = {
    withPortalCapability
    val login  = newPortalUser()
    val shared = newCase(s"shared-${UUID.randomUUID()}", Set(login))
    newCase(s"other-${UUID.randomUUID()}", Set("someone-else@security.local"))

    val listing = httpQuery(login, """[{"_name":"listCase"}]""")
    assertEquals(200, listing.status, listing.body)
    val titles = Json.parse(listing.body).as[JsArray].value.map(c => (c \ "title").as[String])
    assertEquals(Seq(shared.title), titles.toSeq, "only the case opened to this user")

    val comment = asPortalUser(login) { request =>
      module.database.tryTransaction { graph =>
        portal.portalCommentCtrl.createInCase.call(request, (EntityIdOrName(shared._id.toString), PortalInputComment(Description("message", "I saw it too"))))(graph)
      }
    }.get
    assertEquals(login, comment.createdBy)
    val comments = query(login, s"""[{"_name":"getCase","idOrName":"${shared._id}"},{"_name":"comments"}]""").as[JsArray].value
    assertEquals(Seq("I saw it too"), comments.map(c => (c \ "message").as[String]).toSeq)
  }

  @Test @Order(3) def portalUserAddsAnObservableToItsCase(): Unit = {
    withPortalCapability
    val login = newPortalUser()
    val caze  = newCase(s"observed-${UUID.randomUUID()}", Set(login))
    val input = Json.obj("dataType" -> "domain", "data" -> Seq("portal.example", " ")).as[PortalInputCreateObservable]

    val created = asPortalUser(login) { request =>
      module.database.roTransaction(graph => portal.portalObservableCtrl.createObservableInCase.call(request, (EntityIdOrName(caze._id.toString), input, None))(graph))
    }.get
    assertEquals(Seq("portal.example"), created.map(_.data.getOrElse("")), "the blank value is dropped")
    val seen = query(login, s"""[{"_name":"getCase","idOrName":"${caze._id}"},{"_name":"observables"}]""").as[JsArray].value
    assertEquals(Seq("portal.example"), seen.map(o => (o \ "data").as[String]).toSeq)
  }
}
