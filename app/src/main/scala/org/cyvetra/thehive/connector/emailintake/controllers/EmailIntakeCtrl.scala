/*
 * Exposes admin-only HTTP actions for email intake: starting a sync, listing a mailbox's folders,
 * and the two steps of the Google Workspace OAuth2 consent flow. Each action runs in a database
 * transaction and checks that the caller's current organisation is admin, failing with a 403
 * ApiError otherwise. authorizeGoogleWorkspaceAccess returns the Google consent URL built from the
 * submitted config's client id and the configured redirect URI. Google then calls back, and
 * googleWorkspaceConsentAuthorizedRedirectUri pulls the code or error out of that callback URL.
 * Sync work is handed to the actor rather than done inline.
 */
package org.cyvetra.thehive.connector.emailintake.controllers

import com.google.api.client.auth.oauth2.AuthorizationCodeResponseUrl
import com.google.api.client.googleapis.auth.oauth2.GoogleAuthorizationCodeRequestUrl
import io.scalaland.chimney.dsl._
import org.cyvetra.scalligraph.controllers.AuthCallableAction
import org.cyvetra.scalligraph.{ApiError, ApiErrorDetail, BadConfigurationError}
import org.cyvetra.scalligraph.models.Database
import org.cyvetra.scalligraph.services.config.ApplicationConfig
import org.cyvetra.thehive.connector.emailintake.dto.v1._
import org.cyvetra.thehive.connector.emailintake.endpoints.v1.EmailIntakeEndpoints
import org.cyvetra.thehive.connector.emailintake.models.config.{EmailIntakeConfig, EmailIntakeGoogleWorkspace, EmailIntakeImapMailbox}
import org.cyvetra.thehive.connector.emailintake.services.EmailIntakeSrv
import org.cyvetra.thehive.connector.emailintake.services.actor.EmailIntakeActor
import org.cyvetra.thehive.endpoints.v1.GenericError.{ConfigurationError, EmailIntakeError}
import org.cyvetra.thehive.services.{OrganisationSrv, TheHiveOpsNoDeps}
import org.cyvetra.thehive.CapabilityEndpoint
import play.api.Configuration
import play.api.http.Status
import play.api.mvc.{Result, Results}

import java.util.Arrays
import scala.concurrent.ExecutionContext
import scala.util.{Failure, Success}

class EmailIntakeCtrl(
    withEndpoint: CapabilityEndpoint,
    appConfig: ApplicationConfig,
    configuration: Configuration,
    db: Database,
    emailIntakeSrv: EmailIntakeSrv,
    organisationSrv: OrganisationSrv,
    emailIntakeActor: EmailIntakeActor
)(implicit
    val ec: ExecutionContext
) extends TheHiveOpsNoDeps
    with EmailIntakeConversion {

  /**
   * Read at construction from the emailIntake block, so a missing block fails controller creation
   * rather than a later request.
   */
  private val emailIntakeGWAppConfig: EmailIntakeGoogleWorkspace = EmailIntakeGoogleWorkspace(configuration.get[Configuration]("emailIntake"))
  /**
   * Lazy, so the base URL setting is only read when the redirect handler first runs.
   */
  lazy private val baseURLConfig                                 = appConfig.item[String]("application.baseUrl", "Base URL")
  /**
   * Must match the redirect URI registered with Google and is read at construction, like the
   * Google Workspace settings above.
   */
  private val gwRedirectURI: String                              = configuration.get[String]("emailIntake.googleWorkspace.redirectURI")

  val sync: AuthCallableAction[Unit, Unit] =
    withEndpoint(EmailIntakeEndpoints.sync)
      .authRoTransaction(db) { implicit request => implicit graph =>
        if (organisationSrv.current(graph, request).isAdmin)
          // The message is sent without waiting for a reply, so the request succeeds as soon as
          // the sync is queued. configId is optional and passes None when the query parameter is
          // absent.
          Success(emailIntakeActor.actor ! EmailIntakeActor.Run(request.getQueryString("configId")))
        else
          Failure(new ApiError(Status.FORBIDDEN, Seq(ApiErrorDetail(ConfigurationError.mustBeAdminToUpdate))))
      }

  val getFolders: AuthCallableAction[InputEmailIntakeConfig, Seq[String]] =
    withEndpoint(EmailIntakeEndpoints.getFolders)
      .authRoTransaction(db) { implicit request => implicit graph =>
        if (organisationSrv.current(graph, request).isAdmin)
          // The input DTO is converted to the config model, and the service's Try is returned as
          // the response.
          emailIntakeSrv.getFolders(request.body.transformInto[EmailIntakeConfig])
        else
          Failure(new ApiError(Status.FORBIDDEN, Seq(ApiErrorDetail(ConfigurationError.mustBeAdminToUpdate))))
      }

  val authorizeGoogleWorkspaceAccess: AuthCallableAction[InputEmailIntakeConfig, Unit] =
    withEndpoint(EmailIntakeEndpoints.authorizeGoogleWorkspaceAccess)
      .authTransactionWithResultUpdate(db) { implicit request => implicit graph =>
        if (organisationSrv.current(graph, request).isAdmin) {
          // The single configured scope is wrapped in a Java list, which the Google request URL
          // constructor takes.
          val scope             = Arrays.asList(emailIntakeGWAppConfig.scope)
          val emailIntakeConfig = request.body.transformInto[EmailIntakeConfig].copy(enabled = false) // force disable config
          emailIntakeConfig.mailbox match {
            case mailbox: EmailIntakeImapMailbox =>
              mailbox.credential.oAuth2 match {
                case Some(oAuth2) =>
                  // Offline access asks Google for a refresh token. Forcing the approval prompt
                  // shows the consent screen again even if it was granted before.
                  val authorizationCodeRequestUrl = new GoogleAuthorizationCodeRequestUrl(oAuth2.clientId, gwRedirectURI, scope)
                    .setAccessType("offline")
                    .setApprovalPrompt("force")
                  // The Unit value satisfies the transaction. The function replaces the response
                  // with a 200 whose body is the consent URL.
                  Success(((), (_: Result) => Results.Ok(authorizationCodeRequestUrl.build())))
                case _ =>
                  Failure(BadConfigurationError(s"No OAuth2 configured for ${mailbox.credential.email} account."))
              }
            case _ =>
              // Only IMAP mailboxes can use this flow. Any other mailbox type is rejected as a bad
              // configuration named by the config's label.
              Failure(ApiErrorDetail(EmailIntakeError.badConfiguration).name(emailIntakeConfig.label))
          }
        } else
          Failure(new ApiError(Status.FORBIDDEN, Seq(ApiErrorDetail(ConfigurationError.mustBeAdminToUpdate))))
      }

  // Returns the authorization code, or the error, carried by the OAuth2 redirect URI
  val googleWorkspaceConsentAuthorizedRedirectUri: AuthCallableAction[Unit, String] =
    withEndpoint(EmailIntakeEndpoints.googleWorkspaceConsentAuthorizedRedirectUri)
      .authRoTransaction(db) { implicit request => implicit graph =>
        if (organisationSrv.current(graph, request).isAdmin) {
          val baseURL                   = baseURLConfig.get
          // The response URL parser needs an absolute URL, so the configured base URL is put in
          // front of the request's path and query.
          val authorizationCodeResponse = new AuthorizationCodeResponseUrl(s"$baseURL/${request.uri}")
          // An error in the callback wins over a code. getError is null when there is none, so
          // Option falls back to the code.
          Success(Option(authorizationCodeResponse.getError).getOrElse(authorizationCodeResponse.getCode))
        } else
          Failure(new ApiError(Status.FORBIDDEN, Seq(ApiErrorDetail(ConfigurationError.mustBeAdminToUpdate))))
      }
}
