/*
 * Builds Play actions whose request body is turned into a Field tree and read into a typed Record.
 * Each `extract` call returns a new builder whose FieldsParser reads one more named field, so
 * fields are chained before an action method is called. Anonymous actions parse, then run the
 * block. Authenticated ones first pass the request through `authSrv.actionFunction`, then check an
 * optional scope, parse and run the block, with the permission variants checking permissions after
 * parsing. Every failure, whether from parsing, authorization or the block, is logged at debug
 * level and rendered by `errorHandler.onServerError`.
 */
package org.cyvetra.scalligraph.controllers

import org.cyvetra.scalligraph.auth.{AuthSrv, Permission, Scope}
import org.cyvetra.scalligraph.models.Database
import org.cyvetra.scalligraph.record.Record
import org.cyvetra.scalligraph.traversal.{Graph, IteratorOutput}
import org.cyvetra.scalligraph.{ActionExecutionContext, AuthenticationError, AuthorizationError, DeprecatedAttributeCheckingError, EntityIdOrName}
import org.scalactic.{Bad, Good}
import play.api.http.HttpErrorHandler
import play.api.libs.typedmap.TypedKey
import play.api.mvc._
import play.api.{Configuration, Logger}
import shapeless.labelled.FieldType
import shapeless.{::, labelled, HList, HNil, Witness}

import scala.concurrent.{ExecutionContext, Future}
import scala.util.Try

/**
 * Makes Play actions whose body is read with fields parsers: `entrypoint("name").extract("f",
 * parser).auth { request => ... }`, where `request.body("f")` is the parsed value. Failures become
 * responses through `errorHandler`.
 */
class Entrypoint(
    authSrv: AuthSrv,
    organisationNameGetter: RequestHeader => Option[EntityIdOrName],
    actionBuilder: DefaultActionBuilder,
    errorHandler: HttpErrorHandler,
    implicit val ec: ActionExecutionContext,
    val configuration: Configuration
) {
  lazy val logger: Logger = Logger(getClass)

  /**
   * The starting parser ignores the body and always succeeds with HNil, so a builder with no
   * extracted field never fails to parse.
   */
  def apply(name: String): EntryPointBuilder[HNil] = new EntryPointBuilder[HNil](name, FieldsParser.good(HNil), false)

  /**
   * Given to `authSrv.actionFunction`; whenever it is invoked it fails with an AuthenticationError
   * without running the block, and that failure reaches `recover`.
   */
  private val unauthenticated: ActionFunction[Request, AuthenticatedRequest] = new ActionFunction[Request, AuthenticatedRequest] {
    override def invokeBlock[A](request: Request[A], block: AuthenticatedRequest[A] => Future[Result]): Future[Result] =
      Future.failed(AuthenticationError("Authentication failure"))
    override protected def executionContext: ExecutionContext = ec
  }

  /** The builders made by `extract` keep `anonymous`. */
  class EntryPointBuilder[V <: HList](name: String, fieldsParser: FieldsParser[V], anonymous: Boolean) {

    /**
     * The new field is read from the same body as the earlier ones and prepended, so `extract("a",
     * string).extract("b", int)` yields a record typed `b :: a :: HNil`; the errors of both
     * parsers are accumulated.
     */
    def extract[T](fieldName: Witness, fp: FieldsParser[T]): EntryPointBuilder[FieldType[fieldName.T, T] :: V] =
      new EntryPointBuilder(name, fieldsParser.andThen(fieldName.toString)(fp)(labelled.field[fieldName.T](_) :: _), anonymous)

    /** Parses the body of the request; a parse failure fails the future */
    private def parse(request: Request[AnyContent]): Future[Request[Record[V]]] =
      fieldsParser(Field(request)) match {
        // The raw AnyContent is kept under `bodyKey` before the body is replaced, so
        // `NoFieldBuilder` can hand it back.
        case Good(values) => Future.successful(request.addAttr(Entrypoint.bodyKey, request.body).withBody(Record(values)))
        // All accumulated attribute errors go into one failure, which `recover` turns into a
        // response.
        case Bad(errors)  => Future.failed(DeprecatedAttributeCheckingError(errors.toSeq))
      }

    private def recover(request: RequestHeader): PartialFunction[Throwable, Future[Result]] = {
      case error =>
        logger.debug(s"$name by ${organisationNameGetter(request).fold("")(o => s"$o/")}${request.remoteAddress} failed: $error")
        errorHandler.onServerError(request, error)
    }

    /**
     * Wrapping the block in `Future` runs it on `ec` and turns a thrown exception into a failed
     * future, as a Failure is, so both reach `recover`.
     */
    def apply(block: Request[Record[V]] => Try[Result]): Action[AnyContent] = async(request => Future(block(request)).flatMap(Future.fromTry))

    def async(block: Request[Record[V]] => Future[Result]): Action[AnyContent] =
      actionBuilder.async { request =>
        parse(request).flatMap(block).recoverWith(recover(request))
      }

    def auth(block: AuthenticatedRequest[Record[V]] => Try[Result]): Action[AnyContent] =
      asyncAuth(request => Future(block(request)).flatMap(Future.fromTry))

    def authTransaction(db: Database)(block: AuthenticatedRequest[Record[V]] => Graph => Try[Result]): Action[AnyContent] =
      // The block's graph is supplied by `db.tryTransaction`, and the Try that call returns
      // becomes the outcome of the future.
      asyncAuth(request => Future(db.tryTransaction(block(request))).flatMap(Future.fromTry))

    def authRoTransaction(db: Database)(block: AuthenticatedRequest[Record[V]] => Graph => Try[Result]): Action[AnyContent] =
      asyncAuth(request => Future(db.roTransaction(block(request))).flatMap(Future.fromTry))

    def authPermitted(permissions: Permission*)(block: AuthenticatedRequest[Record[V]] => Try[Result]): Action[AnyContent] =
      // Permissions are checked only after `asyncAuth` has parsed the body, so a malformed body is
      // reported before a missing permission.
      asyncAuth(request => Future.fromTry(permitted(request, permissions)).flatMap(_ => Future(block(request))).flatMap(Future.fromTry))

    def authPermittedRoTransaction(db: Database, permissions: Permission*)(
        block: AuthenticatedRequest[Record[V]] => Graph => Try[Result]
    ): Action[AnyContent] =
      asyncAuth(request => Future.fromTry(permitted(request, permissions)).flatMap(_ => Future(db.roTransaction(block(request)))).flatMap(Future.fromTry))

    def asyncAuthPermitted(permissions: Permission*)(block: AuthenticatedRequest[Record[V]] => Future[Result]): Action[AnyContent] =
      asyncAuth(request => Future.fromTry(permitted(request, permissions)).flatMap(_ => block(request)))

    private def permitted(request: AuthenticatedRequest[_], permissions: Seq[Permission]): Try[Unit] = {
      // Every missing permission is listed: requiring `a` and `b` from a user who has only `a`
      // fails with "missing permission b".
      val missing = permissions.filterNot(request.isPermitted)
      if (missing.isEmpty) scala.util.Success(())
      else scala.util.Failure(AuthorizationError(s"User ${request.userId} is not allowed to $name: missing permission ${missing.mkString(", ")}"))
    }

    /**
     * Authenticates the request, checks that the user has the scope (an empty scope requires none)
     * and runs block on the parsed body. The other authenticated builders go through this one.
     */
    def asyncAuth(block: AuthenticatedRequest[Record[V]] => Future[Result], scope: Scope = ""): Action[AnyContent] =
      actionBuilder.async { request =>
        authSrv
          .actionFunction(unauthenticated)
          .invokeBlock(
            request,
            { (authRequest: AuthenticatedRequest[AnyContent]) =>
              (if (scope.isEmpty || authRequest.hasScope(scope)) parse(authRequest)
               else Future.failed(AuthorizationError(s"$name requires the scope $scope")))
                .flatMap(parsed => block(new AuthenticatedRequest(authRequest.authContext, parsed)))
                .recoverWith(recover(authRequest))
            }
          )
          .recoverWith(recover(request))
      }

    /** Renders the output of block as JSON, with its total size in the X-Total header when it has one */
    def asyncAuth[O, B](block: AuthenticatedRequest[Record[V]] => Future[Output[O]])(scope: Scope)(implicit d: DummyImplicit): Action[AnyContent] =
      asyncAuth(
        (request: AuthenticatedRequest[Record[V]]) =>
          block(request).map { output =>
            // `total` is a function called only here, so the count is computed only when the
            // output carries one.
            output.toValue match {
              case IteratorOutput(_, Some(total)) => Results.Ok(output.content).withHeaders("X-Total" -> total().toString)
              case _                              => Results.Ok(output.content)
            }
          },
        scope
      )
  }
}

object Entrypoint {

  /** The body of the request before it is parsed */
  val bodyKey: TypedKey[AnyContent] = TypedKey[AnyContent]("body")

  /** Lets a builder that extracts no field give the body itself to `asyncAuth` */
  implicit class NoFieldBuilder(builder: Entrypoint#EntryPointBuilder[HNil]) {
    def asyncAuth(block: AuthenticatedRequest[AnyContent] => Future[Result]): Action[AnyContent] =
      // Restores the unparsed body that `parse` stored under `bodyKey`; with HNil the parser
      // always succeeds, so the stored body is always present.
      builder.asyncAuth((request: AuthenticatedRequest[Record[HNil]]) => block(new AuthenticatedRequest(request.authContext, request.withBody(request.attrs(bodyKey)))))
  }
}
