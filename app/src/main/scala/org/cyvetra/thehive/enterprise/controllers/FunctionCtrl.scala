/*
 * Serves HTTP actions for stored script functions: create, read, patch and delete them, run one
 * directly or against a visible entity, run an unsaved definition as a test, and list or count
 * past executions from audit records. Each run path measures its start time, calls the function
 * service and passes the Try result with captured stdout and stderr to toInvokeResult, which
 * builds an Ok or Ko output. Execution search first resolves an optional function name, then
 * chains scopeToId, toAuditFilter, toAuditSort and parseRange before asking the audit service, all
 * inside one read-only transaction. The companion's stream helper captures script output while
 * logging it line by line.
 */
package org.cyvetra.thehive.enterprise.controllers

import cats.syntax.all._
import org.apache.commons.io.output.{ByteArrayOutputStream, TeeOutputStream}
import org.apache.tinkerpop.gremlin.process.traversal.{Order, P}
import org.cyvetra.scalligraph.auth.AuthContext
import org.cyvetra.scalligraph.controllers.{AuthAction, AuthCallableAction, AuthenticatedRequest, ModelUpdater, ModelUpdaterBuilder}
import org.cyvetra.scalligraph.models.{Database, Entity, UMapping}
import org.cyvetra.scalligraph.query._
import org.cyvetra.scalligraph.traversal.{Graph, Traversal}
import org.cyvetra.scalligraph.utils.ConfigJson._
import org.cyvetra.scalligraph.{ActionExecutionContext, BadRequestError, EntityId, EntityIdOrName, EntityIdOrNameQueryParam}
import org.cyvetra.thehive.CapabilityEndpoint
import org.cyvetra.thehive.controllers.v1.Conversion._
import org.cyvetra.thehive.controllers.v1.{EntityRenderer, OutputParam, QueryableCtrl}
import org.cyvetra.thehive.dto.v1.InputFunctionExecutionSortField.{StartDate, Status, TriggeredBy}
import org.cyvetra.thehive.dto.v1._
import org.cyvetra.thehive.endpoints.v1.FunctionEndpoints
import org.cyvetra.thehive.enterprise.controllers.Conversion._
import org.cyvetra.thehive.enterprise.controllers.FunctionCtrl.OutputStreamLoggerWithBuffer
import org.cyvetra.thehive.enterprise.services.{FunctionSrv, TheHiveEnterpriseOpsNoDeps}
import org.cyvetra.thehive.models._
import org.cyvetra.thehive.services.{AlertSrv, CaseSrv, CustomFieldSrv, OrganisationSrv, TheHiveOps}
import org.cyvetra.thehive.services.audits.{AuditSrv, AuditWithContext}
import org.cyvetra.thehive.utils.{BackgroundExecutionContext, EntityHelper}
import play.api.Logger
import play.api.libs.json._

import java.io.OutputStream
import scala.concurrent.Future
import scala.concurrent.duration.FiniteDuration
import scala.util.control.NonFatal
import scala.util.{Failure, Success, Try, Using}

/**
 * Every query and action here starts from functions visible to the caller's auth context, so
 * hidden functions behave as not found.
 */
class FunctionCtrl(
    withEndpoint: CapabilityEndpoint,
    functionContext: FunctionContext,
    functionSrv: FunctionSrv,
    db: Database,
    backgroundEC: BackgroundExecutionContext,
    entityRenderer: EntityRenderer,
    entityHelper: EntityHelper,
    auditSrv: AuditSrv,
    caseSrv: CaseSrv,
    alertSrv: AlertSrv,
    override val organisationSrv: OrganisationSrv,
    override val customFieldSrv: CustomFieldSrv,
    implicit val actionExecutionContext: ActionExecutionContext
) extends QueryableCtrl
    with TheHiveEnterpriseOpsNoDeps
    with TheHiveOps {

  lazy private val logger: Logger = Logger(getClass)

  override val entityName: String = "function"

  /**
   * Fields open to the query API: name and the last success/error fields are readonly, while
   * description, mode and types carry noUpdate, and mode and types advertise their allowed values.
   * Definition and config are not listed, so queries cannot read or filter them.
   */
  override val publicProperties: PublicProperties = PublicPropertyListBuilder[Function]
    .property("name", UMapping.string)(_.field.readonly)
    .property("description", UMapping.string.optional)(_.field.noUpdate)
    .property("mode", FunctionMode.mapping)(_.field.withAvailableValues(FunctionMode.values).noUpdate)
    .property("lastSuccessDate", UMapping.date.optional)(_.field.readonly)
    .property("lastSuccessDetails", UMapping.jsObject.optional)(_.field.readonly)
    .property("lastErrorDate", UMapping.date.optional)(_.field.readonly)
    .property("lastErrorDetails", UMapping.jsObject.optional)(_.field.readonly)
    .property("types", FunctionType.mappingSet)(_.field.withAvailableValues(FunctionType.values).noUpdate)
    .build

  /**
   * Entry point named listFunction: every function visible to the caller.
   */
  override val initialQuery: Query = Query
    .init[Traversal.V[Function]]("listFunction", (graph, authContext) => functionSrv.startTraversal(graph).visible(authContext))

  /**
   * The total count is computed only when the caller's extraData contains "total"; the traversal
   * itself passes through unchanged.
   */
  override def pageQuery: ParamQuery[_] = Query.page[OutputParam, Traversal.V[Function]] { case OutputParam(from, to, extraData) =>
    RangeQuery(from, to, extraData.contains("total"))((traversal, _) => traversal)
  }

  override val outputQuery: Query = Query.output[Function with Entity]

  override val getQuery: ParamQuery[EntityIdOrNameQueryParam] = Query.initWithParam[EntityIdOrNameQueryParam, Traversal.V[Function]](
    "getFunction",
    (idOrNameParam, graph, authContext) => functionSrv.get(idOrNameParam.idOrName)(graph).visible(authContext)
  )

  /**
   * Body is (function id or name, dryRun, optional input); a missing input is sent to the script
   * as JsNull. No type check is made on the function, unlike invokeOnObject.
   */
  val invoke: AuthCallableAction[(EntityIdOrName, Boolean, Option[JsValue]), OutputInvokeFunction] = withEndpoint
    .apply(FunctionEndpoints.invoke)
    .auth { implicit request =>
      val (functionIdOrName, dryRun, input) = request.body
      for {
        function <- getFunction(functionIdOrName)
        // This binding runs only after getFunction succeeded, so the measured duration covers the
        // invocation alone and not the lookup.
        start = System.currentTimeMillis()
        (result, stdout, stderr) = functionSrv.invokeFunction(function, input.getOrElse(JsNull), dryRun, request, None)
        invokeFunctionOutputFinished <- toInvokeResult(result, stdout, stderr, function.name, start, None)
      } yield invokeFunctionOutputFinished
    }

  /**
   * Body is (function, object type, object id or name, dryRun, sync). The function must carry the
   * action type matching objectType. With sync false the returned Future is dropped and the caller
   * gets OutputInvokeFunctionBackground at once, so a later script error reaches only the log.
   */
  val invokeOnObject: AuthAction[(EntityIdOrName, String, EntityIdOrName, Boolean, Boolean), OutputInvokeFunction] =
    withEndpoint
      .apply(FunctionEndpoints.invokeOnObject)
      .auth { implicit request =>
        val (functionIdOrName, objectType, objectIdOrName, dryRun, sync) = request.body
        // The function is fetched first, so a type mismatch fails before the object is loaded;
        // each lookup opens its own read-only transaction.
        val inputs = for {
          function               <- getFunction(functionIdOrName, Some(objectType))
          (inputObject, jsValue) <- getJsValueForObject(objectType, objectIdOrName)
        } yield (function, jsValue, inputObject)
        inputs match {
          case Success((function, jsValue, inputObject)) =>
            if (sync) {
              val start                    = System.currentTimeMillis()
              val (result, stdout, stderr) = functionSrv.invokeFunction(function, jsValue, dryRun, request, Option(inputObject))
              toInvokeResult(result, stdout, stderr, function.name, start, None)
            } else {
              invokeFunctionBackground(function, jsValue, dryRun, request, Option(inputObject))
              Success(OutputInvokeFunctionBackground())
            }
          // A lookup failure is logged as a warning and returned unchanged, so a not-found or type
          // error reaches the caller as is.
          case Failure(throwable) =>
            logger.warn(s"Unable to invoke function $functionIdOrName on $objectType $objectIdOrName", throwable)
            Failure(throwable)
        }
      }

  /**
   * Looks up a visible entity of the given type and pairs it with its JSON rendering from
   * entityRenderer, which becomes the script input. Fails with a not-found error naming both type
   * and id when nothing matches.
   */
  private def getJsValueForObject(
      objectType: String,
      objectIdOrName: EntityIdOrName
  )(implicit authContext: AuthContext): Try[(Product with Entity, JsValue)] =
    db.roTransaction { implicit graph =>
      entityHelper
        .getVisible(objectType, objectIdOrName)
        .project(
          _.by
            .by(t => entityRenderer.vertexToJson(t.unsetConverter))
        )
        .getOrFail(s"$objectType $objectIdOrName")
    }

  /**
   * Without an expected type the lookup result is returned as is. With one, a found function whose
   * isAction check fails becomes an IllegalArgumentException such as "Function f with types [a, b]
   * doesn't have type 'x'"; the quoted type is empty when the entity type maps to no action.
   */
  private def getFunction(functionIdOrName: EntityIdOrName, expectedTypeOption: Option[String] = None)(implicit
      authContext: AuthContext
  ): Try[Function with Entity] =
    db.roTransaction { implicit graph =>
      val triedFunction = functionSrv
        .get(functionIdOrName)
        .visible
        .getOrFail(s"Function $functionIdOrName")

      (triedFunction, expectedTypeOption) match {
        case (Success(function), Some(expectedType)) if !function.isAction(expectedType) =>
          Failure(
            new IllegalArgumentException(
              s"Function ${function.name} with types ${function.types.mkString("[", ", ", "]")} doesn't have type '${FunctionType.getActionFromEntityType(expectedType).getOrElse("")}'"
            )
          )
        case _ => triedFunction
      }
    }

  /**
   * continueWith hands a fresh auth context to the background work, which runs on backgroundEC
   * rather than the request pool. The start time is taken inside the Future, so time spent waiting
   * in the queue is not counted.
   */
  private def invokeFunctionBackground(
      function: Function with Entity,
      jsValue: JsValue,
      dryRun: Boolean,
      request: AuthenticatedRequest[_],
      `object`: Option[Product with Entity]
  ): Future[Try[OutputInvokeFunction]] = {
    logger.debug(s"Invoke function ${function.name}${getLog(`object`)} in background")
    request.continueWith { implicit authContext =>
      Future {
        val start                    = System.currentTimeMillis()
        val (result, stdout, stderr) = functionSrv.invokeFunction(function, jsValue, dryRun, request, `object`)
        toInvokeResult(result, stdout, stderr, function.name, start, `object`)
      }(backgroundEC)
    }(backgroundEC)
  }

  /**
   * On success the duration is now minus start, e.g. start 1000 and end 1250 give 250 ms in
   * OutputInvokeFunctionOk. A non-fatal failure is logged and replaced by OutputInvokeFunctionKo
   * carrying the exception class name, message and captured output; since adaptError keeps a
   * Failure, the Ko value travels as the failure cause. Fatal errors pass through untouched.
   */
  private def toInvokeResult(
      result: Try[JsValue],
      stdout: String,
      stderr: String,
      name: String,
      start: Long,
      `object`: Option[Product with Entity]
  ): Try[OutputInvokeFunction] =
    result
      .map { jsResult =>
        val duration = System.currentTimeMillis() - start
        logger.info(s"Function '$name'${getLog(`object`)} finished executing in $duration ms")
        OutputInvokeFunctionOk(jsResult, duration, stdout, stderr)
      }
      .adaptError {
        case NonFatal(e) =>
          logger.error(s"Error while invoking function '$name'${getLog(`object`)}", e)
          OutputInvokeFunctionKo(e.getClass.getName, e.getMessage, stdout, stderr)
      }

  /**
   * Yields " with <label> <id>" for an object and an empty string otherwise, so log messages read
   * the same with or without one.
   */
  private def getLog(`object`: Option[Product with Entity]): String = `object`.map(o => s" with ${o._label} ${o._id}").getOrElse("")

  /**
   * Runs a definition that is not stored. Defaults: input {}, config {}, name "TestFunction". The
   * name only prefixes log lines.
   */
  val test: AuthCallableAction[(InputTestFunction, Boolean), OutputInvokeFunction] = withEndpoint
    .apply(FunctionEndpoints.test)
    .auth { implicit request =>
      val (input, dryRun)        = request.body
      val definition: String     = input.definition.value
      val functionInput: JsValue = input.input.getOrElse(JsObject.empty)
      val config: JsObject       = input.config.getOrElse(JsObject.empty)

      val start = System.currentTimeMillis()

      val functionName: String = input.name.map(_.value).getOrElse("TestFunction")

      // Using.Manager closes both loggers when the block ends and yields Try of the inner Try,
      // hence the flatten; an exception thrown inside the block also becomes a Failure.
      Using.Manager { use =>
        val outLogger: OutputStreamLoggerWithBuffer =
          use(new OutputStreamLoggerWithBuffer(line => logger.info(s"[$functionName] $line")))

        val errLogger: OutputStreamLoggerWithBuffer =
          use(new OutputStreamLoggerWithBuffer(line => logger.error(s"[$functionName] $line")))

        // A "timeout" key in config overrides the service default; a value that does not parse as
        // a duration falls back to the default silently.
        val timeout = (config \ "timeout")
          .asOpt[FiniteDuration]
          .getOrElse(functionSrv.defaultTimeout)

        if (dryRun)
          logger.info(s"Executing function '$functionName' in dry run mode")
        // The script context gets the request, the dryRun flag and writeString callbacks, so
        // messages the script logs through the context land in the same captured streams as its
        // raw stdout and stderr.
        val result = db.tryTransaction { implicit graph =>
          functionSrv.executeFunctionWithTimeout(
            functionName,
            definition,
            functionInput,
            context => functionContext.asValue(context, request, dryRun, outLogger.writeString(_), errLogger.writeString(_)),
            timeout,
            outLogger.outputStream,
            errLogger.outputStream
          )
        }
        // Read after execution returns, so every byte written during the run is included.
        val stdout = outLogger.stringResult
        val stderr = errLogger.stringResult
        toInvokeResult(result, stdout, stderr, functionName, start, None)
      }.flatten
    }

  val create: AuthCallableAction[InputFunction, OutputFunction] = withEndpoint
    .apply(FunctionEndpoints.create)
    .authTransaction(db) { implicit request => implicit graph =>
      // The input is converted to a Function model and stored inside the action's write
      // transaction.
      functionSrv.create(request.body.toFunction).map(_.toOutput)
    }

  val get: AuthCallableAction[EntityIdOrName, OutputFunction] = withEndpoint
    .apply(FunctionEndpoints.get)
    .authRoTransaction(db) { implicit request => implicit graph =>
      // Fails with a not-found error labelled "Function" when the id or name matches no visible
      // function.
      functionSrv
        .startTraversal
        .get(request.body)
        .visible
        .getOrFail("Function")
        .map(_.toOutput)
    }

  val update: AuthCallableAction[(EntityIdOrName, InputUpdateFunction), Unit] =
    withEndpoint
      .apply(FunctionEndpoints.update)
      .authTransaction(db) { implicit request => implicit graph =>
        val (id, patch)      = request.body
        // Only fields wired in modelUpdater can be patched; absent patch fields produce no
        // updater.
        val propertyUpdaters = modelUpdater.fromPatch(patch)
        functionSrv.update(_.get(id).visible, propertyUpdaters).map(_ => ())
      }

  val delete: AuthCallableAction[EntityIdOrName, Unit] =
    withEndpoint
      .apply(FunctionEndpoints.delete)
      .authTransaction(db) { implicit request => implicit graph =>
        // Lookup and delete share one transaction, so a function not visible to the caller cannot
        // be deleted.
        for {
          function <- functionSrv.get(request.body).visible.getOrFail("Function")
          _        <- functionSrv.delete(function)
        } yield ()
      }

  val contextDocumentation: AuthCallableAction[Unit, OutputContextDocumentation] = withEndpoint
    .apply(FunctionEndpoints.contextDocumentation)
    .auth { _ =>
      // Static documentation of the script context; needs authentication but no input.
      Success(FunctionContext.contextDocumentation)
    }

  /**
   * Patchable fields are mode, definition, description, config and types, with types turned from a
   * sequence into a set so duplicates collapse. Name is absent, so a function cannot be renamed by
   * patch.
   */
  private val modelUpdater: ModelUpdater[Function, InputUpdateFunction] =
    ModelUpdaterBuilder[Function, InputUpdateFunction]()
      .withUpdateField(_.mode, _.mode)
      .withUpdateField(_.definition, _.definition)
      .withUpdateField(_.description, _.description)
      .withUpdateField(_.config, _.config)
      .withUpdateField(input => input.types.map(_.toSet), _.types)
      .build

  // Function execution audit query

  private val defaultPageSize: Long = 30L
  /**
   * Largest allowed page width in parseRange; defaultPageSize is used when pageTo is missing.
   */
  private val maxPageSize: Long     = 300L

  /** Build the InputFilter on audits from the typed execution filter payload.
    * A missing filter returns Success(None); an empty filter returns Success(None) too.
    * Invalid combinations (function id mismatch, startDateFrom > startDateTo) fail with a BadRequestError.
    */
  private def toAuditFilter(input: Option[InputFunctionExecutionFilter], resolvedNameId: Option[String]): Try[Option[InputFilter]] =
    // Dates are checked before ids. An equal from and to is allowed because after is strict. Each
    // present field adds one equality or bound clause on audit properties, with dates compared as
    // epoch milliseconds.
    input match {
      case None => Success(None)
      case Some(f) =>
        if ((f.startDateFrom, f.startDateTo) match {
              case (Some(from), Some(to)) => from.after(to)
              case _                      => false
            })
          Failure(
            BadRequestError(
              s"startDateFrom (${f.startDateFrom.getOrElse("unknown")}) must be <= startDateTo (${f.startDateTo.getOrElse("unknown")})"
            )
          )
        else if (f.functionId.exists(id => resolvedNameId.exists(_ != id)))
          // Rejects only when both ids are present and differ; one alone is accepted.
          Failure(BadRequestError(s"Function ids mismatch ${f.functionId.orEmpty} / ${resolvedNameId.orEmpty}"))
        else {
          // When functionId and the resolved name id are both present they are equal here, so the
          // two objectId clauses are identical and distinct keeps one.
          val clauses: Seq[InputFilter] = Seq(
            f.status.map(s => BasicFilter("action", P.eq(JsString(s.entryName)), true)),
            f.triggeredBy.map(u => BasicFilter("_createdBy", P.eq(JsString(u)), true)),
            f.functionId.map(id => BasicFilter("objectId", P.eq(JsString(id)), true)),
            resolvedNameId.map(id => BasicFilter("objectId", P.eq(JsString(id)), true)),
            f.startDateFrom.map(d => BasicFilter("_createdAt", P.gte(JsNumber(d.getTime)), true)),
            f.startDateTo.map(d => BasicFilter("_createdAt", P.lte(JsNumber(d.getTime)), true))
          ).flatten.distinct
          // A filter object with every field empty gives None, meaning no audit filtering.
          Success(Option.when(clauses.nonEmpty)(AndFilter(clauses)))
        }
    }

  /** Translate the typed sort input into an InputSort on audits. Empty/missing sort → None. */
  private def toAuditSort(sortOpt: Option[Seq[InputFunctionExecutionSort]]): Option[org.cyvetra.scalligraph.query.InputSort] =
    // An empty sort list is treated as no sort. Direction names are lowercased to match TinkerPop
    // Order constants such as asc and desc; a name with no matching constant makes valueOf throw
    // IllegalArgumentException.
    sortOpt
      .filter(_.nonEmpty)
      .map { entries =>
        val fieldOrders: Seq[(String, Order)] = entries.map { e =>
          val auditField = e.field match {
            case StartDate   => "_createdAt"
            case Status      => "action"
            case TriggeredBy => "_createdBy"
          }
          val order = Order.valueOf(e.direction.entryName.toLowerCase)
          auditField -> order
        }
        org.cyvetra.scalligraph.query.InputSort(fieldOrders: _*)
      }

  /**
   * True for widths 1 to 300 inclusive; zero and negative widths fail.
   */
  private def validPages(v: Int): Boolean = v > 0 && v <= maxPageSize

  /**
   * Examples: (10, 40) gives 10 to 40; (None, 300) gives 0 to 300; (5, None) gives 5 to 35; (None,
   * None) gives 0 to 30. (50, 10), a negative from, or (0, 301) fail with BadRequestError. The
   * total is never computed.
   */
  private def parseRange(pageFromOpt: Option[Int], pageToOpt: Option[Int]): Try[Option[org.cyvetra.scalligraph.query.RangeQuery]] = {
    def mkRange(from: Long, to: Long): Option[org.cyvetra.scalligraph.query.RangeQuery] =
      Some(new org.cyvetra.scalligraph.query.RangeQuery(from, to, false)((t, _) => t))

    (pageFromOpt, pageToOpt) match {
      case (Some(from), Some(to)) if from >= 0 && validPages(to - from) =>
        Success(mkRange(from.toLong, to.toLong))
      case (None, Some(to)) if validPages(to) =>
        Success(mkRange(0L, to.toLong))
      case (Some(from), None) if from >= 0 =>
        Success(mkRange(from.toLong, from + defaultPageSize))
      case (None, None) =>
        Success(mkRange(0L, defaultPageSize))
      case _ =>
        Failure(BadRequestError(s"Invalid range: pageFrom=$pageFromOpt, pageTo=$pageToOpt (max page size $maxPageSize)"))
    }
  }

  /** Map audited rows to output rows. The function names of the context ids are resolved with a single
    * batched query. A context id without a known function yields an `unknown name` fallback.
    */
  private def toOutput(audits: Seq[AuditWithContext])(implicit graph: Graph): Seq[OutputFunctionExecution] = {
    // Undefined context ids are dropped and the rest deduplicated, so each function is fetched
    // once however many executions it has.
    val functionIds = audits
      .map(_.contextId)
      .filter(_.isDefined)
      .distinct
    val functionNames: Map[EntityId, String] =
      if (functionIds.isEmpty) Map.empty
      else
        functionSrv.getByIds(functionIds: _*).toList.map(f => f._id -> f.name).toMap

    audits.map { audit =>
      // Gets the fallback when the lookup returned no function with that id.
      val functionName = functionNames.getOrElse(audit.contextId, "unknown name")
      (audit, functionName).toOutput
    }
  }

  /**
   * Resolves a case or alert visible to the caller to its id; an unknown or hidden one fails with
   * a not-found error naming it.
   */
  private def scopeToId(scope: FunctionExecutionScope, idOrName: EntityIdOrName)(implicit
      graph: Graph,
      authContext: AuthContext
  ): Try[EntityId] =
    scope match {
      case FunctionExecutionScope.Case  => caseSrv.get(idOrName).visible.getOrFail(s"Case ${idOrName.value}").map(_._id)
      case FunctionExecutionScope.Alert => alertSrv.get(idOrName).visible.getOrFail(s"Alert ${idOrName.value}").map(_._id)
    }

  val searchExecutions: AuthCallableAction[
    (
        FunctionExecutionScope,
        EntityIdOrName,
        Option[InputFunctionExecutionFilter],
        Option[Seq[InputFunctionExecutionSort]],
        Option[Int],
        Option[Int]
    ),
    Seq[OutputFunctionExecution]
  ] =
    withEndpoint
      .apply(FunctionEndpoints.searchExecutions)
      .authRoTransaction(db) { implicit request => implicit graph =>
        val (scope, idOrName, filterInput, sortInput, pageFromOpt, pageToOpt) = request.body

        // An unknown function name short-circuits to an empty list before the scope entity is even
        // looked up, so a bad scope id then goes unreported.
        resolveFunctionNameFilter(filterInput, Seq.empty[OutputFunctionExecution]) { resolvedNameId =>
          for {
            rootId <- scopeToId(scope, idOrName)
            filter <- toAuditFilter(filterInput, resolvedNameId)
            sort = toAuditSort(sortInput)
            range  <- parseRange(pageFromOpt, pageToOpt)
            result <- auditSrv.listFunctionExecutions(rootId, filter, sort, range)
          } yield toOutput(result)
        }
      }

  /**
   * Same resolution and filter as searchExecutions, without sort or range; an unknown function
   * name yields 0.
   */
  val countExecutions: AuthCallableAction[(FunctionExecutionScope, EntityIdOrName, Option[InputFunctionExecutionFilter]), Int] =
    withEndpoint
      .apply(FunctionEndpoints.countExecutions)
      .authRoTransaction(db) { implicit request => implicit graph =>
        val (scope, idOrName, filterInput) = request.body

        resolveFunctionNameFilter(filterInput, 0) { resolvedNameId =>
          for {
            rootId <- scopeToId(scope, idOrName)
            filter <- toAuditFilter(filterInput, resolvedNameId)
            count  <- auditSrv.countFunctionExecutions(rootId, filter)
          } yield count
        }
      }

  /** Resolve the function name of the filter to a visible function id. An unknown name yields `emptyResult`. */
  private def resolveFunctionNameFilter[A](filterInput: Option[InputFunctionExecutionFilter], emptyResult: A)(
      body: Option[String] => Try[A]
  )(implicit graph: Graph, authContext: AuthContext): Try[A] =
    // Only the name field is resolved; the body receives the found id as a string, or None when no
    // name was given.
    filterInput.flatMap(_.functionName) match {
      case None => body(None)
      case Some(name) =>
        functionSrv
          .findVisibleIdByName(name)
          .fold[Try[A]](Success(emptyResult))(id => body(Some(id.value)))
    }
}

object FunctionCtrl {
  /**
   * Tees every byte into a full buffer and a line splitter that calls log. Bytes 10 and 13 end a
   * line and empty lines are skipped, so CRLF logs one line. Bytes are decoded with the platform
   * default charset. A trailing line without a terminator is kept in stringResult but never
   * logged.
   */
  class OutputStreamLoggerWithBuffer(log: String => Unit) extends AutoCloseable {

    private val loggerStream: OutputStream = new OutputStream {
      // Not thread safe
      private val buffer = Array.newBuilder[Byte]

      override def write(i: Int): Unit =
        i match {
          case 10 | 13 =>
            val line = buffer.result()
            if (line.nonEmpty) log(new String(line))
            buffer.clear()
          case _ => buffer += i.toByte
        }
    }
    private val bufferStream: ByteArrayOutputStream = new ByteArrayOutputStream
    private val teeStream: TeeOutputStream          = new TeeOutputStream(bufferStream, loggerStream)

    def outputStream: OutputStream = teeStream
    /**
     * A snapshot of every byte written so far, line terminators included.
     */
    def stringResult: String       = new String(bufferStream.toByteArray)

    override def close(): Unit = teeStream.close()

    /**
     * Goes through the tee, so text from context callbacks is both captured and logged; a string
     * needs its own line terminator to be logged at once.
     */
    def writeString(str: String): Unit = outputStream.write(str.getBytes())
  }
}
