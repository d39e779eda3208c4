/*
 * Proxies HTTP calls made under a fixed base path to an orchestrator service, gated by a feature
 * flag and, for forwarding, by a capability and manage-orchestrator permissions. forward strips
 * the HTTP context and base path from the request URI, then rebuilds the body: multipart requests
 * become form parts taken from the raw body, JSON requests keep their JSON, and other body types
 * are dropped. Requests whose Accept header asks for an event stream are relayed as a streamed
 * response, and the rest are fully buffered. Both paths copy status and headers back, except
 * headers the framework sets itself. getVersion does the same for the version endpoint with no
 * body and always buffers.
 */
package org.cyvetra.thehive.connector.orchestrator.controllers

import org.apache.pekko.stream.scaladsl.{FileIO, Source}
import org.apache.pekko.util.ByteString
import cats.syntax.all._
import org.cyvetra.scalligraph.auth.Permission
import org.cyvetra.scalligraph.controllers._
import org.cyvetra.scalligraph.NotFoundError
import org.cyvetra.thehive.CapabilityEntrypoint
import org.cyvetra.thehive.capabilities.OrchestratorCapabilitiesDefs
import org.cyvetra.thehive.connector.orchestrator.services.OrchestratorSrv
import org.cyvetra.thehive.dto.Permissions
import org.cyvetra.thehive.services.features.{Feature, FeatureManager}
import play.api.http.HeaderNames.{ACCEPT, CONTENT_TYPE}
import play.api.http._
import play.api.libs.json.Json.obj
import play.api.libs.json.JsValue
import play.api.libs.ws.WSResponse
import play.api.mvc._
import play.api.{Configuration, Logger}

import scala.concurrent.{ExecutionContext, Future}

class OrchestratorCtrl(
    entrypoint: CapabilityEntrypoint,
    orchestratorSrv: OrchestratorSrv,
    featureManager: FeatureManager,
    configuration: Configuration,
    implicit val ec: ExecutionContext
) {
  import OrchestratorCtrl._

  private val logger: Logger = Logger(getClass)

  /**
   * A root context "/" is treated as none, so the prefix built in forward is just baseUrl rather
   * than "//api/...", which could never match.
   */
  private val httpContext: Option[String] = configuration.getOptional[String]("play.http.context").filterNot(_ == "/")
  private val orchestratorPermissions: Seq[Permission] =
    Permissions.manageOrchestrator.map(_.permission).toSeq

  def getVersion: Action[AnyContent] =
    entrypoint("get orchestrator version")
      .asyncAuth { implicit req: AuthenticatedRequest[AnyContent] =>
        for {
          // When the feature is inactive the future fails with NotFoundError, so no request is
          // built or sent; the predicate ignores the request itself.
          _       <- Future.successful(req).ensure(NotFoundError("Feature not available"))(_ => featureManager.isActive(Feature.Orchestrator))
          request <- Future.fromTry(orchestratorSrv.orchestratorRequest(s"/version", HttpVerbs.GET, req.headers.headers, Option.empty[MultipartBody]))
          result  <- orchestratorSrv.call(request)
        } yield toBufferedResult(result)
      }

  private def isStreamingRequest(request: Request[_]): Boolean =
    request.headers.get(ACCEPT).exists(_.contains(MimeTypes.EVENT_STREAM))

  /**
   * Only the first value of each header survives, so repeated headers collapse to one. Names are
   * lower-cased before the check, so "Content-Length" is dropped too, because Play derives these
   * headers from the entity.
   */
  private def filterHeaders(headers: Map[String, scala.collection.Seq[String]]): Map[String, String] =
    headers.collect {
      case (k, v) if v.nonEmpty && !autoSetHeaders.contains(k.toLowerCase) => k -> v.head
    }

  private def toStreamedResult(response: WSResponse): Result = {
    val headers     = filterHeaders(response.headers)
    // The content type is passed to the entity separately because filterHeaders has already
    // removed it from the header map.
    val contentType = response.headers.get(CONTENT_TYPE).flatMap(_.headOption)
    Result(
      ResponseHeader(response.status, headers),
      HttpEntity.Streamed(
        response.bodyAsSource,
        None,
        contentType
      )
    )
  }

  private def toBufferedResult(response: WSResponse): Result = {
    val headers = filterHeaders(response.headers)
    Result(
      ResponseHeader(response.status, headers),
      HttpEntity.Strict(response.bodyAsBytes, Some(response.contentType))
    )
  }

  def forward: Action[AnyContent] =
    entrypoint("forward to orchestrator service")
      .requireCapability(new Capability(OrchestratorCapabilitiesDefs.orchestrator))
      .extract("body", FieldsParser.json.optional)
      .extract("rawBody", Field.parser)
      .asyncAuthPermitted(orchestratorPermissions) { implicit req =>
        // multipartParts skips any raw-body key that also appears in the query string, so those
        // keys are not sent again as form parts.
        val queryParamKeys = req.queryString.keySet
        for {
          _ <- Future.successful(req).ensure(NotFoundError("Feature not available"))(_ => featureManager.isActive(Feature.Orchestrator))
          // request to be sent to the orchestrator
          orchestratorRequest <- {
            // For example, with context "/thehive" and URI
            // "/thehive/api/v1/connector/orchestrator/jobs?x=1", the endpoint is "/jobs?x=1". The
            // query string is kept because it is part of the URI.
            val endpoint = req.uri.stripPrefix(s"${httpContext.getOrElse("")}$baseUrl")
            if (isMultipartRequest(req)) {
              val body: MultipartBody = Source(multipartParts(req.body("rawBody"), queryParamKeys))
              // The incoming Content-Type carries the client's multipart boundary, which would not
              // match the rebuilt body, so it is removed here.
              Future.fromTry(orchestratorSrv.orchestratorRequest(endpoint, req.method, withoutContentType(req.headers.headers), body.some))
            } else {
              if (req.hasBody && !isJsonRequest(req))
                logger.warn(
                  s"Request body of type ${req.contentType.getOrElse("unknown")} cannot be forwarded to the orchestrator, it is dropped"
                )
              val maybeBody: Option[JsValue] = req.body("body")
              Future.fromTry(
                orchestratorSrv
                  .orchestratorRequest(endpoint, req.method, req.headers.headers, maybeBody.filter(_ != obj()))
              )
            }
          }
          result <-
            if (isStreamingRequest(req))
              orchestratorSrv.callStream(orchestratorRequest).map(toStreamedResult)
            else
              orchestratorSrv.call(orchestratorRequest).map(toBufferedResult)
        } yield result
      }
}

object OrchestratorCtrl {
  val autoSetHeaders  = List("content-type", "transfer-encoding", "content-length")
  val baseUrl: String = "/api/v1/connector/orchestrator"

  private val multipartMediaType          = "multipart/form-data"
  private val jsonMediaTypes: Set[String] = Set(MimeTypes.JSON, "text/json")

  /**
   * Compares the media type ignoring case, so a differently cased "Multipart/Form-Data" still
   * counts as multipart.
   */
  private[controllers] def isMultipartRequest(request: RequestHeader): Boolean = request.contentType.exists(_.equalsIgnoreCase(multipartMediaType))

  private def isJsonRequest(request: RequestHeader): Boolean =
    request.contentType.exists(contentType => jsonMediaTypes.exists(contentType.equalsIgnoreCase))

  private[controllers] def withoutContentType(headers: Seq[(String, String)]): Seq[(String, String)] =
    headers.filterNot { case (name, _) => name.equalsIgnoreCase(HeaderNames.CONTENT_TYPE) }

  private type MultipartBody = Source[MultipartFormData.Part[Source[ByteString, _]], _]

  private[controllers] def multipartParts(body: Field, queryParamKeys: Set[String]): List[MultipartFormData.Part[Source[ByteString, _]]] =
    body match {
      case fields: FObject =>
        fields.fields.toList.flatMap {
          case (key, _) if queryParamKeys.contains(key) => Nil
          case (key, value)                             => partsOf(key, value)
        }
      // A raw body that is not an object gives no parts, so the multipart request is forwarded
      // with an empty body.
      case _ => Nil
    }

  // nested objects are flattened into dotted keys
  private def partsOf(key: String, field: Field): List[MultipartFormData.Part[Source[ByteString, _]]] =
    // For example, {"a":{"b":"x"}} becomes a part "a.b"=x, and each element of a sequence becomes
    // its own part under the same key.
    field match {
      case FAny(values) => values.toList.map(value => MultipartFormData.DataPart(key, value))
      case FString(value) =>
        List(MultipartFormData.DataPart(key, value))
      case FFile(filename, filepath, contentType) =>
        List(MultipartFormData.FilePart(key, filename, Some(contentType), FileIO.fromPath(filepath)))
      case FSeq(values) => values.flatMap(partsOf(key, _))
      case FObject(fields) =>
        fields.toList.flatMap { case (subKey, value) => partsOf(s"$key.$subKey", value) }
      // Any other field kind is sent as a data part holding its JSON text.
      case other => List(MultipartFormData.DataPart(key, other.toJson.toString()))
    }
}
