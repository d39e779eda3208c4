package org.cyvetra.thehive.connector.orchestrator.services

import com.nimbusds.jose.JWSAlgorithm._
import com.nimbusds.jose.crypto.MACSigner
import com.nimbusds.jose.JWSHeader
import com.nimbusds.jwt.{JWTClaimsSet, SignedJWT}
import org.apache.commons.lang3.time.DateUtils
import org.cyvetra.scalligraph.auth.AuthContext
import org.cyvetra.thehive.dto.Permissions
import org.cyvetra.thehive.utils.BearerToken
import play.api.http.HeaderNames
import play.api.libs.ws.WSRequest

import java.net.URI
import java.time.Clock
import java.util.Date
import scala.util.Try

/**
 * Requests to the orchestrator carry in the HTTP headers:
 *   { "Authorization": "Bearer {BEARER}" }
 * where the bearer is such a JWT signed with a shared secret:
 *   HEADER: ALGORITHM & TOKEN TYPE
 *   { "alg": "HS256", "typ": "JWT" }
 *   SIGNATURE: HMACSHA256(BASE64URL(JSON(HEADER)) + "." + BASE64URL(PAYLOAD), SHARED_SECRET)
 * while the payload is
 *   {
 *     "iss": "thehive",
 *     "iat": AUTH_START_TIME,
 *     "nbf": AUTH_START_TIME,
 *     "exp": AUTH_START_TIME + 1MINUTE,
 *     "organisation": "<PUT RELEVANT ORGANIZATION NAME>",
 *     "requestPath": "<PUT NON-BASE URL PATH OF THIS REQUEST>",
 *     "sub": "<PUT NAME OF AUTHENTICATED USER>",
 *     "permissions": <PUT ARRAY OF THE USER'S PERMISSION STRINGS IN THIS ARGUMENT>
 *   }
 * where AUTH_START_TIME is number of seconds since Unix Epoch by UTC.
 */
class OrchestratorJwtSrv(
    clock: Clock
) {

  /**
   * HS256 requires the signing key to be at least 256 bits. One header instance is reused for
   * every token.
   */
  private val header: JWSHeader = new JWSHeader(HS256)

  /**
   * Signs a request with a standard user JWT that's valid only for a minute after the request is signed.
   *
   * See class documentation for details on the JWT claims.
   */
  def signAsUser(
      request: WSRequest,
      baseUrl: String,
      signingKey: String,
      orgId: String,
      authContext: AuthContext
  ): Try[WSRequest] =
    for {
      // A malformed request URL fails here, so no token is built and the request is left unsigned.
      requestPath <- requestPathOf(request.url, baseUrl)
      token       <- buildUserToken(requestPath, signingKey, orgId, authContext)
    } yield attachToken(request, token)

  /**
   * Signs a request with an admin JWT that's valid only for a minute after the request is signed.
   *
   * See class documentation for details on the JWT claims.
   */
  def signAsAdmin(request: WSRequest, baseUrl: String, signingKey: String): Try[WSRequest] =
    for {
      requestPath <- requestPathOf(request.url, baseUrl)
      token       <- buildAdminToken(requestPath, signingKey)
    } yield attachToken(request, token)

  private def attachToken(request: WSRequest, token: String): WSRequest =
    request.addHttpHeaders(HeaderNames.AUTHORIZATION -> BearerToken(token))

  private[services] def buildUserToken(
      requestPath: String,
      signingKey: String,
      orgId: String,
      authContext: AuthContext
  ): Try[String] =
    sign(
      signingKey,
      baseClaims(requestPath, orgId)
        .subject(authContext.userId)
        .claim("permissions", authContext.permissions.toArray)
        .build()
    )

  private[services] def buildAdminToken(requestPath: String, signingKey: String): Try[String] =
    sign(
      signingKey,
      baseClaims(requestPath, "admin")
        .claim(
          "permissions",
          Array(
            Permissions.writeWorkflows.permission,
            Permissions.orchestratorLicense.permission
          )
        )
        .build()
    )

  private def baseClaims(requestPath: String, orgId: String) = {
    // One timestamp feeds iat, nbf and exp, so they stay consistent: now = 1000s gives exp =
    // 1060s.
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
   * A key that is too short for HS256 makes the signer throw. Try turns that into a Failure
   * instead of an exception.
   */
  private def sign(signingKey: String, claims: JWTClaimsSet): Try[String] = Try {
    val jwt = new SignedJWT(header, claims)
    jwt.sign(new MACSigner(signingKey))
    jwt.serialize()
  }

  /**
   * @return the path of the request without the query string and the base URL prefix,
   *         or a failure if url isn't a valid URI.
   */
  private[services] def requestPathOf(url: String, baseUrl: String): Try[String] =
    stripQuery(url).map(_.stripPrefix(baseUrl))

  /**
   * @return the URL with the query string stripped
   */
  private def stripQuery(url: String): Try[String] = Try {
    val uri = new URI(url)

    // A null query drops the query string but keeps the fragment. The constructor re-quotes the
    // decoded path, so the encoding may differ from the input.
    new URI(
      /* scheme= */ uri.getScheme,
      /* authority= */ uri.getAuthority,
      /* path= */ uri.getPath,
      /* query= */ null: String,
      /* fragment= */ uri.getFragment
    ).toString
  }
}
