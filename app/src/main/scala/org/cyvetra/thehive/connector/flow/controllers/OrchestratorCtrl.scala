/*
 * Relays authenticated calls to an orchestrator service through OrchestratorSrv and turns its
 * replies into Play results. `forward` pulls out the whole body, and `buildForwardRequest` runs
 * the feature, allowlist, permission and media-type checks as one Either chain. It then builds a
 * WS request with either a rebuilt multipart body or an optional JSON body. `dispatch` calls the
 * service streamed or buffered depending on the Accept header, and the reply's status and filtered
 * headers are copied into the result. `getVersion` is a separate feature-gated call that always
 * buffers.
 */
package org.cyvetra.thehive.connector.flow.controllers

import org.apache.pekko.stream.scaladsl.{FileIO, Source}
import org.apache.pekko.util.ByteString
import cats.syntax.all._
import org.cyvetra.scalligraph._
import org.cyvetra.scalligraph.auth.AuthContext
import org.cyvetra.scalligraph.controllers._
import org.cyvetra.scalligraph.services.config.HttpContextConfig
import org.cyvetra.thehive.CapabilityEntrypoint
import org.cyvetra.thehive.capabilities.OrchestratorCapabilitiesDefs
import org.cyvetra.thehive.connector.flow.services.OrchestratorSrv
import org.cyvetra.thehive.services.features.{Feature, FeatureManager}
import play.api.http.{HeaderNames, HttpEntity, HttpVerbs, MimeTypes}
import play.api.libs.json.Json
import play.api.libs.ws.WSRequest
import play.api.mvc._
import play.api.Logger

import scala.concurrent.Future

object OrchestratorCtrl {
  private val logger          = Logger(getClass)
  /**
   * Matched against lowercased header names, so the check is case-insensitive; the reply's content
   * type reaches the client through the entity instead.
   */
  private val autoSetHeaders  = List("content-type", "transfer-encoding", "content-length")
  /**
   * Prefix stripped from the inbound path to get the forwarded path: if the full prefix built from
   * this is P, a request to P/flows is forwarded as /flows.
   */
  val baseUrl: String         = "/api/v1/connector/orchestrator"
  private val multipartMediaType = "multipart/form-data"
  private val jsonMediaType      = MimeTypes.JSON

  /**
   * Compares the media type only, exactly and case-insensitively; a request without a content type
   * gives false.
   */
  private[controllers] def isMultipartRequest(request: RequestHeader): Boolean =
    request.contentType.exists(_.equalsIgnoreCase(multipartMediaType))

  private def isJsonRequest(request: RequestHeader): Boolean =
    request.contentType.exists(_.equalsIgnoreCase(jsonMediaType))

  // The inbound `Content-Type` of a multipart request carries its own boundary; dropping it lets the
  // WS client set the one matching the rebuilt multipart body.
  private[controllers] def withoutContentType(
      headers: Seq[(String, String)]
  ): Seq[(String, String)] =
    headers.filterNot { case (name, _) => name.equalsIgnoreCase(HeaderNames.CONTENT_TYPE) }

  private def isStreamingRequest(request: Request[_]): Boolean =
    request.headers
      .get(HeaderNames.ACCEPT)
      .exists(_.contains(MimeTypes.EVENT_STREAM))

  /**
   * Keeps only the first value of each header, and drops headers that have no values.
   */
  private def filterHeaders(headers: Map[String, scala.collection.Seq[String]]): Map[String, String] =
    headers.collect {
      case (k, v) if v.nonEmpty && !autoSetHeaders.contains(k.toLowerCase) => k -> v.head
    }

  /**
   * The body is passed through as a source with unknown length; the content type is the first
   * Content-Type value of the reply, if it has one.
   */
  private def toStreamedResult(response: play.api.libs.ws.WSResponse): Result = {
    val headers     = filterHeaders(response.headers)
    val contentType = response.headers.get(HeaderNames.CONTENT_TYPE).flatMap(_.headOption)
    Result(
      ResponseHeader(response.status, headers),
      HttpEntity.Streamed(response.bodyAsSource, None, contentType)
    )
  }

  /**
   * Reads the whole reply body into memory before answering.
   */
  private def toBufferedResult(response: play.api.libs.ws.WSResponse): Result = {
    val headers = filterHeaders(response.headers)
    Result(
      ResponseHeader(response.status, headers),
      HttpEntity.Strict(response.bodyAsBytes, Some(response.contentType))
    )
  }

  // Marks a response as deprecated.
  private def withDeprecationHeader(result: Result): Result =
    result.withHeaders("Deprecation" -> "true")

  /**
   * For example, raw query "a=1&b=2" gives "?a=1&b=2"; an empty or null query gives "".
   */
  private def querySuffixOf(request: RequestHeader): String =
    Option(request.rawQueryString)
      .filter(_.nonEmpty)
      .map("?" + _)
      .getOrElse("")

  private def rawPathOf(request: RequestHeader, httpContextConfig: HttpContextConfig): String =
    request.path.stripPrefix(httpContextConfig.buildFullPath(baseUrl))

  // Hard gate: without the feature flag the endpoint is indistinguishable from one that does not exist.
  private def ensureFeatureActive(isActive: Boolean): Either[NotFoundError, Unit] =
    if (isActive) Right(()) else Left(NotFoundError("Feature not available"))

  /**
   * `rawPath` is used for matching and `path` only for the log line and error text; a refused
   * route answers not-found rather than forbidden.
   */
  private def ensureAllowlisted(method: String, path: String, rawPath: String): Either[NotFoundError, OrchestratorForwardRoutes.Route] =
    OrchestratorForwardRoutes.matchingRoute(method, rawPath) match {
      case Some(route) => Right(route)
      case None =>
        logger.warn(s"Refusing to forward $method $path to the orchestrator: not an allowlisted route")
        Left(NotFoundError(path))
    }

  /**
   * Every permission of the route must be held; the full list of missing ones goes into the error,
   * named after the forward endpoint.
   */
  private def ensurePermitted(route: OrchestratorForwardRoutes.Route, request: AuthenticatedRequest[_]): Either[AuthorizationError, Unit] = {
    val missing = route.permissions.filterNot(request.isPermitted)
    if (missing.isEmpty) Right(()) else Left(EntrypointWithEndpoint.missingPermissionError(missing, request, forwardEndpointName))
  }

  /**
   * `forall` is true when there is no content type, so bodyless requests pass; a type such as
   * text/plain is rejected.
   */
  private def ensureSupportedBody(request: RequestHeader): Either[UnsupportedMediaTypeError, Unit] =
    if (request.contentType.forall(t => isMultipartRequest(request) || isJsonRequest(request))) Right(())
    else Left(UnsupportedMediaTypeError(s"Request body of type ${request.contentType.getOrElse("unknown")} cannot be forwarded to the orchestrator"))

  private def multipartWsRequest(
      orchestratorSrv: OrchestratorSrv,
      endpoint: String,
      method: String,
      headers: Seq[(String, String)],
      rawBody: Field,
      queryParamKeys: Set[String]
  ): Either[Throwable, WSRequest] = {
    // The part list is built up front, but FileIO only opens each file when the body stream runs.
    val body = Source(multipartParts(rawBody, queryParamKeys))
    orchestratorSrv.orchestratorRequest(endpoint, method, withoutContentType(headers), body.some)
  }

  /**
   * Unlike the multipart path, the inbound headers are kept as they are. Because of
   * `getOrElse(None)`, a body that fails to parse as JSON is also sent as no body.
   */
  private def jsonWsRequest(
      orchestratorSrv: OrchestratorSrv,
      endpoint: String,
      method: String,
      headers: Seq[(String, String)],
      rawBody: Field
  ): Either[Throwable, WSRequest] =
    // A missing or empty JSON object body is forwarded as no body.
    orchestratorSrv.orchestratorRequest(
      endpoint,
      method,
      headers,
      FieldsParser.json.optional(rawBody).getOrElse(None).filter(_ != Json.obj())
    )

  private def buildWsRequest(
      orchestratorSrv: OrchestratorSrv,
      request: AuthenticatedRequest[_],
      rawPath: String,
      rawBody: Field
  ): Either[Throwable, WSRequest] = {
    // For example, rawPath "/flows" with query "x=1" becomes "/flows?x=1"; both branches forward
    // HEAD as GET.
    val endpoint = rawPath + querySuffixOf(request)
    if (isMultipartRequest(request))
      multipartWsRequest(orchestratorSrv, endpoint, outboundMethodOf(request), request.headers.headers, rawBody, request.queryString.keySet)
    else
      jsonWsRequest(orchestratorSrv, endpoint, outboundMethodOf(request), request.headers.headers, rawBody)
  }

  // Checks run in order and the first failure is returned before the WS request is assembled.
  private def buildForwardRequest(
      orchestratorSrv: OrchestratorSrv,
      httpContextConfig: HttpContextConfig,
      isFeatureActive: Boolean
  )(request: AuthenticatedRequest[_], rawBody: Field): Either[Throwable, WSRequest] = {
    val rawPath = rawPathOf(request, httpContextConfig)
    for {
      // Because the feature check comes first, a disabled feature gives the same not-found for
      // every path, and callers lacking permission get an authorization error before any
      // media-type error.
      _         <- ensureFeatureActive(isFeatureActive)
      route     <- ensureAllowlisted(request.method, request.path, rawPath)
      _         <- ensurePermitted(route, request)
      _         <- ensureSupportedBody(request)
      wsRequest <- buildWsRequest(orchestratorSrv, request, rawPath, rawBody)
    } yield wsRequest
  }

  // The dispatch to the orchestrator is asynchronous, so its failures are reported through the
  // returned future.
  private def dispatch(
      orchestratorSrv: OrchestratorSrv
  )(isStreaming: Boolean, wsRequest: WSRequest)(implicit authContext: AuthContext, ec: ActionExecutionContext): Future[Result] =
    // Only the final result is mapped; a failure from either call stays a failed future.
    if (isStreaming) orchestratorSrv.callStream(wsRequest).map(toStreamedResult)
    else orchestratorSrv.call(wsRequest).map(toBufferedResult)

  // A HEAD request is forwarded as a GET.
  private[controllers] def outboundMethodOf(request: RequestHeader): String =
    // Only HEAD is rewritten, matched case-insensitively; every other method is sent unchanged.
    if (request.method.equalsIgnoreCase(HttpVerbs.HEAD)) HttpVerbs.GET else request.method

  // Rebuilds a multipart body field by field, file parts being streamed from disk. Keys also present
  // in the query string are skipped, as they are already forwarded on the URL.
  private[controllers] def multipartParts(body: Field, queryParamKeys: Set[String]): List[MultipartFormData.Part[Source[ByteString, _]]] =
    body match {
      case FObject(fields) =>
        // Part order follows `fields.toList`; a body that is not an object yields no parts at all.
        fields.toList.flatMap { case (key, value) => if (queryParamKeys.contains(key)) Nil else partsOf(key, value) }
      case _ => Nil
    }

  // Flattens a field into multipart parts: nested object keys are joined with a dot and values of
  // other kinds are sent as JSON.
  private def partsOf(key: String, field: Field): List[MultipartFormData.Part[Source[ByteString, _]]] =
    field match {
      case FAny(values)               => values.toList.map(value => MultipartFormData.DataPart(key, value))
      case FString(value)             => List(MultipartFormData.DataPart(key, value))
      case FFile(filename, filepath, contentType) =>
        List(MultipartFormData.FilePart(key, filename, Some(contentType), FileIO.fromPath(filepath)))
      // Each element of a sequence becomes its own part under the same key, so tags ["a","b"]
      // gives two "tags" parts; {"meta":{"id":"x"}} gives a part named "meta.id".
      case FSeq(values)               => values.flatMap(partsOf(key, _))
      case FObject(fields)            => fields.toList.flatMap { case (subKey, value) => partsOf(s"$key.$subKey", value) }
      // Any other field kind, such as a number or boolean, is sent as its JSON text.
      case field: Field               => List(MultipartFormData.DataPart(key, field.toJson.toString))
    }

  /**
   * Shared by the entrypoint name and the missing-permission error, so both refer to the same
   * endpoint.
   */
  private[controllers] val forwardEndpointName: String = "forward to orchestrator service"
}

/**
 * HTTP controller for the orchestrator connector; `ec` is passed explicitly to the future maps
 * that build results.
 */
class OrchestratorCtrl(
    entrypoint: CapabilityEntrypoint,
    orchestratorSrv: OrchestratorSrv,
    featureManager: FeatureManager,
    httpContextConfig: HttpContextConfig,
    implicit val ec: ActionExecutionContext
) {

  import OrchestratorCtrl._

  /**
   * Needs only authentication, not the orchestrator capability, and adds no deprecation header;
   * when the feature is off it fails with the same not-found as `forward`.
   */
  def getVersion: Action[AnyContent] =
    entrypoint("get orchestrator version")
      .asyncAuth { implicit request =>
        if (featureManager.isActive(Feature.Orchestrator))
          orchestratorSrv.getVersion(request.headers.headers).map(toBufferedResult)(ec)
        else Future.failed(NotFoundError("Feature not available"))
      }

  // The whole request body is extracted as the field `rawBody`; responses are flagged as deprecated.
  def forward: Action[AnyContent] =
    entrypoint(forwardEndpointName)
      .requireCapability(OrchestratorCapabilitiesDefs.orchestrator)
      .extract("rawBody", Field.parser)
      .asyncAuth { implicit request =>
        // The key must match the name given to `extract` above.
        val rawBody = request.body("rawBody")
        // `liftTo` turns a failed check into a failed future carrying that error, so the
        // deprecation header is added only to results that reached the orchestrator.
        buildForwardRequest(orchestratorSrv, httpContextConfig, featureManager.isActive(Feature.Orchestrator))(request, rawBody)
          .liftTo[Future]
          .flatMap(dispatch(orchestratorSrv)(isStreamingRequest(request), _))
          .map(withDeprecationHeader)
      }
}
