/*
 * Adds test-only endpoints to the running application for EndpointActionTest. HeaderAuthSrv turns
 * request headers into an authenticated user. withCapabilities adds a check that grants only the
 * "licensed" capability. ctrl is turned into routes by a ScalligraphServerInterpreter, and the
 * legacy Entrypoint action is routed by path. Both routers are registered on the application when
 * the module is built.
 */
package org.cyvetra.scalligraph.controllers

import org.cyvetra.scalligraph._
import org.cyvetra.scalligraph.auth.{AuthSrv, Scope}
import play.api.libs.json.{Json, OFormat}
import play.api.mvc.{Action, ActionFunction, AnyContent, Request, Result, Results}
import play.api.routing.SimpleRouter
import sttp.model.Part
import sttp.tapir.{Endpoint, Schema}

import scala.concurrent.Future
import scala.util.{Failure, Success}

case class TestInput(value: String)
object TestInput { implicit val format: OFormat[TestInput] = Json.format; implicit val schema: Schema[TestInput] = Schema.derived }
case class TestOutput(name: String, count: Int, value: String, user: String)
object TestOutput { implicit val format: OFormat[TestOutput] = Json.format; implicit val schema: Schema[TestOutput] = Schema.derived }

/**
 * All endpoints are mounted under /test.
 */
object TestEndpoints extends ScalligraphEndpoint {
  override val baseEndpoint: BaseEndpoint = endpoint.in("test")
  override val defaultScopes: Set[Scope]  = Set("test")

  val echo: AuthenticatedEndpoint[(String, Int, TestInput), TestOutput] =
    // The input tuple is (path name, count query, JSON body), in the order the inputs are added.
    secureEndpoint.post.in("echo" / path[String]("name")).in(query[Int]("count")).in(jsonBody[TestInput]).out(jsonBody[TestOutput])
  val admin: AuthenticatedEndpoint[Unit, String]    = secureEndpoint.get.in("admin").requirePermission("admin").out(stringBody)
  /**
   * Requires "unlicensed", which the capability check below never grants, so this endpoint always
   * answers 403.
   */
  val licensed: AuthenticatedEndpoint[Unit, String] = secureEndpoint.get.in("licensed").requireCapability(Capability("unlicensed")).out(stringBody)
  val upload: AuthenticatedEndpoint[Seq[Part[Array[Byte]]], String] = secureEndpoint.post.in("upload").in(multipartBody).out(stringBody)
}

/** Authenticates the requests that name their user in X-User, with the permissions listed in X-Permissions */
class HeaderAuthSrv(implicit ec: ActionExecutionContext) extends AuthSrv {
  override val name: String = "header"
  override def actionFunction(next: ActionFunction[Request, AuthenticatedRequest]): ActionFunction[Request, AuthenticatedRequest] =
    new ActionFunction[Request, AuthenticatedRequest] {
      override def invokeBlock[A](request: Request[A], block: AuthenticatedRequest[A] => Future[Result]): Future[Result] =
        request.headers.get("X-User").fold(next.invokeBlock(request, block)) { user =>
          // X-Permissions is split on commas; a missing header gives no permissions.
          val permissions = request.headers.get("X-Permissions").fold(Set.empty[String])(_.split(',').toSet)
          // The X-User value serves as both of the first two context arguments.
          AuthenticatedRequest(auth.PreAuthContext(user, user, EntityName("test"), permissions, Set("test")), request, block)
        }
      override protected def executionContext: ActionExecutionContext = ec
    }
}

/** Serves the test endpoints; the capability check grants only "licensed" */
class EndpointTestModule(app: ScalligraphApplication) extends ScalligraphModule {
  implicit val ec: ActionExecutionContext = new ActionExecutionContext(app.executionContext)
  val entrypoint =
    new EntrypointWithEndpoint(new HeaderAuthSrv, PlayServerOptions(app.tempFileCreator), app.httpConfiguration, ErrorHandler, app.materializer, ec)

  /**
   * The check passes only when every capability the endpoint declares is "licensed"; an endpoint
   * that declares none passes, because the empty set is a subset.
   */
  def withCapabilities[In, Out](endpoint: Endpoint[_, In, _, Out, _]): entrypoint.Builder[In, Out] =
    new entrypoint.Builder(endpoint, Seq { (_: Request[_], e: Endpoint[_, In, _, Out, _]) =>
      if (e.attribute(ScalligraphEndpoint.capabilityAttribute).getOrElse(Set.empty).subsetOf(Set(Capability("licensed")))) Success(())
      else Failure(AuthorizationError("Invalid license"))
    })

  val ctrl: BaseCtrl = new BaseCtrl {
    override val actions: Seq[ActionWrapper[_, _]] = Seq(
      withCapabilities(TestEndpoints.echo).auth { request =>
        val (name, count, input) = request.body
        Success(TestOutput(name, count, input.value, request.userId))
      },
      withCapabilities(TestEndpoints.admin).auth(_ => Success("ok")),
      withCapabilities(TestEndpoints.licensed).auth(_ => Success("ok")),
      entrypoint(TestEndpoints.upload).auth(request => Success(request.body.map(p => s"${p.name}=${new String(p.body)}").mkString(",")))
    )
  }

  lazy val legacy = new Entrypoint(new HeaderAuthSrv, _ => None, app.defaultActionBuilder, ErrorHandler, ec, app.configuration)
  lazy val legacyAction: Action[AnyContent] =
    // extract stores the parsed "name" under the same key, which request.body("name") reads back.
    legacy("legacy").extract("name", FieldsParser[String].on("name")).auth(request => Success(Results.Ok(request.body("name"))))

  private val interpreter = new ScalligraphServerInterpreter(PlayServerOptions(app.tempFileCreator), app.httpConfiguration, app.materializer)
  // Routers are added as thunks; the legacy router matches the path for any method.
  app.routers += (() => SimpleRouter(interpreter.toRoutes(ctrl)))
  app.routers += (() => SimpleRouter { case r if r.path == "/test/legacy" => legacyAction })
}
