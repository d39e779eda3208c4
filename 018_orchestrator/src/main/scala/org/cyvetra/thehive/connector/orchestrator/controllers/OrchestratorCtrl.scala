/*
 * Proxies HTTP calls under the orchestrator base URL to an external orchestrator service through
 * OrchestratorSrv. Each action first fails with NotFoundError when the Orchestrator feature is
 * inactive. It then builds a request from the incoming path, method, headers and optional JSON
 * body. Finally it turns the WS response into a Play result, streamed for event-stream clients and
 * buffered otherwise.
 */
package org.cyvetra.thehive.connector.orchestrator.controllers

import cats.syntax.all._
import org.cyvetra.scalligraph.NotFoundError
import org.cyvetra.scalligraph.auth.Permission
import org.cyvetra.scalligraph.controllers.{Capability, FieldsParser}
import org.cyvetra.thehive.CapabilityEntrypoint
import org.cyvetra.thehive.capabilities.OrchestratorCapabilitiesDefs
import org.cyvetra.thehive.connector.orchestrator.services.OrchestratorSrv
import org.cyvetra.thehive.dto.Permissions
import org.cyvetra.thehive.services.features.{Feature, FeatureManager}
import play.api.http.HttpVerbs.GET
import play.api.http.{HeaderNames, HttpEntity, MimeTypes}
import play.api.libs.json.{JsValue, Json}
import play.api.libs.ws.WSResponse
import play.api.mvc._
import play.api.Configuration

import scala.concurrent.{ExecutionContext, Future}

object OrchestratorCtrl {
  // Some header are already added by akka ws or play
  val autoSetHeaders: List[String] = List("content-type", "transfer-encoding", "content-length")
  val baseUrl                      = "/api/v1/connector/orchestrator"
}

class OrchestratorCtrl(
    entrypoint: CapabilityEntrypoint,
    orchestratorSrv: OrchestratorSrv,
    featureManager: FeatureManager,
    configuration: Configuration,
    implicit val ec: ExecutionContext
) {

  // Keep the first value of each header, except those set automatically by Play or the WS client
  private def filterHeaders(headers: Map[String, scala.collection.Seq[String]]): Map[String, String] =
    headers.collect {
      // Names are lowercased before the check, so "Content-Type" is dropped as well. Any values
      // after the first for a header are lost, and v.head is safe only because of the nonEmpty
      // guard.
      case (k, v) if v.nonEmpty && !OrchestratorCtrl.autoSetHeaders.contains(k.toLowerCase) => k -> v.head
    }

  private def toStreamedResult(response: WSResponse): Result = {
    val headers: Map[String, String] = filterHeaders(response.headers)
    // The content type is read from the raw headers because filterHeaders has removed it. The None
    // length leaves the streamed body without a declared size.
    val contentType: Option[String]  = response.headers.get(HeaderNames.CONTENT_TYPE).flatMap(_.headOption)
    Result(
      header = ResponseHeader(response.status, headers),
      body = HttpEntity.Streamed(response.bodyAsSource, None, contentType)
    )
  }

  private def toBufferedResult(response: WSResponse): Result = {
    val headers: Map[String, String] = filterHeaders(response.headers)
    Result(
      header = ResponseHeader(response.status, headers),
      body = HttpEntity.Strict(response.bodyAsBytes, Some(response.contentType))
    )
  }

  private def isStreamingRequest(request: Request[_]): Boolean = request.headers.get(HeaderNames.ACCEPT).exists(_.contains(MimeTypes.EVENT_STREAM))

  // GET /api/v1/connector/orchestrator/version
  def getVersion: Action[AnyContent] =
    // This action needs only authentication, with no capability or manage-orchestrator permission,
    // unlike forward.
    entrypoint("get orchestrator version")
      .asyncAuth { implicit request =>
        for {
          _ <-
            Future
              .successful(request)
              .ensure(NotFoundError("Feature not available"))(_ => featureManager.isActive(Feature.Orchestrator))
          orchestratorRequest = orchestratorSrv.orchestratorRequest("/version", GET, request.headers.headers, None)
          response <- orchestratorSrv.call(orchestratorRequest)
        } yield toBufferedResult(response)
      }

  private val orchestratorPermissions: Seq[Permission] = Permissions.manageOrchestrator.map(_.permission).toSeq
  /**
   * A context of "/" is treated as none. Otherwise the prefix would become "//api/v1/..." and
   * would never match the incoming uri.
   */
  private val httpContext: Option[String]              = configuration.getOptional[String]("play.http.context").filterNot(_ == "/")

  def forward: Action[AnyContent] =
    entrypoint("forward to orchestrator service")
      .requireCapability(Capability(OrchestratorCapabilitiesDefs.orchestrator))
      .extract("body", FieldsParser.json.optional)
      .asyncAuthPermitted(orchestratorPermissions: _*) { implicit request =>
        for {
          _ <-
            Future
              .successful(request)
              .ensure(NotFoundError("Feature not available"))(_ => featureManager.isActive(Feature.Orchestrator))
          maybeBody: Option[JsValue] = request.body("body")
          orchestratorRequest = orchestratorSrv.orchestratorRequest(
            endpoint = request.uri.stripPrefix(httpContext.getOrElse("") + OrchestratorCtrl.baseUrl),
            method = request.method,
            headers = request.headers.headers,
            maybeBody = maybeBody.filter(_ != Json.obj()) // When Json is empty, consider that there is no body
          )
          result <-
            if (isStreamingRequest(request))
              // callStream's response is mapped to a chunked Play result, so event-stream data is
              // relayed without buffering.
              orchestratorSrv.callStream(orchestratorRequest).map(toStreamedResult)
            else
              orchestratorSrv.call(orchestratorRequest).map(toBufferedResult)
        } yield result
      }
}
