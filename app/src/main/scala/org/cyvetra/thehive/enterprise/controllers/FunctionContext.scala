/*
 * Lets scripts running in a GraalVM polyglot context call the application's REST controller
 * actions and its query engine. FunctionContext holds the controllers, and asValue builds one
 * Bridge per script run, wrapped in a JavaScriptContext. The Bridge is bound to the current
 * request, auth context, graph, dry-run flag and output/error loggers. Each Bridge method converts
 * the script's polyglot values to JSON, reads them as the action's typed input, runs the action or
 * query, and converts the JSON result back into a polyglot value. The companion object uses
 * reflection over JavaScriptContext's @Export members to build the documentation of what scripts
 * can call.
 */
package org.cyvetra.thehive.enterprise.controllers

import com.softwaremill.tagging.@@
import kamon.Kamon
import org.apache.pekko.stream.Materializer
import org.apache.pekko.util.ByteString
import org.graalvm.polyglot.{Context, Value}
import org.graalvm.polyglot.proxy.{ProxyArray, ProxyObject}
import org.scalactic.{Bad, Good}
import org.cyvetra.scalligraph.auth.AuthContext
import org.cyvetra.scalligraph.controllers._
import org.cyvetra.scalligraph.query.{Query, QueryExecutor}
import org.cyvetra.scalligraph.traversal.Graph
import org.cyvetra.scalligraph.utils.Tracing
import org.cyvetra.scalligraph.{BadRequestError, DeprecatedAttributeCheckingError}
import org.cyvetra.thehive.controllers.v1._
import org.cyvetra.thehive.dto.v1.{OutputContextDocumentation, OutputContextDocumentationItem, OutputContextDocumentationItemKind}
import org.cyvetra.thehive.enterprise.controllers.FunctionContext.GlobalQueryExecutor
import play.api.libs.json.{Format, JsArray, JsBoolean, JsFalse, JsNull, JsNumber, JsObject, JsString, JsTrue, JsValue, Json, Reads, Writes}
import sttp.model.Method

import java.util.Base64
import scala.concurrent.Await
import scala.concurrent.duration.Duration
import scala.jdk.CollectionConverters._
import scala.util.{Failure, Success}

/**
 * Holds every controller a script may reach, plus the materializer used to drain archive streams.
 * functionCtrl, gdprCtrl and queryExecutor are by-name parameters, so their expressions are
 * evaluated where they are used rather than when this class is constructed. Because Bridge refers
 * to functionCtrl and gdprCtrl directly, those expressions run again on each such call.
 * queryExecutor is read once per Bridge through its lazy parser, and again on each executeQuery
 * call.
 */
class FunctionContext(
    adminCtrl: AdminCtrl,
    authenticationCtrl: AuthenticationCtrl,
    alertCtrl: AlertCtrl,
    alertStatusCtrl: AlertStatusCtrl,
    caseCtrl: CaseCtrl,
    caseStatusCtrl: CaseStatusCtrl,
    caseTemplateCtrl: CaseTemplateCtrl,
    catalogOfPatternCtrl: CatalogOfPatternCtrl,
    commentCtrl: CommentCtrl,
    customEventCtrl: CustomEventCtrl,
    customFieldCtrl: CustomFieldCtrl,
    dashboardCtrl: DashboardCtrl,
    describeCtrl: DescribeCtrl,
    logCtrl: LogCtrl,
    observableCtrl: ObservableCtrl,
    observableTypeCtrl: ObservableTypeCtrl,
    organisationCtrl: OrganisationCtrl,
    pageCtrl: PageCtrl,
    patternCtrl: PatternCtrl,
    permissionCtrl: PermissionCtrl,
    procedureCtrl: ProcedureCtrl,
    profileCtrl: ProfileCtrl,
    shareCtrl: ShareCtrl,
    tagCtrl: TagCtrl,
    taskCtrl: TaskCtrl,
    taxonomyCtrl: TaxonomyCtrl,
    timelineCtrl: TimelineCtrl,
    userCtrl: UserCtrl,
    functionCtrl: => FunctionCtrl,
    statusCtrl: StatusCtrl,
    gdprCtrl: => GDPRCtrl,
    importExportCtrl: ImportExportCtrl,
    licenseCtrl: LicenseCtrl,
    brandingCtrl: BrandingCtrl,
    queryExecutor: => QueryExecutor @@ GlobalQueryExecutor,
    cortexFunctionCtrl: CortexFunctionCtrl,
    mat: Materializer
) {

  /**
   * Lets actions whose input or output type is Unit go through adapt. Any JSON the script passes,
   * including null, reads as (), and a Unit result is written as JSON null.
   */
  implicit val unitFormat: Format[Unit]                = Format[Unit](Reads.pure(()), Writes[Unit](_ => JsNull))
  /**
   * Reads JsNull, or a missing value, as None and anything else as Some of an A. A script can
   * therefore pass null for an optional action input instead of omitting it.
   */
  implicit def optionReads[A: Reads]: Reads[Option[A]] = Reads(json => json.validateOpt[A])

  /**
   * A case archive reaches the script as its Content-Disposition, its size and its content in
   * base64. Reading the stream to its end also deletes the temporary file.
   */
  implicit val archiveWrites: Writes[(String, Long, EntrypointWithEndpoint.BinaryStream)] = Writes {
    // The tuple is the shape an archive-export action returns, so Json.toJson on that output picks
    // this Writes.
    case (contentDisposition, size, stream) =>
      // Blocks the calling thread with no timeout until the whole stream has been folded into a
      // single ByteString, so the full archive is held in memory before it is encoded. A 3-byte
      // archive yields a 4-character base64 string.
      val content = Await.result(stream.runFold(ByteString.empty)(_ ++ _)(mat), Duration.Inf)
      Json.obj("contentDisposition" -> contentDisposition, "size" -> size, "content" -> Base64.getEncoder.encodeToString(content.toArray))
  }

  /**
   * Creates a fresh Bridge for one script invocation and wraps it in a JavaScriptContext. The
   * Bridge's methods all act with the given authContext and graph and respect the dryRun flag.
   * outLogger receives call traces and errLogger receives failure messages.
   */
  def asValue(
      context: Context,
      request: AuthenticatedRequest[_],
      dryRun: Boolean,
      outLogger: String => Unit,
      errLogger: String => Unit
  )(implicit authContext: AuthContext, graph: Graph): JavaScriptContext =
    new JavaScriptContext(new Bridge(context, request, dryRun, outLogger, errLogger))

  /**
   * Adapter between script values and controller actions. context is used to create every returned
   * polyglot value, so the values belong to that context. request, authContext and graph are
   * reused unchanged for every action and query the script triggers.
   */
  class Bridge(
      context: Context,
      val request: AuthenticatedRequest[_],
      dryRun: Boolean,
      outLogger: String => Unit,
      errLogger: String => Unit
  )(implicit val authContext: AuthContext, graph: Graph) {

    /**
     * Converts JSON into a polyglot value recursively. Objects and arrays become proxies holding
     * already-converted children rather than native script objects.
     */
    private def toValue(json: JsValue): Value =
      json match {
        case JsString(s) => context.asValue(s)
        // Every JSON number becomes a double, so integers and decimals look the same to the
        // script. A BigDecimal beyond double precision is rounded.
        case JsNumber(n) => context.asValue(n.toDouble)
        case JsNull      => context.asValue(null)
        // Each member value is converted first, then the map is materialised with toMap and
        // exposed as a Java map. For example, {"a":[1]} becomes a proxy object whose "a" is a
        // proxy array holding 1.0.
        case JsObject(f) => context.asValue(ProxyObject.fromMap(f.view.mapValues(v => toValue(v): AnyRef).toMap.asJava))
        case JsArray(e)  => context.asValue(ProxyArray.fromList(e.map(v => toValue(v): AnyRef).asJava))
        case JsTrue      => context.asValue(true)
        case JsFalse     => context.asValue(false)
      }

    /**
     * Converts a polyglot value back to JSON, testing null first and then boolean, number, string,
     * array and members in that order. A value that has both array elements and members is
     * therefore read as a JsArray, not an object.
     */
    private def fromValue(v: Value): JsValue =
      if (v == null || v.isNull)
        JsNull
      else if (v.isBoolean)
        JsBoolean(v.asBoolean())
      else if (v.isNumber)
        // Numbers are read as doubles, so a script integer 3 reaches the action as JsNumber(3.0).
        // This still reads as an Int under Play JSON's Reads.
        JsNumber(v.asDouble())
      else if (v.isString)
        JsString(v.asString())
      else if (v.hasArrayElements)
        // Walks indexes 0 to size-1, converting each element recursively. The long array size is
        // narrowed to Int.
        JsArray((0 until v.getArraySize.toInt).map(i => fromValue(v.getArrayElement(i))))
      else if (v.hasMembers)
        // Copies each member key with its recursively converted value. Key order follows
        // getMemberKeys.
        JsObject(v.getMemberKeys.asScala.map(k => k -> fromValue(v.getMember(k))).toSeq)
      else ???

    /**
     * Runs a one-input action from a script argument. as[In] throws a JsResultException when the
     * JSON does not fit the action's Reads, so a malformed argument fails the script call before
     * the action runs.
     */
    private def adapt[In: Reads, Out: Writes](action: AuthCallableAction[In, Out], inputValue: Value): Value = {
      val input = fromValue(inputValue).as[In]
      executeAction(action, input)
    }

    /**
     * Two-argument form. Each script argument is read with its own Reads, then the pair is passed
     * as the tuple input the action expects. If the first argument is malformed, the second is
     * never read.
     */
    private def adapt[In1: Reads, In2: Reads, Out: Writes](
        action: AuthCallableAction[(In1, In2), Out],
        inputValue: Value,
        inputValue2: Value
    ): Value = {
      val input  = fromValue(inputValue).as[In1]
      val input2 = fromValue(inputValue2).as[In2]
      executeAction(action, (input, input2))
    }

    /**
     * Three-argument form, built the same way as the two-argument one but with a triple.
     */
    private def adapt[In1: Reads, In2: Reads, In3: Reads, Out: Writes](
        action: AuthCallableAction[(In1, In2, In3), Out],
        inputValue: Value,
        inputValue2: Value,
        inputValue3: Value
    ): Value = {
      val input  = fromValue(inputValue).as[In1]
      val input2 = fromValue(inputValue2).as[In2]
      val input3 = fromValue(inputValue3).as[In3]
      executeAction(action, (input, input2, input3))
    }

    /**
     * Shared execution path for every adapted action. It derives a display name, traces the call,
     * chooses between running and only checking it, and maps the Try result to a polyglot value or
     * rethrows the failure.
     */
    private def executeAction[In, Out: Writes](action: AuthCallableAction[In, Out], input: In): Value = {
      val endpoint = action.endpoint
      // An endpoint with no declared method is treated as GET, so it always runs, even in dry-run
      // mode.
      val method   = endpoint.method.getOrElse(Method.GET)
      // Uses the endpoint's declared name when present. Otherwise it uses the method and path
      // template, for example "GET " followed by the template. This name appears in logs, in error
      // messages and in the span tag.
      val name     = endpoint.info.name.getOrElse(s"$method ${endpoint.showPathTemplate()}")
      // Wraps the call in a tracing span and tags the current span with the action name and
      // dry-run flag, so script calls can be found in traces.
      val output = Tracing.span("script:callAction") {
        Kamon.currentSpan().tag("action", name).tag("dryRun", dryRun)
        // Reads (GET) are always executed, whatever dryRun says.
        if (method == Method.GET) {
          outLogger(s"Calling '$name'\n")
          action.call(request, input)(graph)
        } else if (dryRun)
          // in dry run mode, non-GET actions are only checked, not executed
          action
            .check
            .apply(request)
            .map { _ =>
              // The check's result is discarded. When the check succeeds, the script receives null
              // instead of the action's output; when it fails, the failure flows into the match
              // below.
              outLogger(s"[DryRun] Calling '$name' => replying with 'null' instead\n")
              // This null is what the Success(null) case below relies on; Json.toJson is never
              // applied to it.
              null.asInstanceOf[Out]
            }
        else {
          outLogger(s"Calling '$name'\n")
          action.call(request, input)(graph)
        }
      }
      // Success(null) must be matched before Success(value), because dry-run replies and actions
      // that return null need to become script null without going through the Writes.
      output match {
        case Success(null)  => toValue(JsNull)
        case Success(value) => toValue(Json.toJson(value))
        case Failure(exception) =>
          errLogger(s"Error when calling '$name': ${exception.getMessage}\n")
          // The message is logged first and the exception is then rethrown. The script sees it as
          // a thrown host exception, and the rest of the script run depends on whether the script
          // catches it.
          throw exception
      }
    }

    /**
     * Runs a query that starts from a controller's initial query. The script's steps are appended
     * after a step naming that initial query. For example, a script argument
     * {"_name":"page","from":0,"to":10} gives query [{"_name":<initial>},
     * {"_name":"page","from":0,"to":10}]. A null argument runs the initial query alone.
     */
    private def adaptQuery(initQuery: Query, value: Value): Value = {
      val valueToQuery = valueToJsonQuerySeq(value)
      // The initial query goes in by name only, so it is parsed back through the executor's parser
      // along with the script's steps.
      val queryJson    = Json.obj("query" -> (List(Json.obj("_name" -> initQuery.name)) ++ valueToQuery))
      executeQuery(queryJson)
    }

    /**
     * Runs a query built entirely by the script. A null argument produces an empty query list,
     * which is handed to the parser unchanged.
     */
    private def adaptQuery(value: Value): Value = {
      val queryJson = Json.obj("query" -> valueToJsonQuerySeq(value))
      executeQuery(queryJson)
    }

    /**
     * Normalises the script's query argument into a list of steps. Null gives no steps, an array
     * gives its elements in order, and a single object gives one step.
     */
    private def valueToJsonQuerySeq(value: Value): Seq[JsValue] =
      fromValue(value) match {
        case JsNull          => Seq.empty
        case JsArray(values) => values.toSeq
        case obj: JsObject   => List(obj)
        // Strings, numbers and booleans are rejected with a BadRequestError before any query is
        // parsed.
        case _               => throw BadRequestError("A Query object or array is expected")
      }

    /**
     * Built on first use and then kept for the life of this Bridge, so the by-name queryExecutor
     * is evaluated once here. The parser reads the "query" field of the JSON it is given.
     */
    private lazy val queryFieldParser: FieldsParser[Query] = queryExecutor.parser.on("query")

    /**
     * Parses the whole query JSON into a Query and runs it with this Bridge's graph and
     * authContext. The output content is converted back to a polyglot value.
     */
    private def executeQuery(queryJson: JsValue): Value =
      queryFieldParser(Field(queryJson)) match {
        case Good(query) =>
          // execute returns a Try, and get rethrows any execution failure directly into the
          // script.
          val output = queryExecutor.execute(query, graph, authContext).get
          toValue(output.content)
        // Parse errors are all collected into one DeprecatedAttributeCheckingError rather than
        // being reported one at a time.
        case Bad(b) => throw DeprecatedAttributeCheckingError(b.toSeq)
      }

    /**
     * Headers are exposed as an object with one string per header name, built once per Bridge on
     * first access.
     */
    lazy val requestHeaders: Value                                                  = toValue(Json.toJson(request.headers.toSimpleMap))
    /**
     * Returns null, seen as null by the script, when the header is absent.
     */
    def getHeader(name: String): String                                             = request.headers.get(name).orNull
    /**
     * The request's remote address as a JSON string value, computed once per Bridge.
     */
    lazy val remoteAddress: Value                                                   = toValue(Json.toJson(request.remoteAddress))
    /**
     * Each query-string key maps to an array of all its values. For example, ?a=1&a=2 gives
     * {"a":["1","2"]}.
     */
    lazy val requestQueryString: Value                                              = toValue(Json.toJson(request.queryString))
    /**
     * Only the first value of a repeated key is returned. For ?a=1&a=2, getQueryString("a")
     * returns "1"; a missing key returns null.
     */
    def getQueryString(key: String): String                                         = request.queryString.getOrElse(key, Seq.empty).headOption.orNull
    /**
     * null when the request has no Content-Type.
     */
    lazy val contentType: String                                                    = request.contentType.orNull
    /**
     * Entry point for arbitrary queries; see adaptQuery above. The per-entity find methods below
     * instead start from that controller's initial query.
     */
    def queryExecute(input: Value): Value                                           = adaptQuery(input)
    def patternGet(input: Value): Value                                             = adapt(patternCtrl.get, input)
    def patternGetCasePatterns(input: Value): Value                                 = adapt(patternCtrl.getCasePatterns, input)
    def patternDelete(input: Value): Value                                          = adapt(patternCtrl.delete, input)
    def observableTypeFind(input: Value): Value                                     = adaptQuery(observableTypeCtrl.initialQuery, input)
    def observableTypeGet(input: Value): Value                                      = adapt(observableTypeCtrl.get, input)
    def observableTypeCreate(input: Value): Value                                   = adapt(observableTypeCtrl.create, input)
    def observableTypeDelete(input: Value): Value                                   = adapt(observableTypeCtrl.delete, input)
    def taskFind(input: Value): Value                                               = adaptQuery(taskCtrl.initialQuery, input)
    def taskCreateInCase(input1: Value, input2: Value): Value                       = adapt(taskCtrl.createInCase, input1, input2)
    def taskGet(input: Value): Value                                                = adapt(taskCtrl.get, input)
    def taskUpdate(input1: Value, input2: Value): Value                             = adapt(taskCtrl.update, input1, input2)
    def taskBulkUpdate(input: Value): Value                                         = adapt(taskCtrl.bulkUpdate, input)
    def taskIsActionRequired(input: Value): Value                                   = adapt(taskCtrl.isActionRequired, input)
    def taskSetActionRequired(input1: Value, input2: Value): Value                  = adapt(taskCtrl.setActionRequired, input1, input2)
    def taskSetActionDone(input1: Value, input2: Value): Value                      = adapt(taskCtrl.setActionDone, input1, input2)
    def taskDelete(input: Value): Value                                             = adapt(taskCtrl.delete, input)
    def pageFind(input: Value): Value                                               = adaptQuery(pageCtrl.initialQuery, input)
    def pageCreateInOrg(input: Value): Value                                        = adapt(pageCtrl.createInOrg, input)
    def pageUpdateInOrg(input1: Value, input2: Value): Value                        = adapt(pageCtrl.updateInOrg, input1, input2)
    def pageDeleteInOrg(input: Value): Value                                        = adapt(pageCtrl.deleteInOrg, input)
    def pageCreateInCase(input1: Value, input2: Value): Value                       = adapt(pageCtrl.createInCase, input1, input2)
    def pageUpdateInCase(input1: Value, input2: Value, input3: Value): Value        = adapt(pageCtrl.updateInCase, input1, input2, input3)
    def pageDeleteInCase(input1: Value, input2: Value): Value                       = adapt(pageCtrl.deleteInCase, input1, input2)
    def customFieldFind(input: Value): Value                                        = adaptQuery(customFieldCtrl.initialQuery, input)
    def customFieldCreate(input: Value): Value                                      = adapt(customFieldCtrl.create, input)
    def customFieldList(input: Value): Value                                        = adapt(customFieldCtrl.list, input)
    def customFieldUpdate(input1: Value, input2: Value): Value                      = adapt(customFieldCtrl.update, input1, input2)
    def customFieldDelete(input1: Value, input2: Value): Value                      = adapt(customFieldCtrl.delete, input1, input2)
    def caseTemplateFind(input: Value): Value                                       = adaptQuery(caseTemplateCtrl.initialQuery, input)
    def caseTemplateCreate(input: Value): Value                                     = adapt(caseTemplateCtrl.create, input)
    def caseTemplateGet(input: Value): Value                                        = adapt(caseTemplateCtrl.get, input)
    def caseTemplateUpdate(input1: Value, input2: Value): Value                     = adapt(caseTemplateCtrl.update, input1, input2)
    def caseTemplateDelete(input: Value): Value                                     = adapt(caseTemplateCtrl.delete, input)
    def userFind(input: Value): Value                                               = adaptQuery(userCtrl.initialQuery, input)
    def userLock(input: Value): Value                                               = adapt(userCtrl.lock, input)
    def userDelete(input1: Value, input2: Value): Value                             = adapt(userCtrl.delete, input1, input2)
    def userGet(input: Value): Value                                                = adapt(userCtrl.get, input)
    def userSetUserOrganisations(input1: Value, input2: Value): Value               = adapt(userCtrl.setUserOrganisations, input1, input2)
    def userUpdate(input1: Value, input2: Value): Value                             = adapt(userCtrl.update, input1, input2)
    def userSetPassword(input1: Value, input2: Value): Value                        = adapt(userCtrl.setPassword, input1, input2)
    def userChangePassword(input1: Value, input2: Value): Value                     = adapt(userCtrl.changePassword, input1, input2)
    def userResetFailedAttempts(input: Value): Value                                = adapt(userCtrl.resetFailedAttempts, input)
    def userGetKey(input: Value): Value                                             = adapt(userCtrl.getKey, input)
    def userRemoveKey(input: Value): Value                                          = adapt(userCtrl.removeKey, input)
    def userRenewKey(input: Value): Value                                           = adapt(userCtrl.renewKey, input)
    def taxonomyFind(input: Value): Value                                           = adaptQuery(taxonomyCtrl.initialQuery, input)
    def taxonomyCreate(input: Value): Value                                         = adapt(taxonomyCtrl.create, input)
    def taxonomyGet(input: Value): Value                                            = adapt(taxonomyCtrl.get, input)
    def taxonomyActivate(input: Value): Value                                       = adapt(taxonomyCtrl.activate, input)
    def taxonomyDeactivate(input: Value): Value                                     = adapt(taxonomyCtrl.deactivate, input)
    def taxonomyDelete(input: Value): Value                                         = adapt(taxonomyCtrl.delete, input)
    def observableFind(input: Value): Value                                         = adaptQuery(observableCtrl.initialQuery, input)
    /**
     * The action takes three inputs, but scripts supply only two. The third is always JSON null,
     * which reads as that input's empty value (None for an optional input).
     */
    def observableCreateInCase(input1: Value, input2: Value): Value                 = adapt(observableCtrl.createInCase, input1, input2, Value.asValue(null))
    /**
     * Same pattern as observableCreateInCase: the third action input is always null.
     */
    def observableCreateInAlert(input1: Value, input2: Value): Value                = adapt(observableCtrl.createInAlert, input1, input2, Value.asValue(null))
    def observableGet(input: Value): Value                                          = adapt(observableCtrl.get, input)
    def observableUpdate(input1: Value, input2: Value): Value                       = adapt(observableCtrl.update, input1, input2)
    def observableUpdateAllTypes(input1: Value, input2: Value): Value               = adapt(observableCtrl.updateAllTypes, input1, input2)
    def observableBulkUpdate(input: Value): Value                                   = adapt(observableCtrl.bulkUpdate, input)
    def observableDelete(input: Value): Value                                       = adapt(observableCtrl.delete, input)
    def procedureFind(input: Value): Value                                          = adaptQuery(procedureCtrl.initialQuery, input)
    def procedureCreateInCase(input1: Value, input2: Value): Value                  = adapt(procedureCtrl.createInCase, input1, input2)
    def procedureBulkCreateInCase(input1: Value, input2: Value): Value              = adapt(procedureCtrl.bulkCreateInCase, input1, input2)
    def procedureCreateInAlert(input1: Value, input2: Value): Value                 = adapt(procedureCtrl.createInAlert, input1, input2)
    def procedureBulkCreateInAlert(input1: Value, input2: Value): Value             = adapt(procedureCtrl.bulkCreateInAlert, input1, input2)
    def procedureUpdate(input1: Value, input2: Value): Value                        = adapt(procedureCtrl.update, input1, input2)
    def procedureDelete(input: Value): Value                                        = adapt(procedureCtrl.delete, input)
    def describeDescribe(input: Value): Value                                       = adapt(describeCtrl.describe, input)
    def describeDescribeAll(input: Value): Value                                    = adapt(describeCtrl.describeAll, input)
    def statusGet(input: Value): Value                                              = adapt(statusCtrl.get, input)
    def dashboardFind(input: Value): Value                                          = adaptQuery(dashboardCtrl.initialQuery, input)
    def dashboardCreate(input: Value): Value                                        = adapt(dashboardCtrl.create, input)
    def dashboardGet(input: Value): Value                                           = adapt(dashboardCtrl.get, input)
    def dashboardUpdate(input1: Value, input2: Value): Value                        = adapt(dashboardCtrl.update, input1, input2)
    def dashboardDelete(input: Value): Value                                        = adapt(dashboardCtrl.delete, input)
    def permissionList(input: Value): Value                                         = adapt(permissionCtrl.list, input)
    def adminSetLogLevel(input1: Value, input2: Value): Value                       = adapt(adminCtrl.setLogLevel, input1, input2)
    def adminTriggerCheck(input: Value): Value                                      = adapt(adminCtrl.triggerCheck, input)
    def adminTriggerGlobalCheck(input: Value): Value                                = adapt(adminCtrl.triggerGlobalCheck, input)
    def adminTriggerDedup(input: Value): Value                                      = adapt(adminCtrl.triggerDedup, input)
    def adminCancelCurrentCheck(input: Value): Value                                = adapt(adminCtrl.cancelCurrentCheck, input)
    def adminIndexStatus(input: Value): Value                                       = adapt(adminCtrl.indexStatus, input)
    def adminReindex(input: Value): Value                                           = adapt(adminCtrl.reindex, input)
    def adminRebuild(input: Value): Value                                           = adapt(adminCtrl.rebuild, input)
    def adminSchemaRepair(input1: Value, input2: Value, input3: Value): Value       = adapt(adminCtrl.schemaRepair, input1, input2, input3)
    def adminSchemaInfo(input1: Value, input2: Value, input3: Value): Value         = adapt(adminCtrl.schemaInfo, input1, input2, input3)
    def alertFind(input: Value): Value                                              = adaptQuery(alertCtrl.initialQuery, input)
    def alertCreate(input: Value): Value                                            = adapt(alertCtrl.create, input)
    def alertGet(input: Value): Value                                               = adapt(alertCtrl.get, input)
    def alertUpdate(input1: Value, input2: Value): Value                            = adapt(alertCtrl.update, input1, input2)
    def alertBulkUpdate(input: Value): Value                                        = adapt(alertCtrl.bulkUpdate, input)
    def alertCreateCase(input1: Value, input2: Value): Value                        = adapt(alertCtrl.createCase, input1, input2)
    def alertFollowAlert(input: Value): Value                                       = adapt(alertCtrl.followAlert, input)
    def alertUnfollowAlert(input: Value): Value                                     = adapt(alertCtrl.unfollowAlert, input)
    def alertDelete(input: Value): Value                                            = adapt(alertCtrl.delete, input)
    def alertBulkDelete(input: Value): Value                                        = adapt(alertCtrl.bulkDelete, input)
    def alertMergeWithCase(input1: Value, input2: Value): Value                     = adapt(alertCtrl.mergeWithCase, input1, input2)
    def alertImportInCase(input1: Value, input2: Value): Value                      = adapt(alertCtrl.importInCase, input1, input2)
    def alertBulkMergeWithCase(input: Value): Value                                 = adapt(alertCtrl.bulkMergeWithCase, input)
    def alertFixCaseLink(input: Value): Value                                       = adapt(alertCtrl.fixCaseLink, input)
    def caseStatusFind(input: Value): Value                                         = adaptQuery(caseStatusCtrl.initialQuery, input)
    def caseStatusCreate(input: Value): Value                                       = adapt(caseStatusCtrl.create, input)
    def caseStatusUpdate(input1: Value, input2: Value): Value                       = adapt(caseStatusCtrl.update, input1, input2)
    def caseStatusDelete(input: Value): Value                                       = adapt(caseStatusCtrl.delete, input)
    def alertStatusFind(input: Value): Value                                        = adaptQuery(alertStatusCtrl.initialQuery, input)
    def alertStatusCreate(input: Value): Value                                      = adapt(alertStatusCtrl.create, input)
    def alertStatusUpdate(input1: Value, input2: Value): Value                      = adapt(alertStatusCtrl.update, input1, input2)
    def alertStatusDelete(input: Value): Value                                      = adapt(alertStatusCtrl.delete, input)
    def commentFind(input: Value): Value                                            = adaptQuery(commentCtrl.initialQuery, input)
    def commentCreateInCase(input1: Value, input2: Value): Value                    = adapt(commentCtrl.createInCase, input1, input2)
    def commentCreateInAlert(input1: Value, input2: Value): Value                   = adapt(commentCtrl.createInAlert, input1, input2)
    def commentUpdate(input1: Value, input2: Value): Value                          = adapt(commentCtrl.update, input1, input2)
    def commentDelete(input: Value): Value                                          = adapt(commentCtrl.delete, input)
    def tagFind(input: Value): Value                                                = adaptQuery(tagCtrl.initialQuery, input)
    def tagGet(input: Value): Value                                                 = adapt(tagCtrl.get, input)
    def tagUpdate(input1: Value, input2: Value): Value                              = adapt(tagCtrl.update, input1, input2)
    def tagDelete(input: Value): Value                                              = adapt(tagCtrl.delete, input)
    def authenticationLogoutGet(input: Value): Value                                = adapt(authenticationCtrl.logoutGet, input)
    def authenticationLogoutPost(input: Value): Value                               = adapt(authenticationCtrl.logoutPost, input)
    def authenticationTotpGetSecret(input: Value): Value                            = adapt(authenticationCtrl.totpGetSecret, input)
    def authenticationTotpSetSecret(input: Value): Value                            = adapt(authenticationCtrl.totpSetSecret, input)
    def authenticationTotpUnsetSelfSecret(input: Value): Value                      = adapt(authenticationCtrl.totpUnsetSelfSecret, input)
    def authenticationTotpUnsetUserSecret(input: Value): Value                      = adapt(authenticationCtrl.totpUnsetUserSecret, input)
    def functionFind(input: Value): Value                                           = adaptQuery(functionCtrl.initialQuery, input)
    def scriptCreate(input: Value): Value                                           = adapt(functionCtrl.create, input)
    def scriptUpdate(input1: Value, input2: Value): Value                           = adapt(functionCtrl.update, input1, input2)
    def scriptDelete(input: Value): Value                                           = adapt(functionCtrl.delete, input)
    def caseFind(input: Value): Value                                               = adaptQuery(caseCtrl.initialQuery, input)
    def caseCreate(input: Value): Value                                             = adapt(caseCtrl.create, input)
    def caseGet(input: Value): Value                                                = adapt(caseCtrl.get, input)
    def caseUpdate(input1: Value, input2: Value): Value                             = adapt(caseCtrl.update, input1, input2)
    def caseBulkUpdate(input: Value): Value                                         = adapt(caseCtrl.bulkUpdate, input)
    def caseDelete(input: Value): Value                                             = adapt(caseCtrl.delete, input)
    def caseMerge(input: Value): Value                                              = adapt(caseCtrl.merge, input)
    def caseUnlinkAlert(input1: Value, input2: Value): Value                        = adapt(caseCtrl.unlinkAlert, input1, input2)
    def caseMergeSimilarObservables(input: Value): Value                            = adapt(caseCtrl.mergeSimilarObservables, input)
    def caseBulkApplyCaseTemplate(input: Value): Value                              = adapt(caseCtrl.bulkApplyCaseTemplate, input)
    def caseChangeCaseOwnership(input1: Value, input2: Value): Value                = adapt(caseCtrl.changeCaseOwnership, input1, input2)
    def caseManageCaseAccess(input1: Value, input2: Value): Value                   = adapt(caseCtrl.manageCaseAccess, input1, input2)
    /**
     * Despite the input1 name, this takes a single argument and goes through the one-input adapt.
     */
    def caseBulkManageCaseAccess(input1: Value): Value                              = adapt(caseCtrl.bulkManageCaseAccess, input1)
    def shareShareCase(input1: Value, input2: Value): Value                         = adapt(shareCtrl.shareCase, input1, input2)
    def shareSetCaseShares(input1: Value, input2: Value): Value                     = adapt(shareCtrl.setCaseShares, input1, input2)
    def shareRemoveShare(input: Value): Value                                       = adapt(shareCtrl.removeShare, input)
    def shareRemoveShares(input: Value): Value                                      = adapt(shareCtrl.removeShares, input)
    def shareRemoveSharesFromCase(input1: Value, input2: Value): Value              = adapt(shareCtrl.removeSharesFromCase, input1, input2)
    def shareRemoveTaskShares(input1: Value, input2: Value): Value                  = adapt(shareCtrl.removeTaskShares, input1, input2)
    def shareRemoveObservableShares(input1: Value, input2: Value): Value            = adapt(shareCtrl.removeObservableShares, input1, input2)
    def shareUpdateShare(input1: Value, input2: Value): Value                       = adapt(shareCtrl.updateShare, input1, input2)
    def shareListShareCases(input: Value): Value                                    = adapt(shareCtrl.listShareCases, input)
    def shareListShareTasks(input: Value): Value                                    = adapt(shareCtrl.listShareTasks, input)
    def shareListShareObservables(input: Value): Value                              = adapt(shareCtrl.listShareObservables, input)
    def shareShareTask(input1: Value, input2: Value): Value                         = adapt(shareCtrl.shareTask, input1, input2)
    def shareShareObservable(input1: Value, input2: Value): Value                   = adapt(shareCtrl.shareObservable, input1, input2)
    def customEventFind(input: Value): Value                                        = adaptQuery(customEventCtrl.initialQuery, input)
    def customEventCreateInCase(input1: Value, input2: Value): Value                = adapt(customEventCtrl.createInCase, input1, input2)
    def customEventUpdate(input1: Value, input2: Value): Value                      = adapt(customEventCtrl.update, input1, input2)
    def customEventDelete(input: Value): Value                                      = adapt(customEventCtrl.delete, input)
    def logFind(input: Value): Value                                                = adaptQuery(logCtrl.initialQuery, input)
    def logCreate(input1: Value, input2: Value): Value                              = adapt(logCtrl.create, input1, input2)
    def logUpdate(input1: Value, input2: Value): Value                              = adapt(logCtrl.update, input1, input2)
    def logDelete(input: Value): Value                                              = adapt(logCtrl.delete, input)
    def logDeleteAttachment(input1: Value, input2: Value): Value                    = adapt(logCtrl.deleteAttachment, input1, input2)
    def catalogOfPatternCreate(input: Value): Value                                 = adapt(catalogOfPatternCtrl.create, input)
    def catalogOfPatternUpdate(input1: Value, input2: Value): Value                 = adapt(catalogOfPatternCtrl.update, input1, input2)
    def catalogOfPatternDelete(input: Value): Value                                 = adapt(catalogOfPatternCtrl.delete, input)
    def timelineForCase(input: Value): Value                                        = adapt(timelineCtrl.forCase, input)
    def organisationFind(input: Value): Value                                       = adaptQuery(organisationCtrl.initialQuery, input)
    def organisationCreate(input: Value): Value                                     = adapt(organisationCtrl.create, input)
    def organisationGet(input: Value): Value                                        = adapt(organisationCtrl.get, input)
    def organisationUpdate(input1: Value, input2: Value): Value                     = adapt(organisationCtrl.update, input1, input2)
    def organisationLink(input1: Value, input2: Value, input3: Value): Value        = adapt(organisationCtrl.link, input1, input2, input3)
    def organisationBulkLink(input1: Value, input2: Value): Value                   = adapt(organisationCtrl.bulkLink, input1, input2)
    def organisationUnlink(input1: Value, input2: Value): Value                     = adapt(organisationCtrl.unlink, input1, input2)
    def organisationListLinks(input: Value): Value                                  = adapt(organisationCtrl.listLinks, input)
    def organisationListSharingProfiles(input: Value): Value                        = adapt(organisationCtrl.listSharingProfiles, input)
    def profileFind(input: Value): Value                                            = adaptQuery(profileCtrl.initialQuery, input)
    def profileCreate(input: Value): Value                                          = adapt(profileCtrl.create, input)
    def profileGet(input: Value): Value                                             = adapt(profileCtrl.get, input)
    def profileUpdate(input1: Value, input2: Value): Value                          = adapt(profileCtrl.update, input1, input2)
    def profileDelete(input: Value): Value                                          = adapt(profileCtrl.delete, input)
    /**
     * Returns the archive tuple handled by archiveWrites, so the script receives
     * contentDisposition, size and base64 content after the export stream has been drained.
     */
    def importExportExport(input1: Value, input2: Value): Value                     = adapt(importExportCtrl.export, input1, input2)
    def importExportImportCase(input: Value): Value                                 = adapt(importExportCtrl.importCase, input)
    def gdprRunNow(input: Value): Value                                             = adapt(gdprCtrl.runNow, input)
    def licenseGetCurrent(input: Value): Value                                      = adapt(licenseCtrl.getCurrent, input)
    def licenseGet(input: Value): Value                                             = adapt(licenseCtrl.get, input)
    def licenseAddAndActivate(input: Value): Value                                  = adapt(licenseCtrl.addAndActivate, input)
    def licenseActivate(input: Value): Value                                        = adapt(licenseCtrl.activate, input)
    def licenseGetChallenge(input: Value): Value                                    = adapt(licenseCtrl.getChallenge, input)
    def brandingDeleteAttachment(input: Value): Value                               = adapt(brandingCtrl.deleteAttachment, input)
    def cortexCreateJob(input: Value): Value                                        = adapt(cortexFunctionCtrl.createJob, input)
    def cortexCreateAction(input: Value): Value                                     = adapt(cortexFunctionCtrl.createAction, input)
    /**
     * The two script arguments are read as the action's two inputs in the order given.
     */
    def cortexListResponders(entityType: Value, entityId: Value): Value             = adapt(cortexFunctionCtrl.listResponders, entityType, entityId)
    /**
     * The action's input is an Option, and None is passed directly, skipping JSON conversion.
     * Scripts therefore call this with no arguments.
     */
    def cortexListAnalyzers(): Value                                                = executeAction(cortexFunctionCtrl.listAnalyzers, Option.empty)
  }
}

/**
 * Holds the tag type for the injected query executor and the reflected documentation of the script
 * API.
 */
object FunctionContext {
  import java.lang.reflect.{Field, Method}

  import org.graalvm.polyglot.HostAccess.Export

  /**
   * Marker used only as a tag (QueryExecutor @@ GlobalQueryExecutor) to pick out a specific query
   * executor binding. It has no members.
   */
  trait GlobalQueryExecutor
  /**
   * Computed once, on first access, by reflection over JavaScriptContext. Every later read returns
   * the same documentation.
   */
  lazy val contextDocumentation: OutputContextDocumentation = {

    /**
      * List the fields of JavaScriptContext having the @Export annotation.
      * For each field whose type is nested in JavaScriptContext, list its methods having the @Export annotation
      * with their arguments; other fields are listed as is.
      */

    def fieldHasExportAnnotation(field: Field): Boolean    = field.getAnnotation(classOf[Export]) != null
    def methodHasExportAnnotation(method: Method): Boolean = method.getAnnotation(classOf[Export]) != null

    // Used both as the class to inspect and as the name prefix that identifies its nested types.
    val exportedClass = classOf[JavaScriptContext]

    // getDeclaredFields returns only fields declared on this class, not inherited ones. Reflection
    // does not guarantee their order, so the item order follows whatever the JVM returns.
    val fields: Seq[Field] = exportedClass.getDeclaredFields.toSeq

    // Only fields carrying the polyglot Export annotation are documented. Unannotated fields are
    // skipped.
    val exportedFields: Seq[Field] = fields.filter(f => fieldHasExportAnnotation(f))

    val items = exportedFields.flatMap { field =>
      val tpe = field.getType

      // A nested class's canonical name is the outer name followed by a dot and the inner name. A
      // field whose type is nested in JavaScriptContext therefore has a name that starts with
      // JavaScriptContext's, and its methods are listed instead of the field itself.
      val isSubClass = tpe.getCanonicalName.startsWith(exportedClass.getCanonicalName)

      if (isSubClass) {
        // Only methods declared directly on the nested type with @Export are documented; inherited
        // methods are ignored.
        val methods: Array[Method] = tpe.getDeclaredMethods.filter(m => methodHasExportAnnotation(m))
        methods.map { method =>
          // Parameter names are replaced by positional placeholders. A method with two parameters
          // is documented as taking ["arg1", "arg2"], and one with no parameters gets an empty
          // list.
          val args = method.getParameters.zipWithIndex.map {
            case (_, index) => "arg" + (index + 1)
          }
          // The item name joins field and method with a dot, such as "field.method". This is the
          // dotted path a script would use.
          OutputContextDocumentationItem(
            field.getName + "." + method.getName,
            OutputContextDocumentationItemKind.Method,
            Some(args.toSeq)
          )
        }
      } else List(OutputContextDocumentationItem(field.getName, OutputContextDocumentationItemKind.Field))

    }

    // Items appear in field order, and each nested field's methods are grouped together under it.
    OutputContextDocumentation(items)
  }
}
