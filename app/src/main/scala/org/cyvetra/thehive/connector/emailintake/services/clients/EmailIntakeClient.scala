/*
 * Shared base for mailbox clients that turn received emails into alerts. Each concrete client
 * fixes its mailbox config subtype and `_type`, and implements process, check and getFolders;
 * validate narrows the generic mailbox config to that subtype. For each configured organisation,
 * createAlert creates the alert (retrying on sourceRef clashes), then a sender observable, then
 * one file observable per attachment. The companion object builds the Alert, the observables and a
 * Markdown preview of the email from raw email fields.
 */
package org.cyvetra.thehive.connector.emailintake.services.clients

import java.util.Date

import org.cyvetra.scalligraph.auth.AuthContext
import org.cyvetra.scalligraph._
import org.cyvetra.scalligraph.models.Entity
import org.cyvetra.scalligraph.traversal.Graph
import org.cyvetra.scalligraph.utils.SanitizerUtils
import org.cyvetra.thehive.connector.emailintake.models.config.EmailIntakeMailboxConfig._
import org.cyvetra.thehive.connector.emailintake.models.config._
import org.cyvetra.thehive.connector.emailintake.models.EmailIntakeAlert
import org.cyvetra.thehive.dto.{Access => _, Pap, _}
import org.cyvetra.thehive.endpoints.v1.GenericError
import org.cyvetra.thehive.models._
import org.cyvetra.thehive.services.{AlertSrv, AttachmentSrv, LocalUserSrv, OrganisationSrv}
import play.api.Logger

import scala.util.{Failure, Success, Try}

trait EmailIntakeClient {
  val logger: Logger
  val alertSrv: AlertSrv
  val attachmentSrv: AttachmentSrv
  val organisationSrv: OrganisationSrv

  type MailboxConfigType <: EmailIntakeMailboxConfig
  /**
   * Must equal the `_type` of the mailbox config this client handles, or validate fails.
   */
  val _type: EmailIntakeConfigType

  def process(emailIntakeConfig: EmailIntakeConfig, mailboxConfig: MailboxConfigType): Try[Unit]

  def check(config: EmailIntakeConfig, mailboxConfig: MailboxConfigType, debug: Boolean): Try[Unit]

  def getFolders(config: EmailIntakeConfig, mailboxConfig: MailboxConfigType): Try[Seq[String]]

  /**
   * `as` yields None when the mailbox config's own `_type` differs from this client's `_type`; the
   * failure then reports both type names and the config name.
   */
  def validate(emailIntakeConfig: EmailIntakeConfig): Try[MailboxConfigType] =
    emailIntakeConfig.mailbox.as[MailboxConfigType](_type) match {
      case Some(value) => Success(value)
      case None =>
        Failure(
          ApiErrorDetail(GenericError.EmailIntakeError.badConfiguration)
            .name(emailIntakeConfig.name)
            .field("_type", emailIntakeConfig.mailbox._type.entryName)
            .field("_client", _type.entryName)
        )
    }

  protected def createAlert(
      emailIntakeConfig: EmailIntakeConfig,
      emailIntakeAlert: EmailIntakeAlert
  )(implicit graph: Graph): Try[Seq[Unit]] =
    // A missing or locked organisation is logged and answered with Success(()), so it is skipped
    // without failing the whole email; errors from alert, observable or attachment creation
    // propagate through the Try.
    emailIntakeConfig.organisations.toTry { organisationId =>
      organisationSrv.getOrFail(organisationId) match {
        case Failure(err) =>
          logger.error(s"organisation $organisationId not found, email cannot be processed", err)
          Success(())
        case Success(organisation) if organisation.locked =>
          logger.error(s"organisation $organisationId is locked, email cannot be processed")
          Success(())
        case Success(organisation) =>
          // Everything below runs under a system auth context bound to this organisation, so
          // created entities belong to it.
          LocalUserSrv.systemAuthContextForOrg(organisation._id) { implicit authContext: AuthContext =>
            // Allows up to 10 attempts when the sourceRef already exists in the organisation.
            createAlertWithRetries(emailIntakeAlert.alert, emailIntakeAlert.alert.sourceRef, organisation, maxTry = 10)
              .flatMap { richAlert =>
                // `from` is an Option, so toSeq yields zero or one sender observable; the address
                // is used both in the observable message and as its data.
                emailIntakeAlert
                  .from.toSeq
                  .toTry(from => alertSrv.createObservable(richAlert.alert, EmailIntakeClient.toObservable(richAlert.alert, from = emailIntakeAlert.from), from))
                  .flatMap { richFromObservable =>
                    emailIntakeAlert.attachments
                      .toTry { att =>
                        // Each attachment is stored with organisation access first, and the stored
                        // attachment then backs a file observable on the alert.
                        attachmentSrv
                          .create(att.fileName, att.contentType, att.data, Access.OrganisationAccess, Set.empty)
                          .flatMap { attachment =>
                            logger.debug(s"Created ${attachment._id} attachment ('${attachment.name}', ${attachment.contentType}).")
                            alertSrv.createObservable(richAlert.alert, EmailIntakeClient.toObservable(richAlert.alert, Some(attachment)), attachment)
                          }
                      }
                      .map { richFileObservables =>
                        /* Final (fake) map to log message */
                        logger.debug(
                          s"""
                             | s"Created '${richAlert._id}' alert (observable(s): '${(richFileObservables ++ richFromObservable).map(_._id).mkString(",")}') from ${emailIntakeConfig.label} config on organisation '${organisation.name}'."
                             |""".stripMargin
                        )
                      }
                  }
              }
          }
      }
    }

  /**
   * Retries only on a CreateError whose message contains "already exists in organisation" and only
   * while currentTry < maxTry; other errors are returned unchanged. The suffix is always added to
   * the initial sourceRef, not the previous one: with "abc" and maxTry 10, attempts use "abc",
   * "abc-1", ... "abc-9".
   */
  private def createAlertWithRetries(alert: Alert, initialSourceRef: String, organisation: Organisation with Entity, maxTry: Int, currentTry: Int = 1)(
      implicit graph: Graph,
      authContext: AuthContext
  ): Try[RichAlert] =
    alertSrv
      .create(alert, organisation, None, None)
      .recoverWith {
        case err: CreateError if currentTry < maxTry && err.getMessage.contains("already exists in organisation") =>
          logger.debug(s"Failed to create alert (${err.message}), trying with an incremented sourceRef $currentTry/$maxTry")
          val alertUpdatedSourceRef = alert.copy(sourceRef = s"$initialSourceRef-$currentTry")
          createAlertWithRetries(alertUpdatedSourceRef, initialSourceRef, organisation, maxTry, currentTry + 1)
      }
}

object EmailIntakeClient {

  /**
   * Source is slugified. An empty title becomes "No subject", otherwise it is sanitized. Severity
   * medium, TLP and PAP amber, status new and follow false are fixed. The received date fills both
   * date and lastSyncDate.
   */
  def getAlert(
      config: EmailIntakeConfig,
      sourceRef: String,
      title: String,
      description: String,
      receivedDate: Date
  ): Alert =
    Alert(
      `type` = config.alertProperties.`type`,
      source = SanitizerUtils.slugify(config.alertProperties.source),
      sourceRef = sourceRef,
      externalLink = None,
      title = if (title.isEmpty) "No subject" else SanitizerUtils.sanitize(title),
      description = description,
      severity = Severity.Medium.value,
      date = receivedDate,
      lastSyncDate = receivedDate,
      tlp = Tlp2.Amber.value,
      pap = Pap.Amber.value,
      follow = false,
      tags = config.alertProperties.tags,
      status = AlertStatus.`new`.value,
      summary = None,
      customFields = Seq.empty
    )

  /**
   * The message is a Markdown header with the alert id, plus the attachment name and sender when
   * given. "@" is backslash-escaped. TLP, PAP and tags are copied from the alert.
   */
  def toObservable(
      alert: Alert with Entity,
      attachment: Option[Attachment] = None,
      from: Option[String] = None
  ): Observable = {
    val description = new StringBuilder("### -- AUTOMATICALLY CREATED FROM EMAIL --\n\n")
    description.append("**AlertId:** ").append(alert._id.toString).append("\n")
    attachment.foreach(a => description.append("**Attachment:** ").append(a.name).append("\n"))
    from.foreach(f => description.append("**From:** ").append(f.replace("@", "\\@")).append("\n"))

    Observable(
      message = Some(description.toString),
      tlp = alert.tlp,
      pap = alert.pap,
      ioc = false,
      sighted = false,
      ignoreSimilarity = None,
      isZip = false,
      dataType = if (attachment.isDefined) "file" else "mail",
      tags = alert.tags,
      attachmentId = attachment.map(_.attachmentId)
    )
  }

  /**
   * Builds a Markdown preview: sender, recipients and cc with "@" escaped, sanitized subject,
   * attachment count, date, then the sanitized text body in a code fence.
   */
  def buildDescription(
      from: Option[String],
      subject: String,
      to: Option[Seq[String]],
      cc: Option[Seq[String]],
      attachmentSize: Int,
      receivedDate: Date,
      body: Option[String]
  ): String = {
    val description = new StringBuilder("### -- PREVIEW OF THE EMAIL CONTENT (TEXT ONLY) --\n\n")
    from.foreach(f => description.append("**From:** ").append(f.replace("@", "\\@")).append("\n"))
    // Recipients are joined with commas and no spaces; a None list omits the line entirely.
    to.map(_.map(_.replace("@", "\\@")).mkString(",")).foreach(f => description.append("**To:** ").append(f).append("\n"))
    cc.map(_.map(_.replace("@", "\\@")).mkString(",")).foreach(f => description.append("**Cc:** ").append(f).append("\n"))
    if (subject.nonEmpty)
      description.append("**Subject:** ").append(SanitizerUtils.sanitize(subject)).append("\n")
    else
      description.append("**Subject** ").append("*No subject*").append("\n")

    // 0 prints "*None*", 1 prints "1" under the singular label, and counts above 1 use the plural
    // "Attachments" label, e.g. 3 gives "**Attachments:** 3".
    attachmentSize match {
      case 0          => description.append("**Attachment:** ").append("*None*").append("\n")
      case 1          => description.append("**Attachment:** ").append(1).append("\n")
      case nb if nb>1 => description.append("**Attachments:** ").append(nb).append("\n")
    }

    description
      .append("**Date:** ")
      .append(receivedDate)
      .append("\n")
      .append("```\n")
      .append(body match {
        // The body is only sanitized here; a None body gets a fixed placeholder inside the fence.
        case Some(body) => SanitizerUtils.sanitize(body)
        case None       => "No text/plain printable content"
      })
      .append("\n```")
    description.toString()
  }
}
