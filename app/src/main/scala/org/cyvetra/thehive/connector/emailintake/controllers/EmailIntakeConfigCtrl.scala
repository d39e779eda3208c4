/*
 * Serves the admin endpoints that read and change the email intake settings kept in application
 * config under "emailIntake". Each of the nine actions first rejects callers whose current
 * organisation is not admin with 403, then works on the whole stored EmailIntake value: it reads
 * it with get, builds a changed copy and writes it back with set. addConfig and updateConfig pass
 * the full new config list through checkConfigs before writing, so a failed check stores nothing.
 * deleteConfig clears OAuth2 state only after the write succeeds, and testConfig only runs
 * emailIntakeSrv.check without saving anything.
 */
package org.cyvetra.thehive.connector.emailintake.controllers

import io.scalaland.chimney.dsl._
import org.cyvetra.scalligraph.controllers.AuthCallableAction
import org.cyvetra.scalligraph.models.Database
import org.cyvetra.scalligraph.services.config.{ApplicationConfig, ConfigItem}
import org.cyvetra.scalligraph.utils.RefreshableResource
import org.cyvetra.scalligraph.{ApiError, ApiErrorDetail}
import org.cyvetra.thehive.CapabilityEndpoint
import org.cyvetra.thehive.connector.emailintake.dto.v1._
import org.cyvetra.thehive.connector.emailintake.endpoints.v1.EmailIntakeEndpoints
import org.cyvetra.thehive.connector.emailintake.models.config.{EmailIntake, EmailIntakeConfig, EmailIntakeGWOAuth2}
import org.cyvetra.thehive.connector.emailintake.providers.EmailIntakeProvider
import org.cyvetra.thehive.connector.emailintake.services.{EmailIntakeSrv, RefreshableEmailStatus}
import org.cyvetra.thehive.endpoints.v1.GenericError
import org.cyvetra.thehive.services.{OrganisationSrv, TheHiveOpsNoDeps}
import play.api.http.Status
import play.api.libs.json.JsValue.jsValueToJsLookup
import play.api.libs.json.{JsValue, Json}

import java.util.UUID
import scala.concurrent.ExecutionContext
import scala.util.{Failure, Success, Try}

class EmailIntakeConfigCtrl(
    withEndpoint: CapabilityEndpoint,
    appConfig: ApplicationConfig,
    db: Database,
    organisationSrv: OrganisationSrv,
    providers: Set[EmailIntakeProvider],
    emailIntakeSrv: EmailIntakeSrv,
    refreshableStatus: RefreshableResource[RefreshableEmailStatus],
    implicit val ec: ExecutionContext
) extends TheHiveOpsNoDeps
    with EmailIntakeConversion {

  /**
   * Lazy handle on the single config item; every action reads the full record with get and writes
   * a whole modified copy with set, so each change replaces the stored EmailIntake as one value.
   */
  private lazy val emailIntakeConfig: ConfigItem[EmailIntake, EmailIntake] =
    appConfig.item[EmailIntake]("emailIntake", "Email Intake service configuration")

  val getAvailableProviders: AuthCallableAction[Unit, Set[OutputRichEmailIntakeProvider]] =
    withEndpoint(EmailIntakeEndpoints.getAvailableProviders)
      .authRoTransaction(db) { implicit request => implicit graph =>
        // This admin check opens every action here; a non-admin caller gets a FORBIDDEN ApiError
        // and the body is never read.
        if (!organisationSrv.current.isAdmin)
          Failure(ApiError(Status.FORBIDDEN, ApiErrorDetail(GenericError.ConfigurationError.mustBeAdminToUpdate)))
        else
          // IMAP is added as a fixed entry next to the injected providers; because the result is a
          // Set, a provider that transforms into an identical entry is merged rather than listed
          // twice.
          Success(providers.map(_.transformInto[OutputRichEmailIntakeProvider]) + OutputRichEmailIntakeProvider(EmailIntakeProviderName.IMAP, EmailIntakeConfigKind.IMAP))
      }

  val getConfigs: AuthCallableAction[Unit, OutputRichEmailIntake] =
    withEndpoint(EmailIntakeEndpoints.getConfigs)
      .authRoTransaction(db) { implicit request => implicit graph =>
        if (!organisationSrv.current.isAdmin)
          Failure(ApiError(Status.FORBIDDEN, ApiErrorDetail(GenericError.ConfigurationError.mustBeAdminToUpdate)))
        else {
          // The shared status resource is refreshed before the config is returned; its result is
          // not used in this response.
          refreshableStatus.refreshNow()
          Success(emailIntakeConfig.get.transformInto[OutputRichEmailIntake])
        }
      }

  val updateConfigs: AuthCallableAction[InputEmailIntake, Unit] =
    withEndpoint(EmailIntakeEndpoints.updateConfigs)
      .authTransaction(db) { implicit request => implicit graph =>
        if (!organisationSrv.current.isAdmin)
          Failure(ApiError(Status.FORBIDDEN, ApiErrorDetail(GenericError.ConfigurationError.mustBeAdminToUpdate)))
        else {
          val patch       = request.body
          val emailIntake = emailIntakeConfig.get
          // Only enabled and interval are taken from the body; the list of mailbox configs is kept
          // as stored and checkConfigs is not run.
          emailIntakeConfig.set(emailIntake.copy(enabled = patch.enabled, interval = patch.interval))
        }
      }

  val addConfig: AuthCallableAction[InputEmailIntakeConfig, OutputEmailIntakeConfig] =
    withEndpoint(EmailIntakeEndpoints.addConfig)
      .authTransaction(db) { implicit request => implicit graph =>
        if (!organisationSrv.current.isAdmin)
          Failure(ApiError(Status.FORBIDDEN, ApiErrorDetail(GenericError.ConfigurationError.mustBeAdminToUpdate)))
        else {
          val newConfig   = request.body.transformInto[EmailIntakeConfig]
          val emailIntake = emailIntakeConfig.get
          // The new config is appended and the whole list is validated, so adding a second enabled
          // config for a mailbox already in use fails in checkConfigs and set is skipped.
          val configs     = emailIntake.configs :+ newConfig
          for {
            _ <- checkConfigs(configs)
            _ <- emailIntakeConfig.set(emailIntake.copy(configs = configs))
          } yield newConfig.transformInto[OutputEmailIntakeConfig]
        }
      }

  val updateConfig: AuthCallableAction[(String, InputEmailIntakeConfig), Unit] =
    withEndpoint(EmailIntakeEndpoints.updateConfig)
      .authTransaction(db) { implicit request => implicit graph =>
        if (!organisationSrv.current.isAdmin)
          Failure(ApiError(Status.FORBIDDEN, ApiErrorDetail(GenericError.ConfigurationError.mustBeAdminToUpdate)))
        else {
          val (configId, patch) = request.body
          val emailIntake       = emailIntakeConfig.get
          // An unknown id throws a NOT_FOUND ApiError naming the id instead of returning a
          // Failure.
          val config = emailIntake.configs
            .find(_.id == configId)
            .getOrElse(throw ApiError(Status.NOT_FOUND, ApiErrorDetail(GenericError.resourceNotFound).name(configId)))
          // The old entry is removed and its replacement appended, so an updated config moves to
          // the end of the list.
          val otherConfigs = emailIntake.configs.filterNot(_.id == configId)
          val newConfig = patch
            .transformInto[EmailIntakeConfig]
            .copy(id = configId, createdAt = config.createdAt)
          val configs = otherConfigs :+ newConfig
          checkConfigs(configs).flatMap(_ => emailIntakeConfig.set(emailIntake.copy(configs = configs)))
        }
      }

  val getConfig: AuthCallableAction[String, OutputEmailIntakeConfig] =
    withEndpoint(EmailIntakeEndpoints.getConfig)
      .authTransaction(db) { implicit request => implicit graph =>
        if (!organisationSrv.current.isAdmin)
          Failure(ApiError(Status.FORBIDDEN, ApiErrorDetail(GenericError.ConfigurationError.mustBeAdminToUpdate)))
        else {
          val configId = request.body
          Success(
            emailIntakeConfig.get
              .configs
              .find(_.id == configId)
              .getOrElse(throw ApiError(Status.NOT_FOUND, ApiErrorDetail(GenericError.resourceNotFound).name(configId)))
              .transformInto[OutputEmailIntakeConfig]
          )
        }
      }

  val deleteConfig: AuthCallableAction[String, Unit] =
    withEndpoint(EmailIntakeEndpoints.deleteConfig)
      .authTransaction(db) { implicit request => implicit graph =>
        if (!organisationSrv.current.isAdmin)
          Failure(ApiError(Status.FORBIDDEN, ApiErrorDetail(GenericError.ConfigurationError.mustBeAdminToUpdate)))
        else {
          val configId    = request.body
          val emailIntake = emailIntakeConfig.get
          // A missing id yields a NOT_FOUND Failure; an existing one is filtered out of the list
          // and written back.
          emailIntake.configs.find(_.id == configId) match {
            case Some(config) =>
              for {
                _ <- emailIntakeConfig.set(emailIntake.copy(configs = emailIntake.configs.filterNot(_.id == configId)))
              } yield EmailIntakeGWOAuth2.remove(config.id)
            case _ => Failure(ApiError(Status.NOT_FOUND, ApiErrorDetail(GenericError.resourceNotFound).name(configId)))
          }
        }
      }

  val setAuthorizationCode: AuthCallableAction[JsValue, JsValue] =
    withEndpoint(EmailIntakeEndpoints.setAuthorizationCode)
      .authTransaction(db) { implicit request => implicit graph =>
        if (!organisationSrv.current.isAdmin)
          Failure(ApiError(Status.FORBIDDEN, ApiErrorDetail(GenericError.ConfigurationError.mustBeAdminToUpdate)))
        else {
          // A missing or non-string authorizationCode field aborts with BAD_REQUEST, reporting the
          // field as missing.
          val authorizationCode = (request.body \ "authorizationCode")
            .asOpt[String]
            .getOrElse(throw ApiError(Status.BAD_REQUEST, ApiErrorDetail(GenericError.EmailIntakeError.badConfiguration).field("authorizationCode", "missing")))
          // A fresh random id is made on every call, so two calls with the same code store two
          // entries under different ids; the id and code are echoed back to the caller.
          val newConfigId = UUID.randomUUID().toString
          EmailIntakeGWOAuth2.update(EmailIntakeGWOAuth2(newConfigId, authorizationCode))
          Success(
            Json.obj(
              "id"                -> newConfigId,
              "authorizationCode" -> authorizationCode
            )
          )
        }
      }

  // Enabled configs must use distinct mailboxes, have organisations and distinct inbox/archive folders
  private def checkConfigs(configs: Seq[EmailIntakeConfig]): Try[Unit] = {
    // Only enabled configs are checked, so disabled ones may share a mailbox, lack organisations
    // or reuse folders. The checks run in order and the first that fails decides the error:
    // duplicate mailbox, then missing organisations, then equal folders.
    val enabledConfigs = configs.filter(_.enabled)
    // Deduplicating by mailbox._unique and comparing sizes finds any clash: three enabled configs
    // with two sharing a mailbox give 2 against 3 and fail with alreadyExists.
    if (enabledConfigs.distinctBy(_.mailbox._unique).size != enabledConfigs.size)
      Failure(ApiErrorDetail(GenericError.EmailIntakeError.alreadyExists))
    else if (!enabledConfigs.forall(_.organisations.nonEmpty))
      Failure(ApiErrorDetail(GenericError.EmailIntakeError.badConfiguration).field("organisations", "missing"))
    else if (!enabledConfigs.forall(f => f.mailbox.inbox != f.mailbox.archive.getOrElse("")))
      Failure(ApiErrorDetail(GenericError.EmailIntakeError.foldersMustBeDifferent))
    else Success(())
  }

  val testConfig: AuthCallableAction[InputEmailIntakeConfig, Unit] =
    withEndpoint(EmailIntakeEndpoints.testConfig)
      .authTransaction(db) { implicit request => implicit graph =>
        if (!organisationSrv.current.isAdmin)
          Failure(ApiError(Status.FORBIDDEN, ApiErrorDetail(GenericError.ConfigurationError.mustBeAdminToUpdate)))
        else {
          // The submitted config is converted and checked with debug enabled; it is never added to
          // the stored list.
          val config = request.body.transformInto[EmailIntakeConfig]
          emailIntakeSrv.check(config, debug = true)
        }
      }

}
