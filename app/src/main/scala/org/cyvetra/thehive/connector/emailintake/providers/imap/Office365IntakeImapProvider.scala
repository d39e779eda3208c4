/*
 * Connects to the Office365 IMAP host over implicit TLS on port 993 with XOAUTH2, and fills the
 * password slot with an OAuth2 access token instead of a stored password. The token comes from an
 * MSAL confidential client built from the mailbox's client id and secret, and failures come back
 * as ApiError values inside a Failure.
 */
package org.cyvetra.thehive.connector.emailintake.providers.imap

import com.microsoft.aad.msal4j._
import org.cyvetra.scalligraph.{ApiError, ApiErrorDetail}
import org.cyvetra.thehive.connector.emailintake.models.config.{EmailIntakeConfig, EmailIntakeImapMailbox, EmailIntakeProviderName}
import org.cyvetra.thehive.endpoints.v1.GenericError.EmailIntakeError
import play.api.Logger

import scala.jdk.CollectionConverters._
import scala.util.{Failure, Success, Try}

class Office365IntakeImapProvider() extends EmailIntakeImapProvider {
  override val logger: Logger                = Logger(getClass)
  override val name: EmailIntakeProviderName = EmailIntakeProviderName.Office365
  override val defaultHost: String           = "outlook.office365.com"
  override val protocol: String              = "imaps"
  override val defaultPort: Int              = 993
  override val ssl: Boolean                  = true
  override val startTLS: Boolean             = true
  override val xOAUTH2: Boolean              = true
  override val checkServerIdentity: Boolean  = true
  private val authority: String              = "https://login.microsoftonline.com/"
  private val scope: String                  = "https://outlook.office365.com/.default"

  // The access token is obtained with the client credentials flow
  override protected def getPassword(emailIntakeConfig: EmailIntakeConfig, mailbox: EmailIntakeImapMailbox): Try[String] =
    mailbox.credential.oAuth2
      .map { oAuth2 =>
        try {
          val app = ConfidentialClientApplication
            .builder(
              oAuth2.clientId,
              ClientCredentialFactory.createFromSecret(oAuth2.secret)
            )
            .authority(oAuth2.authority.getOrElse(authority) + oAuth2.tenantId.getOrElse(""))
            .build
          // Without configured scopes, a single `.default` scope for the mail host is requested.
          val parameters = ClientCredentialParameters.builder(oAuth2.scopes.getOrElse(Set(scope)).asJava).build
          // `join` blocks until the token arrives, and its exceptions land in the catch below as a
          // 401 connection failure.
          val authResult = app.acquireToken(parameters).join
          Success(authResult.accessToken)
        } catch {
          case ex: Exception =>
            logger.error(ex.getMessage, ex)
            Failure(ApiError(401, ApiErrorDetail(EmailIntakeError.connexionFailed, Some(ex)).name(emailIntakeConfig.name)))
        }
      }
      .getOrElse(Failure(ApiErrorDetail(EmailIntakeError.badConfiguration).name(emailIntakeConfig.name).field("oAuth2", "missing value")))
}
