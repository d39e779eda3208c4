/*
 * Builds requests to an orchestrator's /api/v1 endpoints, signs them with a JWT from
 * OrchestratorJwtSrv, and sends them. The base URL and signing key are read from configuration on
 * every call, so a missing value fails that call with BadConfigurationError rather than failing at
 * startup. User requests are signed with the caller's organisation id, which is looked up
 * asynchronously. Version probing signs as the system context instead. testConnection checks a
 * candidate URL and key and reports the outcome as data instead of failing.
 */
package org.cyvetra.thehive.connector.flow.services

import org.cyvetra.scalligraph.auth.AuthContext
import org.cyvetra.scalligraph.{ActionExecutionContext, BadConfigurationError}
import org.cyvetra.thehive.connector.flow.dto.{TestOrchestratorConnectionInput, TestOrchestratorConnectionOutput}
import org.cyvetra.thehive.flow.config.{ForGettingOrchestratorSigningKey, OrchestratorConfigSrv}
import org.cyvetra.thehive.services.{LocalUserSrv, OrganisationService}
import cats.Id
import cats.implicits._
import play.api.http.HttpVerbs
import play.api.libs.json.JsValue
import play.api.libs.ws.{BodyWritable, WSClient, WSRequest, WSResponse}
import play.api.Logger

import scala.concurrent.duration.Duration
import scala.concurrent.{ExecutionContext, Future}
import scala.util.control.NonFatal

object OrchestratorSrv {
  /**
   * Raised by testConnection when neither the input nor the configuration supplies a signing key.
   */
  case class SigningKeyError() extends Throwable

  // Headers of the incoming request that are never forwarded to the orchestrator
  private[services] val forwardedRequestHeadersBlocklist: Set[String] =
    // Matching lowercases the incoming name, so every entry here must stay lowercase to take
    // effect.
    Set("host", "content-length", "authorization", "connection", "keep-alive", "te", "trailer", "transfer-encoding", "upgrade")

  private[services] def filterForwardedHeaders(headers: Seq[(String, String)]): Seq[(String, String)] =
    // Keeps the original order and casing of the headers that pass; for example, ("Host","a") and
    // ("Accept","b") leave only ("Accept","b").
    headers.filterNot { case (k, _) => forwardedRequestHeadersBlocklist.contains(k.toLowerCase) }
}

class OrchestratorSrv(
    organisationService: OrganisationService[Future],
    orchestratorConfigSrv: OrchestratorConfigSrv,
    forGettingOrchestratorSigningKey: ForGettingOrchestratorSigningKey,
    forMakingHttpRequests: ForMakingHttpRequests,
    client: WSClient,
    jwtSrv: OrchestratorJwtSrv
) {
  import OrchestratorSrv.SigningKeyError

  private val logger                                                               = Logger(getClass)
  private def getOrchestratorConfiguration: Either[BadConfigurationError, (
      String,
      String
  )]                                                                               = {
    val maybeUrl        = orchestratorConfigSrv.getOrchestratorUrl
    val maybeSigningKey = forGettingOrchestratorSigningKey.getSigningKey
    // Collects the labels whose value is None; with both absent, the error reads "missing base URL
    // and signing key".
    val missing         = List("base URL" -> maybeUrl, "signing key" -> maybeSigningKey).collect { case (s, None) =>
      s
    }

    // The result is Right only when both options are defined.
    Either
      .fromOption(
        (maybeUrl, maybeSigningKey).mapN((_, _)),
        BadConfigurationError(s"Orchestrator is not configured: missing ${missing.mkString(" and ")}")
      )
  }

  def adminSignRequest(
      request: WSRequest,
      baseUrl: String,
      key: String
  ): Either[Throwable, WSRequest]                                                       =
    jwtSrv.signAsAdmin(request, baseUrl, key)

  private def signRequest(
      request: WSRequest,
      baseUrl: String,
      key: String,
      orgId: String
  )(implicit authContext: AuthContext): Either[Throwable, WSRequest]                    =
    jwtSrv.signAsUser(request, baseUrl, key, orgId, authContext)

  /**
   * Looks up the organisation id first, then signs; a Left from signing becomes a failed Future
   * through liftTo.
   */
  private def signRequest(
      request: WSRequest,
      baseUrl: String,
      key: String
  )(implicit authContext: AuthContext, executionContext: ExecutionContext): Future[WSRequest]          =
    organisationService
      .organisationId(authContext)
      .map(orgId => jwtSrv.signAsUser(request, baseUrl, key, orgId.toString, authContext))
      .flatMap(_.liftTo[Future])

  private def addJwtHeader(
      request: WSRequest
  )(implicit authContext: AuthContext, executionContext: ExecutionContext): Future[WSRequest] = {
    // Logging happens before the configuration check, so a request is logged even when it then
    // fails for missing configuration.
    logger.info(s"Forwarding request to orchestrator: ${request.method} ${request.url}")
    logger.debug(s"with headers: ${request.headers.mkString(" / ")} and body: ${request.body}")
    // The map yields Either[error, Future[request]]; sequence flips it to Future[Either], and
    // liftTo turns a configuration error into a failed Future.
    getOrchestratorConfiguration
      .map { case (url, key) =>
        signRequest(request, url, key)
      }
      .sequence
      .flatMap(_.liftTo[Future])
  }

  def call(
      request: WSRequest
  )(implicit authContext: AuthContext, executionContext: ExecutionContext): Future[WSResponse]       =
    // Sending goes through forMakingHttpRequests, unlike callStream, which streams the signed
    // request directly.
    addJwtHeader(request).flatMap(forMakingHttpRequests.execute)

  def callStream(
      request: WSRequest
  )(implicit authContext: AuthContext, executionContext: ExecutionContext): Future[WSResponse]       =
    // An infinite request timeout keeps long-lived streamed responses from being cut off.
    addJwtHeader(request).flatMap(_.withRequestTimeout(Duration.Inf).stream())

  /**
   * Signs with the system auth context's organisation, so no organisation lookup is needed, and
   * sends with the request's own execute.
   */
  def probeVersion()(implicit ec: ExecutionContext): Future[WSResponse]                              =
    LocalUserSrv
      .systemAuthContextAsync { implicit systemAuthContext =>
        (for {
          request       <- orchestratorRequest[JsValue]("/version", HttpVerbs.GET, Nil, None)
          urlAndKey     <- getOrchestratorConfiguration
          signedRequest <- signRequest(request, urlAndKey._1, urlAndKey._2, systemAuthContext.organisation.value)
        } yield signedRequest)
          .liftTo[Future]
          .flatMap(_.execute())
      }

  def getVersion(
      requestHeaders: Seq[(String, String)]
  )(implicit ec: ActionExecutionContext, authContext: AuthContext): Future[WSResponse] =
    orchestratorRequest("/version", HttpVerbs.GET, requestHeaders)
      .liftTo[Future]
      .flatMap(call)

  /**
   * Takes the base URL as an argument and never reads configuration, so it can target a URL that
   * is not saved yet; redirects are not followed.
   */
  def buildRequest(url: String, endpoint: String, method: String, headers: Seq[(String, String)] = List.empty): WSRequest =
    client
      .url(s"$url/api/v1$endpoint")
      .withHttpHeaders(OrchestratorSrv.filterForwardedHeaders(headers): _*)
      .withMethod(method)
      .withFollowRedirects(false)

  def orchestratorRequest[T: BodyWritable](
      endpoint: String,
      method: String,
      headers: Seq[(String, String)],
      body: Option[T] = None
  ): Either[Throwable, WSRequest]                                                    =
    getOrchestratorConfiguration
      .map { case (url, _) =>
        client
          .url(s"$url/api/v1$endpoint")
          .withHttpHeaders(OrchestratorSrv.filterForwardedHeaders(headers): _*)
          .withMethod(method)
          .withFollowRedirects(false)
          .pure[Id]
          .map(req => body.fold(req)(b => req.withBody(b)))
      }

  def testConnection(input: TestOrchestratorConnectionInput)(implicit
      authContext: AuthContext,
      executionContext: ExecutionContext
  ): Future[TestOrchestratorConnectionOutput] = {
    // Only whitespace is trimmed, so a trailing slash survives: "host/" produces
    // "host//api/v1/version".
    val url     = input.url.value.trim
    val request = buildRequest(url, "/version", HttpVerbs.GET)
    // A trimmed key from the input takes precedence over the configured key.
    input.signingKey.map(_.value.trim).orElse(forGettingOrchestratorSigningKey.getSigningKey) match {
      case Some(signingKey) =>
        signRequest(request, url, signingKey)
          .flatMap(forMakingHttpRequests.execute)
          .map { response =>
            // Only 2xx counts as success; a 3xx is reported as failure because redirects are not
            // followed.
            if (response.status >= 200 && response.status < 300) {
              TestOrchestratorConnectionOutput(success = true, statusCode = Some(response.status), message = None)
            } else {
              TestOrchestratorConnectionOutput(success = false, statusCode = Some(response.status), message = Some(response.statusText))
            }
          }
          .recover { case NonFatal(_) =>
            TestOrchestratorConnectionOutput(success = false, statusCode = None, message = s"Orchestrator is not reachable at $url".some)
          }
      // With no key available the Future fails instead of returning an output.
      case None => Future.failed(SigningKeyError())
    }
  }
}

/**
 * Default sender; it simply executes the request.
 */
class WSRequestMaker extends ForMakingHttpRequests {
  override def execute(request: WSRequest): Future[WSResponse] = request.execute()
}

/**
 * Seam for sending requests, used by call and testConnection so the transport can be replaced.
 */
trait ForMakingHttpRequests {
  def execute(request: WSRequest): Future[WSResponse]
}
