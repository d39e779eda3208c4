/*
 * Supplies the Google Workspace IMAP connection settings and an OAuth2 access token that serves as
 * the IMAP password. getPassword checks that the mailbox has OAuth2 credentials, then calls
 * getToken inside a database transaction. getToken finds the stored token record for the intake
 * config. It refreshes an expired token when a refresh token exists, exchanges the authorization
 * code when no token is stored yet, and otherwise returns the stored token. updateToken writes any
 * new token back through the same transaction's graph.
 */
package org.cyvetra.thehive.connector.emailintake.providers.imap

import com.google.api.client.auth.oauth2.TokenResponse
import com.google.api.client.googleapis.auth.oauth2.{GoogleAuthorizationCodeTokenRequest, GoogleRefreshTokenRequest}
import com.google.api.client.http.javanet.NetHttpTransport
import com.google.api.client.json.gson.GsonFactory
import org.cyvetra.scalligraph.ApiErrorDetail
import org.cyvetra.scalligraph.models.Database
import org.cyvetra.scalligraph.traversal.Graph
import org.cyvetra.thehive.connector.emailintake.models.config._
import org.cyvetra.thehive.endpoints.v1.GenericError
import play.api.{Configuration, Logger}

import java.time.Instant
import java.util.Date
import scala.concurrent.ExecutionContext
import scala.util.{Failure, Success, Try}
class GoogleWorkspaceIntakeImapProvider(db: Database, configuration: Configuration, implicit val ec: ExecutionContext)
    extends EmailIntakeImapProvider {
  /**
   * Read once at construction, so a missing key fails when the provider is built. The token
   * exchange sends it as the OAuth2 redirect URI.
   */
  private val gwRedirectURI: String = configuration.get[String]("emailIntake.googleWorkspace.redirectURI")

  override val logger: Logger                = Logger(getClass)
  override val name: EmailIntakeProviderName = EmailIntakeProviderName.GoogleWorkspace
  override val defaultHost: String           = "imap.gmail.com"
  override val protocol: String              = "imaps"
  override val defaultPort: Int              = 993
  override val ssl: Boolean                  = true
  override val startTLS: Boolean             = true
  override val xOAUTH2: Boolean              = true
  override val checkServerIdentity: Boolean  = true

  override protected def getPassword(emailIntakeConfig: EmailIntakeConfig, mailbox: EmailIntakeImapMailbox): Try[String] =
    mailbox.credential.oAuth2
      .map(oAuth2 =>
        db.tryTransaction { implicit graph =>
          // A missing authorization code fails here even if a usable token is already stored.
          mailbox.credential.oAuth2.flatMap(_.authorizationCode) match {
            case Some(authorizationCode) => getToken(emailIntakeConfig, oAuth2, authorizationCode)
            case None =>
              Failure(
                ApiErrorDetail(GenericError.EmailIntakeError.badConfiguration)
                  .name(emailIntakeConfig.name)
                  .field("authorizationCode", "missing value")
              )
          }
        }
      )
      .getOrElse(
        Failure(ApiErrorDetail(GenericError.EmailIntakeError.badConfiguration).name(emailIntakeConfig.name).field("oAuth2", "missing value"))
      )

  private def getToken(emailIntakeConfig: EmailIntakeConfig, oAuth2: EmailIntakeOAuth2, authorizationCode: String)(
      implicit graph: Graph
  ): Try[String] =
    EmailIntakeGWOAuth2
      .get(graph)
      .find(_.configId == emailIntakeConfig.id) match {
      case Some(gwOAuth2Config) if gwOAuth2Config.token.isDefined =>
        (gwOAuth2Config.expirationToken, gwOAuth2Config.refreshToken) match {
          // A token is refreshed only when both an expiry and a refresh token are stored and the
          // expiry has passed. There is no margin, so a token expiring one second from now is
          // returned unchanged.
          case (Some(expirationDate), Some(refreshToken)) if expirationDate.before(Date.from(Instant.now())) =>
            logger.debug(s"refreshGWToken for ${emailIntakeConfig.label}")
            refreshGWToken(oAuth2, refreshToken).flatMap(token => updateToken(gwOAuth2Config, token))
          case _ =>
            logger.debug(s"getToken for ${emailIntakeConfig.label}")
            // The case guard guarantees the token is defined here. This branch also covers an
            // expired token with no stored refresh token.
            Success(gwOAuth2Config.token.get) // keep token
        }
      // The record exists but holds no token yet, so the stored authorization code is exchanged
      // for a first token.
      case Some(gwOAuth2Config) => // config without token, ask it and update it
        logger.debug(s"askGWToken for ${emailIntakeConfig.label}")
        askGWToken(oAuth2, authorizationCode).flatMap(token => updateToken(gwOAuth2Config, token))
      // No token record matches this config id.
      case None =>
        Failure(
          ApiErrorDetail(GenericError.EmailIntakeError.badConfiguration)
            .name(emailIntakeConfig.name)
            .field(EmailIntakeGWOAuth2.emailIntakeGW0Auth2Key, "missing value")
        )
    }

  /**
   * Try turns HTTP or token-endpoint errors from execute into a Failure that getToken passes on
   * unchanged.
   */
  private def refreshGWToken(oAuth2: EmailIntakeOAuth2, refreshToken: String) =
    Try(
      new GoogleRefreshTokenRequest(
        new NetHttpTransport(),
        GsonFactory.getDefaultInstance,
        refreshToken,
        oAuth2.clientId,
        oAuth2.secret
      ).execute()
    )

  private def askGWToken(oAuth2: EmailIntakeOAuth2, authorizationCode: String) =
    Try(
      new GoogleAuthorizationCodeTokenRequest(
        new NetHttpTransport(),
        GsonFactory.getDefaultInstance,
        oAuth2.clientId,
        oAuth2.secret,
        authorizationCode,
        gwRedirectURI
      ).execute()
    )

  private def updateToken(gwOAuth2Config: EmailIntakeGWOAuth2, tokenResponse: TokenResponse)(
      implicit graph: Graph
  ): Success[String] = {
    // The old refresh token is kept when the response omits one. The expiry is set to now plus
    // expires_in, defaulting to 3600 seconds: with 3599 at 10:00:00, the token counts as expired
    // after 10:59:59.
    EmailIntakeGWOAuth2.update(
      Option(tokenResponse.getRefreshToken)
        .fold(gwOAuth2Config)(v => gwOAuth2Config.copy(refreshToken = Some(v)))
        .copy(
          token = Some(tokenResponse.getAccessToken),
          expirationToken = Some(Date.from(Instant.now().plusSeconds(Option(tokenResponse.getExpiresInSeconds).fold(3600L)(l => l))))
        )
    )
    Success(tokenResponse.getAccessToken)
  }
}
