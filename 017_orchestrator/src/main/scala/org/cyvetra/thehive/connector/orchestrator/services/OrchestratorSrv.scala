/*
 * Builds requests to an orchestrator's /api/v1 endpoints, signs them with a JWT from
 * OrchestratorJwtSrv and sends them. The base URL comes from OrchestratorConfigSrv and the signing
 * key from ForGettingOrchestratorSigningKey, and both are read afresh on each use, so a missing
 * setting fails only that call, with BadConfigurationError. Callers build a request with
 * orchestratorRequest or buildRequest, then pass it to call or callStream, which sign it for the
 * caller's organisation and send it. probeVersion and testConnection chain these steps themselves:
 * the first runs under the system auth context, and the second uses a URL and an optional key
 * given by the user.
 */
package org.cyvetra.thehive.connector.orchestrator.services

import cats.syntax.all._
import org.cyvetra.scalligraph.auth.AuthContext
import org.cyvetra.scalligraph.{BadConfigurationError, RichOption}
import org.cyvetra.thehive.connector.orchestrator.dto.{TestOrchestratorConnectionInput, TestOrchestratorConnectionOutput}
import org.cyvetra.thehive.connector.orchestrator.services.OrchestratorSrv._
import org.cyvetra.thehive.orchestrator.config.{ForGettingOrchestratorSigningKey, OrchestratorConfigSrv}
import org.cyvetra.thehive.services.LocalUserSrv
import org.cyvetra.thehive.services.OrganisationService
import play.api.Logger
import play.api.http.HttpVerbs
import play.api.libs.json.JsValue
import play.api.libs.ws._

import scala.concurrent.duration.Duration
import scala.concurrent.{ExecutionContext, Future}
import scala.util.control.NonFatal
import scala.util.{Failure, Try}

class OrchestratorSrv(
    organisationService: OrganisationService[Future],
    orchestratorConfigSrv: OrchestratorConfigSrv,
    forGettingOrchestratorSigningKey: ForGettingOrchestratorSigningKey,
    forMakingHttpRequests: ForMakingHttpRequests,
    client: WSClient,
    jwtSrv: OrchestratorJwtSrv
) {

  private val logger = Logger(getClass)

  /**
   * Yields both values only when both are set. Otherwise the message names what is absent: with
   * neither set it reads "missing base URL and signing key", and with only the key absent it reads
   * "missing signing key".
   */
  private def getOrchestratorConfiguration: Try[(String, String)] = {
    val maybeUrl: Option[String]        = orchestratorConfigSrv.getOrchestratorUrl()
    val maybeSigningKey: Option[String] = forGettingOrchestratorSigningKey.getSigningKey()
    val missing = (List(("base URL", maybeUrl), ("signing key", maybeSigningKey)) collect {
      case (label, None) => label
    }).mkString(" and ")
    (maybeUrl, maybeSigningKey)
      .mapN((_, _))
      .toTry(
        Failure(
          BadConfigurationError(s"Orchestrator is not configured: missing $missing")
        )
      )
  }

  def adminSignRequest(request: WSRequest, baseUrl: String, key: String): Try[WSRequest] =
    jwtSrv.signAsAdmin(request, baseUrl, key)

  private def signRequest(request: WSRequest, baseUrl: String, key: String, orgId: String)(implicit
      authContext: AuthContext
  ): Try[WSRequest] =
    jwtSrv.signAsUser(request, baseUrl, key, orgId, authContext)

  /**
   * Looks up the caller's organisation id asynchronously, then signs as that user. A signing
   * failure becomes a failed Future.
   */
  private def signRequest(request: WSRequest, baseUrl: String, key: String)(implicit
      authContext: AuthContext,
      executionContext: ExecutionContext
  ): Future[WSRequest] =
    organisationService
      .organisationId(authContext)
      .map(orgId => jwtSrv.signAsUser(request, baseUrl, key, orgId.toString, authContext))
      .flatMap(Future.fromTry)

  /**
   * Turns the Try of configuration inside out with sequence. A missing setting becomes a failed
   * Future before any organisation lookup; otherwise the Future of the signed request is returned.
   */
  private def addJwtHeader(request: WSRequest)(implicit authContext: AuthContext, executionContext: ExecutionContext): Future[WSRequest] = {
    logger.info(s"Forwarding request to orchestrator: ${request.method} ${request.url}")
    logger.debug(s"with headers: ${request.headers.mkString(" / ")} and body: ${request.body}")
    getOrchestratorConfiguration
      .map {
        case (url, key) =>
          signRequest(request, url, key)
      }
      .sequence
      .flatMap(Future.fromTry)
  }

  def call(request: WSRequest)(implicit authContext: AuthContext, executionContext: ExecutionContext): Future[WSResponse] =
    // Sends through forMakingHttpRequests, so tests or other transports can replace the real
    // client.
    addJwtHeader(request).flatMap(forMakingHttpRequests.execute)

  def callStream(request: WSRequest)(implicit authContext: AuthContext, executionContext: ExecutionContext): Future[WSResponse] =
    // Drops the request timeout and streams directly, without going through forMakingHttpRequests,
    // so long responses can be read as they arrive.
    addJwtHeader(request).flatMap(_.withRequestTimeout(Duration.Inf).stream())

  def probeVersion()(implicit ec: ExecutionContext): Future[WSResponse] =
    // Uses the system organisation value as the org id instead of looking one up. Configuration is
    // read twice: once to build the URL and once for the key.
    LocalUserSrv.systemAuthContextAsync { implicit systemAuthContext =>
      Future
        .fromTry(
          orchestratorRequest[JsValue]("/version", HttpVerbs.GET, Nil, None)
            .flatMap { request =>
              getOrchestratorConfiguration.flatMap {
                case (url, key) =>
                  signRequest(request, url, key, systemAuthContext.organisation.value)
              }
            }
        )
        .flatMap(_.execute())
    }

  /**
   * Unlike orchestratorRequest, takes the base URL as an argument and sets no body, which lets
   * testConnection probe a URL that is not yet stored; for example, base u and endpoint "/version"
   * give "u/api/v1/version".
   */
  def buildRequest(
      url: String,
      endpoint: String,
      method: String,
      headers: Seq[(String, String)] = List.empty
  ): WSRequest =
    client
      .url(s"$url/api/v1$endpoint")
      .withHttpHeaders(filterForwardedHeaders(headers): _*)
      .withMethod(method)

  def orchestratorRequest[T: BodyWritable](
      endpoint: String,
      method: String,
      headers: Seq[(String, String)],
      maybeBody: Option[T]
  ): Try[WSRequest] =
    getOrchestratorConfiguration
      .map {
        case (url, _) =>
          val req = client
            .url(s"$url/api/v1$endpoint")
            .withHttpHeaders(filterForwardedHeaders(headers): _*)
            .withMethod(method)
          // With None, the request is sent without a body.
          maybeBody.fold(req)(body => req.withBody(body))
      }

  def testConnection(input: TestOrchestratorConnectionInput)(implicit
      authContext: AuthContext,
      executionContext: ExecutionContext
  ): Future[TestOrchestratorConnectionOutput] = {
    val url     = input.url.trim
    val request = buildRequest(url, s"/version", HttpVerbs.GET)
    (input.signingKey.map(_.value.trim) orElse forGettingOrchestratorSigningKey.getSigningKey()) match {
      // A key given in the input, trimmed, takes precedence over the stored one.
      case Some(signingKey) =>
        signRequest(request, url, signingKey)
          .flatMap(forMakingHttpRequests.execute)
          .map { response =>
            // Any status outside 200 to 299 counts as not connected and carries the status text;
            // for example, 401 gives connected = false with 401 and its text.
            if (response.status < 200 || response.status >= 300) {
              TestOrchestratorConnectionOutput(connected = false, Some(response.status), Some(response.statusText))
            } else
              TestOrchestratorConnectionOutput(connected = true, Some(response.status), None)
          }
          .recover {
            // Any non-fatal failure, whether in the organisation lookup, signing or the network,
            // becomes a not-reachable result rather than a failed Future.
            case NonFatal(_) =>
              TestOrchestratorConnectionOutput(connected = false, None, Some(s"Orchestrator is not reachable at $url"))
          }
      // The Future fails only when neither the input nor storage holds a key.
      case None => Future.failed(SigningKeyError())
    }
  }
}

object OrchestratorSrv {

  case class SigningKeyError() extends Throwable

  // add here any other headers that should not be sent to the orchestrator service
  private[services] val forwardedRequestHeadersBlocklist = Set("host", "content-length", "authorization")

  /**
   * The blocklist entries are lowercase, so lowercasing each name makes the match
   * case-insensitive; for example, "Authorization" and "Content-Length" are dropped while "Accept"
   * passes.
   */
  private[services] def filterForwardedHeaders(headers: Seq[(String, String)]): Seq[(String, String)] =
    headers.filterNot { case (k, _) => forwardedRequestHeadersBlocklist.contains(k.toLowerCase) }
}
