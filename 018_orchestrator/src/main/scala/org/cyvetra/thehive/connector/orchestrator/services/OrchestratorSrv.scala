/*
 * Builds HTTP requests to an orchestrator service and sends them with a one-minute HS256 JWT as a
 * Bearer token. A caller first builds the request with orchestratorRequest, then passes it to call
 * or callStream, and both sign it through addJwtHeader. addJwtHeader fetches the organisation id
 * and puts the user, the permissions and the request path into the token. The signing key and base
 * URL are read once from configuration when the service is created.
 */
package org.cyvetra.thehive.connector.orchestrator.services

import java.net.URI
import java.util.Date

import com.nimbusds.jose.crypto.MACSigner
import com.nimbusds.jose.{JWSAlgorithm, JWSHeader}
import com.nimbusds.jwt.{JWTClaimsSet, SignedJWT}
import org.apache.commons.lang3.time.DateUtils
import org.cyvetra.scalligraph.auth.AuthContext
import org.cyvetra.scalligraph.services.config.ApplicationConfig
import org.cyvetra.thehive.services.OrganisationService
import play.api.http.HeaderNames
import play.api.libs.ws.{BodyWritable, WSClient, WSRequest, WSResponse}
import play.api.Logger

import scala.concurrent.duration.Duration
import scala.concurrent.{ExecutionContext, Future}
import scala.util.Try

import cats.implicits._
import cats.Id

class OrchestratorSrv(
    applicationConfig: ApplicationConfig,
    organisationService: OrganisationService[Future],
    client: WSClient
) {

  import OrchestratorSrv._

  private val logger: Logger     = Logger(getClass)
  /**
   * Both settings are read with get, so creating the service fails if either one is missing.
   */
  private val signingKey: String = applicationConfig.configuration.get[String]("orchestrator.jwt_signing_key")
  private val url: String        = applicationConfig.configuration.get[String]("orchestrator.url")
  /**
   * MACSigner rejects keys shorter than 256 bits, so a short key also makes creation fail.
   */
  val macSigner                  = new MACSigner(signingKey)

  private def addJwtHeader(request: WSRequest)(implicit authContext: AuthContext, executionContext: ExecutionContext): Future[WSRequest] = {
    logger.info(s"Forwarding request to orchestrator: ${request.method} ${request.url}")
    logger.debug(s"with headers: ${request.headers.mkString(" / ")} and body: ${request.body}")
    ().pure[Future] >> {
      // The organisation id is fetched through the organisation service rather than taken from `authContext`
      organisationService
        .organisationId(authContext)
        .flatMap { organisation =>
          // If the URL cannot be parsed, the raw URL with its query is used instead. A signing
          // failure gives a Failure, which the next step turns into a failed Future.
          Future(
            generateJwt(macSigner)(strippedUrl(request.url).getOrElse(request.url).diff(url), organisation.toString)
              .map(bearerStr => request.addHttpHeaders(HeaderNames.AUTHORIZATION -> s"Bearer $bearerStr"))
          )
        }
        .flatMap(result => Future.fromTry(result))
    }
  }

  def call(request: WSRequest)(implicit authContext: AuthContext, executionContext: ExecutionContext): Future[WSResponse] =
    addJwtHeader(request).flatMap(_.execute())

  def callStream(request: WSRequest)(implicit authContext: AuthContext, executionContext: ExecutionContext): Future[WSResponse] =
    // The infinite timeout keeps long streamed responses from being cut off by the default request
    // timeout.
    addJwtHeader(request).flatMap(_.withRequestTimeout(Duration.Inf).stream())

  def orchestratorRequest[T: BodyWritable](endpoint: String, method: String, headers: Seq[(String, String)], maybeBody: Option[T]): WSRequest =
    client
      .url(s"$url/api/v1$endpoint")
      .withHttpHeaders(headers: _*)
      .withMethod(method)
      .pure[Id]
      .map(req => maybeBody.fold(req)(body => req.withBody[T](body)))
}

object OrchestratorSrv {
  private val tokenHeader = new JWSHeader(JWSAlgorithm.HS256)

  def generateJwt(macSigner: MACSigner)(endpoint: String, orgId: String)(implicit authContext: AuthContext): Try[String] = {
    val now = new Date()
    val claimsSet = new JWTClaimsSet.Builder()
      .subject(authContext.userId)
      .issuer("thehive")
      .issueTime(now)
      .notBeforeTime(now)
      .expirationTime(DateUtils.addMinutes(now, 1))
      .claim("organisation", orgId)
      .claim("permissions", authContext.permissions.toArray)
      .claim("requestPath", endpoint)
      .build()
    // Signing and serializing run inside Try, so their exceptions come back as Failure instead of
    // being thrown.
    Try(
      new SignedJWT(tokenHeader, claimsSet).pure[Id].flatTap(_.sign(macSigner)).flatMap(_.serialize)
    )
  }

  def strippedUrl(url: String): Try[String] = Try {
    val uri = new URI(url)
    new URI(
      uri.getScheme,
      uri.getAuthority,
      uri.getPath,
      null, // Ignore the query part of the input url
      uri.getFragment
    ).toString
  }
}
