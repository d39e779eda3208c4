/*
 * Runs a stored function as a notification when an audit event is delivered. execute builds a
 * pre-auth context for the system user in the notified organisation, holding every permission
 * except those removed by configuration. Inside one database transaction it renders the audit as
 * JSON and loads the enabled function of that name visible to the context. It then checks that the
 * function has the notification type, writes a header to the output log and calls executeFunction.
 * That method runs the definition with a timeout, records the outcome and the captured output, and
 * logs the duration.
 */
package org.cyvetra.thehive.enterprise.services.notification

import org.graalvm.polyglot.Context
import org.cyvetra.scalligraph.auth.{AuthContext, Permission, PreAuthContext}
import org.cyvetra.scalligraph.controllers.AuthenticatedRequest
import org.cyvetra.scalligraph.models.{Database, Entity}
import org.cyvetra.scalligraph.services.config.{ApplicationConfig, ConfigItem}
import org.cyvetra.scalligraph.traversal.Graph
import org.cyvetra.scalligraph.{BadRequestError, EntityId}
import org.cyvetra.thehive.dto.Permissions
import org.cyvetra.thehive.enterprise.controllers.FunctionCtrl._
import org.cyvetra.thehive.enterprise.controllers.FunctionContext
import org.cyvetra.thehive.enterprise.services.{FunctionSrv, TheHiveEnterpriseOpsNoDeps}
import org.cyvetra.thehive.models._
import org.cyvetra.thehive.services.notification.notifiers._
import org.cyvetra.thehive.utils.EntityHelper
import play.api.Logger
import play.api.libs.json.JsObject
import play.api.mvc.AnyContentAsEmpty

import scala.concurrent.{ExecutionContext, Future}
import scala.util.control.NonFatal
import scala.util.{Failure, Success, Try, Using}

class FunctionNotifier(
    version: Int,
    functionContext: FunctionContext,
    functionSrv: FunctionSrv,
    functionName: String,
    templateEngine: TemplateEngine,
    db: Database,
    applicationConfig: ApplicationConfig,
    entityHelper: EntityHelper
) extends Notifier
    with TheHiveEnterpriseOpsNoDeps {

  override val name: String = "Function"
  lazy val logger: Logger   = Logger(getClass)

  // This config is global to all users who configure the function notification
  val removedPermissionsConfig: ConfigItem[Option[Seq[String]], Option[Seq[String]]] =
    applicationConfig.optionItem[Seq[String]]("notification.function.removedPermissions", "")
  /**
   * Names are mapped through Permissions.apply with flatMap, so names that yield no permission are
   * dropped. An absent setting removes nothing.
   */
  private def removedPermissions: Set[Permission] =
    removedPermissionsConfig.get.getOrElse(Nil).flatMap(Permissions.apply).toSet

  override def execute(
      audit: Audit,
      context: (EntityId, String),
      organisation: Organisation with Entity,
      user: Option[User with Entity],
      createdBy: Option[User with Entity]
  )(implicit ec: ExecutionContext): Future[Unit] = {
    val functionExecutionUser = User.system
    // For example, if the setting lists one permission, the function runs with all permissions
    // except that one.
    val permissions           = Permissions.all -- removedPermissions
    val preAuthContext: PreAuthContext =
      PreAuthContext(functionExecutionUser.login, functionExecutionUser.name, organisation._id, permissions, functionExecutionUser.scopes, false)
    AuthenticatedRequest(
      preAuthContext,
      FunctionFakeRequest()
    ) { authRequest =>
      // The blocking transaction runs on ec. Its Try is then turned into the future's outcome by
      // flatMap(Future.fromTry), so a Failure fails the returned future.
      Future
        .apply {
          // Both loggers are closed when this block ends, even if the transaction throws. Errors
          // from logger setup, closing or the transaction reach the returned future.
          Using.Manager { use =>
            val outLogger = use(new OutputStreamLoggerWithBuffer(line => logger.debug(s"[$functionName] $line")))
            val errLogger = use(new OutputStreamLoggerWithBuffer(line => logger.error(s"[$functionName] $line")))
            // The result of the transaction is propagated to the returned future
            val transactionResult = db.tryTransaction { implicit graph =>
              for {
                message      <- templateEngine.auditToJson(version, audit, user, Some(organisation), createdBy, context)
                // getOrFail ends the comprehension with a failure if no enabled, visible function
                // has this name, so nothing runs.
                function     <- functionSrv.getByName(functionName).visible(authRequest).enabled.getOrFail(s"Function $functionName")
                _            <- FunctionNotifier.checkFunctionType(function)
                _            = outLogger.writeString(s"""ExecutionUser: '${functionExecutionUser.login}'
                                           |CreatedBy: '${createdBy.map(_.login).getOrElse("")}'
                                           |EntityId: ${audit.objectId.getOrElse("")}
                                           |Action: '${audit.action}'
""".stripMargin)
                // This is resolved inside the transaction so it reads the same graph. It is None
                // when the context entity has no root or entityHelper returns nothing.
                relatedObject = resolveRelatedObject(context._1)
                _ <- executeFunction(authRequest, outLogger, errLogger, message, function, functionExecutionUser.login, relatedObject)(
                  authRequest,
                  graph
                )
              } yield ()
            }
            // get rethrows a failed transaction inside Using.Manager, which closes both loggers
            // and then returns the error as its own Failure.
            transactionResult.get
          }
        }
        .flatMap(Future.fromTry)
    }
  }

  private def resolveRelatedObject(contextId: EntityId)(implicit graph: Graph): Option[Product with Entity] =
    // Walks from the context id to its root vertex and projects the root's id and label. Only the
    // first pair is used.
    graph.VV(contextId).root.project(_.byId.by(_.label)).headOption.flatMap {
      case (rootId, rootLabel) => entityHelper.get(rootLabel, rootId).headOption
    }

  private def executeFunction(
      authRequest: AuthenticatedRequest[AnyContentAsEmpty.type],
      outLogger: OutputStreamLoggerWithBuffer,
      errLogger: OutputStreamLoggerWithBuffer,
      message: JsObject,
      function: Function with Entity,
      functionExecutionUser: String,
      relatedObject: Option[Product with Entity]
  )(
      implicit authContext: AuthContext,
      graph: Graph
  ): Try[Unit] = {
    // The start time is taken before the timed execution, so the logged duration also covers
    // registering the result.
    val start = System.currentTimeMillis()
    val result = functionSrv.executeFunctionWithTimeout(
      functionName,
      function.definition,
      message,
      (ctx: Context) =>
        functionContext
          .asValue(ctx, authRequest, false, outLogger.writeString, errLogger.writeString),
      outputStream = outLogger.outputStream,
      errorStream = errLogger.outputStream
    )
    // The buffers are read after execution returns, so output written before a failure or timeout
    // is still stored with the result.
    val stdout = outLogger.stringResult
    val stderr = errLogger.stringResult
    functionSrv.registerExecutionResult(function, result, stdout, stderr, relatedObject)
    val duration = System.currentTimeMillis() - start
    // A non-fatal execution error is logged and turned into Success. The transaction therefore
    // commits with the registered result instead of failing.
    result
      .map(_ => logger.info(s"Function '${function.name}' with user '$functionExecutionUser' finished executing in $duration ms"))
      .recover {
        case NonFatal(e) => logger.error(s"Error while invoking function '${function.name}' with user '$functionExecutionUser' after $duration ms", e)
      }
  }
}

object FunctionNotifier {
  def checkFunctionType(function: Function): Try[Unit] =
    // A function whose types lack Notification fails with BadRequestError, which lists its actual
    // type names in quoted brackets.
    if (function.types.contains(FunctionType.Notification))
      Success(())
    else
      Failure(
        BadRequestError(
          s"Function '${function.name}' doesn't have type '${FunctionType.Notification}' (only has ${function.types.map(_.entryName).mkString("['", "', '", "']")})"
        )
      )
}
