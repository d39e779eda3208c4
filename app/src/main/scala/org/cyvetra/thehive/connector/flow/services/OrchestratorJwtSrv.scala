/*
 * Signs outgoing HTTP requests with HS256 JWTs that last one minute and are bound to the path
 * being called. Both public entry points share one pipeline. They first derive that path by
 * dropping the query and stripping the base URL, then build claims on a common base, sign them
 * with the shared MAC key and add the result as a Bearer Authorization header. Any parse or
 * signing failure comes back as a Left instead of being thrown.
 */
package org.cyvetra.thehive.connector.flow.services

import cats.syntax.either._
import com.nimbusds.jose.JWSAlgorithm.HS256
import com.nimbusds.jose.JWSHeader
import com.nimbusds.jose.crypto.MACSigner
import com.nimbusds.jwt.{JWTClaimsSet, SignedJWT}
import org.apache.commons.lang3.time.DateUtils
import org.cyvetra.scalligraph.auth.AuthContext
import org.cyvetra.thehive.dto.Permissions
import org.cyvetra.thehive.utils.BearerToken
import play.api.http.HeaderNames
import play.api.libs.ws.WSRequest

import java.net.{URI, URISyntaxException}
import java.time.Clock
import java.util.Date

class OrchestratorJwtSrv(clock: Clock) {
  /**
   * One HS256 header is reused for every token, since it carries only the algorithm.
   */
  private val header = new JWSHeader(HS256)

  def signAsUser(request: WSRequest, baseUrl: String, signingKey: String, orgId: String, authContext: AuthContext): Either[Throwable, WSRequest] =
    for {
      requestPath <- requestPathOf(request.url, baseUrl)
      token       <- buildUserToken(requestPath, signingKey, orgId, authContext)
    } yield attachToken(request, token)

  def signAsAdmin(request: WSRequest, baseUrl: String, signingKey: String): Either[Throwable, WSRequest] =
    for {
      requestPath <- requestPathOf(request.url, baseUrl)
      token       <- buildAdminToken(requestPath, signingKey)
    } yield attachToken(request, token)

  private def attachToken(request: WSRequest, token: String): WSRequest =
    request.addHttpHeaders(HeaderNames.AUTHORIZATION -> BearerToken(token))

  /**
   * The user token carries the caller's user id as subject and that user's permissions array.
   */
  private[services] def buildUserToken(requestPath: String, signingKey: String, orgId: String, authContext: AuthContext): Either[Throwable, String] =
    sign(
      signingKey,
      baseClaims(requestPath, orgId)
        .subject(authContext.userId)
        .claim("permissions", authContext.permissions.toArray)
        .build
    )

  /**
   * The admin token uses "admin" as organisation, has no subject and grants exactly two fixed
   * permissions.
   */
  private[services] def buildAdminToken(requestPath: String, signingKey: String): Either[Throwable, String] =
    sign(
      signingKey,
      baseClaims(requestPath, "admin")
        .claim(
          "permissions",
          Array[Object](Permissions.writeWorkflows.permission, Permissions.orchestratorLicense.permission)
        )
        .build
    )

  /**
   * The token issue time and not-before time are both the injected clock's instant. Expiry is one
   * minute later, so a token made at T is accepted only from T to T+1min.
   */
  private def baseClaims(requestPath: String, orgId: String) = {
    val now = Date.from(clock.instant())

    new JWTClaimsSet.Builder()
      .issuer("thehive")
      .issueTime(now)
      .notBeforeTime(now)
      .expirationTime(DateUtils.addMinutes(now, 1))
      .claim("organisation", orgId)
      .claim("requestPath", requestPath)
  }

  /**
   * Catching non-fatal errors turns signer failures, such as MACSigner rejecting a secret shorter
   * than 256 bits, into a Left.
   */
  private def sign(signingKey: String, claims: JWTClaimsSet): Either[Throwable, String] =
    Either.catchNonFatal {
      val jwt = new SignedJWT(header, claims)
      jwt.sign(new MACSigner(signingKey))
      jwt.serialize()
    }

  private[services] def requestPathOf(url: String, baseUrl: String): Either[URISyntaxException, String] =
    stripQuery(url).map(_.stripPrefix(baseUrl))

  private def stripQuery(url: String): Either[URISyntaxException, String] =
    Either.catchOnly[URISyntaxException] {
      val uri = new URI(url)
      // The URI is rebuilt with a null query, keeping the scheme, authority, path and fragment.
      new URI(uri.getScheme, uri.getAuthority, uri.getPath, null, uri.getFragment).toString
    }
}
