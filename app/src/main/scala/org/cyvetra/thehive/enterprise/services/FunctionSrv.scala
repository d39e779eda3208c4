/*
 * Stores JavaScript functions as graph vertices scoped to the current organisation and runs them
 * in GraalVM polyglot contexts. Creation first evaluates the script and checks for an executable
 * "handle" member, then writes the vertex, links it to the organisation and audits it.
 * invokeFunction calls executeFunctionWithTimeout, which runs executeFunction on a bounded thread
 * pool; executeFunction turns JSON input into polyglot values and turns the return value back into
 * JSON. Unless the run is dry, a second transaction then records success or error details. Engines
 * are cached per organisation in the Play cache and reused by every context built through
 * getEngine.
 */
package org.cyvetra.thehive.enterprise.services

import com.google.common.util.concurrent.{SimpleTimeLimiter, ThreadFactoryBuilder}
import kamon.Kamon
import kamon.instrumentation.executor.ExecutorInstrumentation
import org.apache.commons.io.output.NullOutputStream
import org.graalvm.polyglot.{Context, Engine, PolyglotException, Source, SourceSection, Value}
import org.graalvm.polyglot.proxy.{ProxyArray, ProxyObject}
import org.cyvetra.scalligraph.{BadRequestError, CreateError, EntityId, MdcPropagatingTimeLimiter, ServiceUnavailable}
import org.cyvetra.scalligraph.auth.AuthContext
import org.cyvetra.scalligraph.controllers.AuthenticatedRequest
import org.cyvetra.scalligraph.models.{Database, Entity}
import org.cyvetra.scalligraph.query.{BasicFilter, InputFilter}
import org.cyvetra.scalligraph.services.{EdgeSrv, VertexSrv, VisibilityFilter}
import org.cyvetra.scalligraph.services.config.{ApplicationConfig, ConfigItem}
import org.cyvetra.scalligraph.traversal.{Graph, Traversal}
import org.cyvetra.scalligraph.utils.ConfigJson
import org.cyvetra.scalligraph.utils.Tracing.span
import org.cyvetra.thehive.controllers.v1.Conversion._
import org.cyvetra.thehive.enterprise.controllers.Conversion.functionOutput
import org.cyvetra.thehive.enterprise.controllers.{FunctionContext, FunctionCtrl}
import org.cyvetra.thehive.models.{Function, FunctionMode, FunctionOrganisation, Organisation}
import org.cyvetra.thehive.services.OrganisationSrv
import org.cyvetra.thehive.services.audits.AuditSrv
import play.api.cache.SyncCacheApi
import play.api.libs.json.{JsObject, Json, _}

import java.io.OutputStream
import java.util.Date
import java.util.concurrent.{ArrayBlockingQueue, ExecutorService, ThreadFactory, ThreadPoolExecutor, TimeUnit, TimeoutException}
import scala.concurrent.duration.FiniteDuration
import scala.jdk.CollectionConverters._
import scala.util.{Failure, Success, Try, Using}

class FunctionSrv(
    globalFunctionContext: FunctionContext,
    cacheApi: SyncCacheApi,
    auditSrv: AuditSrv,
    organisationSrv: OrganisationSrv,
    applicationConfig: ApplicationConfig,
    db: Database
) extends VertexSrv[Function]
    with VisibilityFilter
    with TheHiveEnterpriseOpsNoDeps {
  /**
   * Global member the script must define; getHandleFunction looks it up both at validation and at
   * execution.
   */
  private val FunctionName: String                   = "handle"
  private val functionOrganisationSrv                = new EdgeSrv[FunctionOrganisation, Function, Organisation]
  /**
   * Read only once, when the executor below is built, so the pool's maximum size is fixed for this
   * instance's lifetime.
   */
  private val maxThreadsConfig: ConfigItem[Int, Int] = applicationConfig.item[Int]("functions.maxThreads", "Maximum number of threads for function execution")
  /**
   * Read on each call through defaultTimeout and used whenever a function's own config has no
   * "timeout" entry.
   */
  private val defaultTimeoutConfig: ConfigItem[FiniteDuration, FiniteDuration] = applicationConfig
    .item[FiniteDuration]("functions.defaults.timeout", "Maximum number of threads for function execution")(ConfigJson.finiteDurationFormat)

  /**
   * With a core size of 0 and a 1000-slot queue, ThreadPoolExecutor keeps one worker and queues
   * tasks; further threads up to maxPoolSize start only once the queue is full. Beyond that, the
   * default abort policy rejects the task, and idle threads exit after 60 seconds.
   */
  private val executor: ExecutorService = {
    val maxPoolSize: Int             = maxThreadsConfig.get
    // Daemon threads, so a stuck script cannot keep the JVM from exiting.
    val threadFactory: ThreadFactory = new ThreadFactoryBuilder().setNameFormat("FunctionExecution-%d").setDaemon(true).build
    val boundedQueue                 = new ArrayBlockingQueue[Runnable](1000)
    val executor                     = new ThreadPoolExecutor(0, maxPoolSize, 60L, TimeUnit.SECONDS, boundedQueue, threadFactory)
    // Returns the Kamon-instrumented wrapper, so pool metrics are reported under
    // "function-execution".
    ExecutorInstrumentation.instrument(executor, "function-execution")
  }
  /**
   * Guava's SimpleTimeLimiter submits each call to the executor above, waits up to the given time,
   * then cancels the task and throws TimeoutException.
   */
  private val timeLimiter: MdcPropagatingTimeLimiter = MdcPropagatingTimeLimiter.wrap(SimpleTimeLimiter.create(executor))
  /**
   * A function is visible only when its organisationId equals the caller's current organisation.
   */
  override def visibleFilter(implicit graph: Graph, authContext: AuthContext): InputFilter =
    BasicFilter.of[Function].forField(_.organisationId, organisationSrv.currentId)

  /**
   * The name check goes through visible, so the same name in another organisation does not block
   * creation. Validation runs before any write. A PolyglotException becomes a CreateError, while
   * the BadRequestError from getHandleFunction passes through unchanged. organisationId is set on
   * the copy so that visibleFilter matches the new vertex.
   */
  def create(function: Function)(implicit graph: Graph, authContext: AuthContext): Try[Function with Entity] = {
    val functionAlreadyExist = startTraversal.getByName(function.name).visible.exists
    if (!functionAlreadyExist) {
      if (function.types.nonEmpty) {
        for {
          _ <- validateFunction(function)
                 .recoverWith {
                   case error: PolyglotException => Failure(CreateError(s"Error during function evaluation: ${error.getMessage}"))
                 }
          org     <- organisationSrv.current.getOrFail("Organisation")
          created <- createEntity(function.copy(organisationId = org._id))
          _       <- functionOrganisationSrv.create(FunctionOrganisation(), created, org)
          _       <- auditSrv.function.create(created, created.toJson)
        } yield created
      } else Failure(CreateError("Function types must not be empty"))
    } else Failure(CreateError(s"Function ${function.name} already exists"))
  }

  /**
   * Not filtered by visibility; callers such as create and findVisibleIdByName add .visible
   * themselves.
   */
  override def getByName(name: String)(implicit graph: Graph): Traversal.V[Function] =
    startTraversal.hasEq(_.name, name)

  /**
   * Returns the first match if several visible functions share the name, and None if none does.
   */
  def findVisibleIdByName(name: String)(implicit graph: Graph, authContext: AuthContext): Option[EntityId] =
    getByName(name).visible._id.headOption

  override def update(
      traversal: Traversal.V[Function],
      propertyUpdaters: Seq[VertexSrv.PropertyUpdater]
  )(implicit graph: Graph, authContext: AuthContext): Try[(Traversal.V[Function], JsObject)] =
    // mergeAudits combines the property update with the audit entry built from the updated fields.
    auditSrv.mergeAudits(super.update(traversal, propertyUpdaters)) {
      case (functionSteps, updatedFields) =>
        // The traversal is cloned so that fetching the function for the audit does not consume the
        // traversal returned to the caller.
        functionSteps
          .clone()
          .getOrFail("Function")
          .flatMap { function =>
            auditSrv.function.update(function, updatedFields)
          }
    }

  override def delete(function: Function with Entity)(implicit graph: Graph, authContext: AuthContext): Try[Boolean] =
    for {
      // The deletion audit is attached to the administration organisation; if that lookup or the
      // audit fails, the vertex is not removed.
      org <- organisationSrv.getByName(Organisation.administration.name).getOrFail("Organisation")
      _   <- auditSrv.function.delete(function, org)
    } yield get(function).remove() > 0

  /**
    * Convert a JSON value into a GraalVM polyglot Value
    */
  private def toValue(context: Context, json: JsValue): Value =
    // Every number becomes a JS double, and objects and arrays are converted recursively and
    // eagerly into proxies.
    json match {
      case JsString(s) => context.asValue(s)
      case JsNumber(n) => context.asValue(n.toDouble)
      case JsNull      => context.asValue(null)
      case JsObject(f) => context.asValue(ProxyObject.fromMap(f.view.mapValues[AnyRef](toValue(context, _)).toMap.asJava))
      case JsArray(e)  => context.asValue(ProxyArray.fromList(e.map[AnyRef](toValue(context, _)).asJava))
      case JsTrue      => context.asValue(true)
      case JsFalse     => context.asValue(false)
    }

  /**
    * Convert a GraalVM polyglot Value into a JSON value
    */
  private def fromValue(v: Value): JsValue =
    // Arrays are tested before members, so an array that also exposes members becomes a JsArray.
    // Numbers always come back as doubles, so a script returning 3 yields JsNumber(3.0).
    if (v.isBoolean) JsBoolean(v.asBoolean())
    else if (v.isNull) JsNull
    else if (v.isNumber) JsNumber(v.asDouble())
    else if (v.isString) JsString(v.asString())
    else if (v.hasArrayElements) JsArray((0 until v.getArraySize.toInt).map(i => fromValue(v.getArrayElement(i))))
    else if (v.hasMembers) JsObject(v.getMemberKeys.asScala.map(k => k -> fromValue(v.getMember(k))).toSeq)
    else ???

  def defaultTimeout: FiniteDuration = defaultTimeoutConfig.get

  def executeFunctionWithTimeout(
      name: String,
      definition: String,
      input: JsValue,
      scriptContext: Context => AnyRef,
      timeout: FiniteDuration = defaultTimeout,
      outputStream: OutputStream = NullOutputStream.INSTANCE,
      errorStream: OutputStream = System.err
  )(implicit authContext: AuthContext): Try[JsValue] =
    // The timeout is passed in milliseconds; on expiry the TimeoutException is thrown rather than
    // returned as a Failure.
    timeLimiter.callWithTimeout(() => executeFunction(name, definition, input, scriptContext, outputStream, errorStream), timeout.toMillis, TimeUnit.MILLISECONDS)

  /**
    * Execute a javascript function. This script should have a "handle" global function that takes the input and the context and returns the result
    * @param name The name of the function (for logging purpose)
    * @param definition The javascript code
    * @param input The first argument for the "handle" function
    * @param scriptContext Builds the second argument for the "handle" function
    * @return The result of the function
    */
  def executeFunction(
      name: String,
      definition: String,
      input: JsValue,
      scriptContext: Context => AnyRef,
      outputStream: OutputStream = NullOutputStream.INSTANCE,
      errorStream: OutputStream = System.err
  )(implicit authContext: AuthContext): Try[JsValue] = {
    logger.debug(s"Will execute function $name")
    (span("function:execute") {
      Kamon.currentSpan().tag("function", name)
      // The source is named "<name>.js", and that name appears in the locations built by
      // reportPolyglotException.
      val source = Source.newBuilder("js", definition, s"$name.js").buildLiteral()
      // Using closes the context even on failure; the shared engine is not closed.
      // js.foreign-object-prototype gives the proxy objects and arrays from toValue the JS
      // prototype methods.
      Using(
        Context
          .newBuilder()
          .engine(getEngine())
          .out(outputStream)
          .err(errorStream)
          .allowExperimentalOptions(true)
          .option("js.foreign-object-prototype", "true")
          .build()
      ) { context =>
        // Runs the top-level code, which must define the global "handle".
        context.eval(source)
        val bindings        = context.getBindings("js")
        val handleFunction  = getHandleFunction(bindings)
        // Built with this same context, so the values it creates belong to the context the handle
        // runs in.
        val functionContext = scriptContext(context)
        val returnValue     = handleFunction.execute(toValue(context, input), functionContext)
        logger.debug(s"Function $name finished executing")
        // Conversion happens inside Using because polyglot values cannot be read once their
        // context is closed.
        fromValue(returnValue)
      }
    }).recoverWith {
      // Only polyglot errors are reshaped; any other failure is returned as it is.
      case error: PolyglotException => Failure(reportPolyglotException(error))
    }
  }

  /**
   * Yields " with <label> <id>" for an object and an empty string for None.
   */
  private def getLog(`object`: Option[Product with Entity]): String =
    `object`.map(o => s" with ${o._label} ${o._id}").getOrElse("")

  def invokeFunction(
      function: Function with Entity,
      input: JsValue,
      dryRun: Boolean,
      request: AuthenticatedRequest[_],
      `object`: Option[Product with Entity],
      alertFeederContext: Option[JsObject] = None
  )(implicit authContext: AuthContext): (Try[JsValue], String, String) = {
    import FunctionMode._
    // A disabled function is neither run nor recorded, and both outputs are empty.
    if (function.mode == Disabled) return (Failure(ServiceUnavailable(s"Function ${function.name} is disabled")), "", "")
    // Dry run applies when either the caller asks for it or the function's mode forces it.
    val runsDry = dryRun || function.mode == DryRun
    logger.info(s"Invoke function ${function.name}${getLog(`object`)}")
    // Assigned inside the managed block below, so they stay empty if the block fails before
    // capturing output.
    var stdout = ""
    var stderr = ""
    // Using.Manager closes both loggers when the block ends; the nested Try is flattened so a
    // manager failure and a script failure look the same.
    val finalRes = Using.Manager { use =>
      val outLogger = use(new FunctionCtrl.OutputStreamLoggerWithBuffer(line => logger.info(s"[${function.name}] $line")))
      val errLogger = use(new FunctionCtrl.OutputStreamLoggerWithBuffer(line => logger.error(s"[${function.name}] $line")))
      // A per-function "timeout" in the function config overrides the configured default.
      val timeout   = (function.config \ "timeout").asOpt(ConfigJson.finiteDurationFormat).getOrElse(defaultTimeout)
      if (runsDry) logger.info(s"Executing function '${function.name}' in dry run mode")
      val result =
        // The script's context builder receives this transaction's graph, so database work done
        // from the script shares it.
        db.tryTransaction { graph =>
          executeFunctionWithTimeout(
            function.name,
            function.definition,
            input,
            context => globalFunctionContext.asValue(context, request, runsDry, outLogger.writeString, errLogger.writeString)(authContext, graph),
            timeout,
            outLogger.outputStream,
            errLogger.outputStream
          )
        }.recoverWith {
          // Replaces the timeout's message with one naming the function and the timeout used.
          case _: TimeoutException => Failure(new TimeoutException(s"Execution of function ${function.name} timed out after $timeout"))
        }
      stdout = outLogger.stringResult
      stderr = errLogger.stringResult
      // Results are recorded in a separate transaction after the run, so the run's own transaction
      // outcome does not prevent recording. A recording failure is only logged and leaves the
      // returned result unchanged.
      if (!runsDry)
        db.tryTransaction(graph => registerExecutionResult(function, result, stdout, stderr, `object`, alertFeederContext)(graph, authContext))
          .failed
          .foreach(error => logger.error("Failed registerExecutionResult", error))
      result
    }.flatten
    (finalRes, stdout, stderr)
  }

  def registerExecutionResult(
      function: Function with Entity,
      result: Try[JsValue],
      stdout: String,
      stdErr: String,
      `object`: Option[Product with Entity],
      alertFeederContext: Option[JsObject] = None
  )(implicit graph: Graph, authContext: AuthContext): Try[Unit] = {
    // For example, stdout "ok" and empty stderr give {"stdout":"ok"}; stderr is added only when
    // non-empty.
    val baseDetails = Json.obj("stdout" -> stdout) ++
      (if (stdErr.nonEmpty) Json.obj("stderr" -> stdErr) else Json.obj())
    val update: Traversal.V[Function] => Traversal.V[Function] = result match {
      // A failure sets only the error date and details; the last success fields are left as they
      // were, and the reverse holds on success.
      case Failure(exception) =>
        _.update(_.lastErrorDate, Some(new Date))
          .update(
            _.lastErrorDetails,
            Some(
              baseDetails ++ Json.obj(
                "errorType"    -> exception.getClass.getName,
                "errorMessage" -> exception.getMessage
              )
            )
          )
      case Success(_) =>
        _.update(_.lastSuccessDate, Some(new Date))
          .update(_.lastSuccessDetails, Some(baseDetails))
    }
    // iterate() forces the update to run. The audit targets the given object, or the function
    // itself when there is none.
    Try(update(get(function)).markUpdated.iterate())
      .flatMap(_ => auditSrv.function.invoked(function, result.isSuccess, `object`.getOrElse(function), alertFeederContext).map(_ => ()))
  }

  /**
    * Validate the javascript definition of the function.
    */
  private def validateFunction(function: Function)(implicit authContext: AuthContext): Try[Unit] = {
    // Evaluating the script also runs its top-level code, but without the timeout or the thread
    // pool used for real execution.
    val source = Source.create("js", function.definition)
    Using(Context.newBuilder().engine(getEngine()).build()) { context =>
      context.eval(source)
      getHandleFunction(context.getBindings("js"))
      ()
    }
  }

  /**
   * getMember returns null when the member is absent; the thrown BadRequestError becomes a Failure
   * in the caller's Using.
   */
  private def getHandleFunction(bindings: Value): Value = {
    val handleFunction = bindings.getMember(FunctionName)
    if (handleFunction == null || !handleFunction.canExecute)
      throw BadRequestError(s"Could not find an executable function named '$FunctionName' in script")
    handleFunction
  }

  private def getEngine()(implicit authContext: AuthContext): Engine =
    // One engine per organisation, keyed by the authContext's organisation and built once on first
    // use.
    cacheApi.getOrElseUpdate(s"function-engine-${authContext.organisation}") {
      Engine
        .newBuilder()
        .option("engine.WarnInterpreterOnly", "false")
        .build()
    }

  private def reportPolyglotException(error: PolyglotException): Throwable = {
    def showLocation(location: SourceSection): String =
      s"${location.getSource.getName}: [${location.getStartLine}:${location.getStartColumn} -> ${location.getEndLine}:${location.getEndColumn}]"

    // Syntax errors map to BadRequestError, errors thrown by script code map to a RuntimeException
    // listing the guest stack frames, and anything else is returned unchanged.
    if (error.isSyntaxError)
      BadRequestError("Bad javascript syntax in function definition: " + error.getMessage, error)
    else if (error.isGuestException) {
      val errors = error
        .getPolyglotStackTrace
        .iterator()
        .asScala
        .filter(_.isGuestFrame)
        .map(frame => s" @ ${frame.getRootName} ${showLocation(frame.getSourceLocation)}")
        .mkString("\n")
      new RuntimeException(s"Error while running function: ${error.getMessage}\n$errors", error)
    } else error
  }
}
