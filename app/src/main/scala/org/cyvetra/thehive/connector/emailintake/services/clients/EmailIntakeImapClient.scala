/*
 * Pulls mail from an IMAP inbox and turns each new message into an alert, and also checks mailbox
 * settings and lists folders for a mailbox. Every entry point resolves a provider, connects to a
 * store, and then either lists folders or goes through openFolder with a callback that runs inside
 * the opened inbox. For ingestion, graph variables keyed per config hold the folder's UIDValidity,
 * the last processed UID and the last sync time, so each run fetches only messages with a higher
 * UID. Each message is parsed, stored as an alert, and then flagged, copied or deleted according
 * to the mailbox settings.
 */
package org.cyvetra.thehive.connector.emailintake.services.clients

import jakarta.mail.Flags.Flag
import jakarta.mail.Message.RecipientType
import jakarta.mail._
import jakarta.mail.internet.{InternetAddress, MimeMessage, MimeUtility}
import org.cyvetra.scalligraph._
import org.cyvetra.scalligraph.models.Database
import org.cyvetra.scalligraph.traversal.Graph
import org.cyvetra.scalligraph.utils.SanitizerUtils
import org.cyvetra.thehive.connector.emailintake.models.config.{EmailIntakeConfig, EmailIntakeConfigType, EmailIntakeImapMailbox, EmailIntakeProviderName}
import org.cyvetra.thehive.connector.emailintake.models.{EmailIntakeAlert, EmailIntakeAttachment}
import org.cyvetra.thehive.connector.emailintake.providers.imap.{CustomIntakeImapProvider, EmailIntakeImapProvider}
import org.cyvetra.thehive.endpoints.v1.GenericError
import org.cyvetra.thehive.services.{AlertSrv, AttachmentSrv, OrganisationSrv}
import play.api.http.Status
import play.api.{Configuration, Logger}

import java.io.ByteArrayOutputStream
import java.text.Normalizer
import java.util.Date
import scala.collection.immutable.ListSet
import scala.concurrent.duration.FiniteDuration
import scala.jdk.OptionConverters.RichOptional
import scala.util.{Failure, Success, Try, Using}

/**
 * IMAP implementation of EmailIntakeClient; the injected providers are looked up by name unless
 * the mailbox describes a custom host.
 */
class EmailIntakeImapClient(
    configuration: Configuration,
    val alertSrv: AlertSrv,
    val attachmentSrv: AttachmentSrv,
    val organisationSrv: OrganisationSrv,
    providers: Set[EmailIntakeImapProvider],
    db: Database
) extends EmailIntakeClient {
  override val logger: Logger                = Logger(getClass)
  /**
   * Read from the emailIntake.timeout setting and passed to every provider.connect call, so check,
   * getFolders and process share one timeout.
   */
  private val timeout: FiniteDuration        = configuration.get[FiniteDuration]("emailIntake.timeout")
  override val _type: EmailIntakeConfigType  = EmailIntakeConfigType.IMAP
  override type MailboxConfigType = EmailIntakeImapMailbox

  import EmailIntakeImapClient._
  import EmailIntakeClient.{buildDescription, getAlert}

  /**
   * Errors are only logged here: a missing provider, a failed connection and a failed folder step
   * all still end in Success(()), so callers never see a Failure from this method.
   */
  override def process(emailIntakeConfig: EmailIntakeConfig, mailboxConfig: EmailIntakeImapMailbox): Try[Unit] = {
    getProvider(emailIntakeConfig, mailboxConfig) match {
      case Success(provider) =>
        logger.debug(s"Connecting to ${emailIntakeConfig.label} config...")
        provider.connect(emailIntakeConfig, mailboxConfig, timeout, debug = false) match {
          case Failure(ex) =>
            logger.error(s"Connection to ${emailIntakeConfig.label} failed:", ex)
          case Success(store) =>
            openFolder(store, emailIntakeConfig, provider, processConfig) match {
              case Failure(ex) => logger.error(s"Connection to ${emailIntakeConfig.label} failed, please check the details:", ex)
              case Success(_)  =>
            }
        }
      case Failure(ex) =>
        logger.warn(s"Provider {${mailboxConfig.provider.name}} not found for ${emailIntakeConfig.label}.", ex)
    }

    Success(())
  }

  /**
   * Connects with the caller's debug flag and opens the inbox, which fails if the inbox is
   * missing; the callback then checks the optional archive folder and fails with folderNotFound
   * naming that folder. No messages are read.
   */
  override def check(config: EmailIntakeConfig, mailboxConfig: EmailIntakeImapMailbox, debug: Boolean): Try[Unit] =
    for {
      provider <- getProvider(config, mailboxConfig)
      store    <- provider.connect(config, mailboxConfig, timeout, debug)
      _ <- openFolder(
        store,
        config,
        provider,
        (_, _, _) =>
          config.mailbox.archive.fold[Try[Unit]](Success(())) { archiveFolder =>
            if (store.getFolder(archiveFolder).exists()) Success(())
            else
              Failure(
                ApiErrorDetail(GenericError.EmailIntakeError.folderNotFound)
                  .name(config.name)
                  .field("archive", archiveFolder)
              )
          }
      )
    } yield ()

  /**
   * Lists every folder under the default folder, since the pattern "*" matches at all depths, and
   * returns full names. The store is closed in the finally block even when listing throws.
   */
  override def getFolders(config: EmailIntakeConfig, mailboxConfig: EmailIntakeImapMailbox): Try[Seq[String]] =
    for {
      provider <- getProvider(config, mailboxConfig)
      store    <- provider.connect(config, mailboxConfig, timeout, debug = false)
    } yield
      try store.getDefaultFolder.list("*").map(_.getFullName).toSeq
      finally provider.close(store)

  private def getProvider(
      emailIntakeConfig: EmailIntakeConfig,
      mailbox: EmailIntakeImapMailbox
  ): Try[EmailIntakeImapProvider] = mailbox.provider match {
    // A mailbox whose provider name is IMAP and that has a host gets a provider built from its own
    // settings. Unset values default to protocol imap, port 993, and SSL, STARTTLS and server
    // identity checking all on.
    case config if config.host.isDefined && config.name == EmailIntakeProviderName.IMAP =>
      Success(
        new CustomIntakeImapProvider(
          config.host.get,
          config.protocol.getOrElse("imap"),
          config.port.getOrElse(993),
          config.ssl.getOrElse(true),
          config.startTLS.getOrElse(true),
          config.checkServerIdentity.getOrElse(true)
        )
      )
    // Any other mailbox must name one of the injected providers; if none matches, the result is a
    // FORBIDDEN ApiError with badConfiguration on the provider field.
    case provider =>
      providers
        .find(_.name == provider.name)
        .fold[Try[EmailIntakeImapProvider]](
          Failure(
            ApiError(
              Status.FORBIDDEN,
              Seq(
                ApiErrorDetail(GenericError.EmailIntakeError.badConfiguration)
                  .name(emailIntakeConfig.name)
                  .field("provider", mailbox.provider.name.entryName)
              )
            )
          )
        )(Success(_))
  }

  private def processConfig(folder: Folder, emailIntakeConfig: EmailIntakeConfig, store: Store): Try[Unit] = {
    logger.debug(s"Connection ${emailIntakeConfig.label} connected!")
    // The cast assumes the store's folders support UIDs, which the UID bookkeeping below needs.
    val uidFolder = folder.asInstanceOf[UIDFolder]

    // Sets the last UID to the newest message's UID, or 0 for an empty folder, so messages already
    // in the folder are skipped. For example, if the newest UID is 530, the next run fetches from
    // 531.
    def defineLastUIDEmail(graph: Graph): Try[Unit] =
      Try {
        folder.getMessageCount match {
          case count if count > 0 => graph.variables.set(emailIntakeConfig.lastUIDEmailKey, uidFolder.getUID(folder.getMessage(count)))
          case _                  => graph.variables.set(emailIntakeConfig.lastUIDEmailKey, 0L)
        }
      }

    db.tryTransaction { implicit graph =>
      val lastUIDValidity    = graph.variables.get[Long](emailIntakeConfig.lastUIDValidityKey).toScala
      val currentUIDValidity = uidFolder.getUIDValidity

      // Syncing goes on only if the stored UIDValidity equals the server's; a missing value on the
      // first run also lands in the reset branch.
      if (lastUIDValidity.contains(currentUIDValidity)) {
        graph.variables.get[Long](emailIntakeConfig.lastUIDEmailKey).toScala match {
          case Some(lastUIDEmail) =>
            processNewEmails(lastUIDEmail, currentUIDValidity, folder, emailIntakeConfig, store)
              .map(_ => graph.variables.set(emailIntakeConfig.lastSyncMailboxKey, new Date))
          // The validity is known but no last UID is stored, so a starting point is set and no
          // mail is imported on this run.
          case None => defineLastUIDEmail(graph)
        }
      } else {
        logger.debug(s"The UIDValidity of ${folder.getFullName} folder has changed, the synchronization will be reset: $currentUIDValidity")
        // Stores the new validity and drops the old UID, because UIDs from an earlier validity no
        // longer identify the same messages.
        graph.variables.set(emailIntakeConfig.lastUIDValidityKey, currentUIDValidity)
        graph.variables.remove(emailIntakeConfig.lastUIDEmailKey)
        defineLastUIDEmail(graph)
      }
    }
  }

  private def processNewEmails(
      lastUIDEmail: Long,
      lastUIDValidity: Long,
      folder: Folder,
      emailIntakeConfig: EmailIntakeConfig,
      store: Store
  ): Try[Seq[Unit]] = {
    // Asks for UIDs from lastUIDEmail + 1 up to MAXUID; with a stored UID of 41 this requests 42
    // and everything after it.
    val uidFolder = folder.asInstanceOf[UIDFolder]
    // fetch every message after the last processed UID
    uidFolder
      .getMessagesByUID(lastUIDEmail + 1, UIDFolder.MAXUID)
      .toSeq
      .toTry { message =>
        val systemFlags = message.getFlags.getSystemFlags
        val uidEmail    = uidFolder.getUID(message)
        if (logger.isDebugEnabled)
          logger.debug(s"""
               |UID: $uidEmail
               |Message-ID: ${message.asInstanceOf[MimeMessage].getMessageID}
               |UIDValidity: ${uidFolder.getUIDValidity}
               |Number (in the folder): ${message.getMessageNumber}
               |Subject: ${message.getSubject}
               |ContentType: ${message.getContentType}
               |From: ${getFrom(message).map(_.getAddress)}
               |Body: ${getBodyPlainTextPart(parts = extractParts(message)).map(_.getContentType)}
               |Attachments: ${extractParts(message)
            .zipWithIndex
            .filter { case (part, index) => isAttachmentType(part, index) }
            .map(_._1.getContentType)
            .mkString(";")}
               |""".stripMargin)

        // Each message gets its own transaction. A failure is logged and turned into Success, so
        // later messages still run. If a later message succeeds, its UID overwrites the last UID
        // and the failed one is not fetched again.
        db.tryTransaction { implicit graph =>
          parseEmail(message, uidEmail, lastUIDValidity, emailIntakeConfig)
            .flatMap(email =>
              createAlert(emailIntakeConfig, email)
                .map(_ => graph.variables.set(emailIntakeConfig.lastUIDEmailKey, uidEmail))
                .map(_ => Some(uidEmail))
                .map(_ => updateEmailState(message, folder, store, emailIntakeConfig, systemFlags.toList))
                .map(_ => ())
            )
            .fold(
              ex => {
                logger.error(s"Unable to create alert from email uuid '$uidEmail'.", ex)
                Success(())
              },
              _ => Success(())
            )
        }
      }
  }

  /**
   * The Option result is discarded by the caller. It is None when no archive folder is set, and
   * Some(()) after a logged exception.
   */
  private def updateEmailState(message: Message, folder: Folder, store: Store, serverConfig: EmailIntakeConfig, flags: List[Flag]): Option[Unit] =
    try {
      // If the message was unseen before processing, SEEN is cleared again, so it stays unread
      // unless the settings below mark it.
      if (!flags.contains(Flags.Flag.SEEN)) {
        message.setFlag(Flags.Flag.SEEN, false)
      }

      if (serverConfig.mailbox.markAsRead) {
        message.setFlag(Flags.Flag.SEEN, true)
      }

      // Archiving is a copy to the target folder plus a DELETED flag. The original is removed only
      // when openFolder closes the folder with expunge.
      serverConfig.mailbox.archive.map { moveTo =>
        message.setFlag(Flags.Flag.SEEN, true)
        folder.copyMessages(
          List(message).toArray,
          store.getFolder(moveTo)
        )
        message.setFlag(Flags.Flag.DELETED, true)
      }
    } catch {
      case e: Exception =>
        logger.error(e.getMessage, e)
        Some(())
    }

  /**
   * The raw .eml is added after the extracted attachments, and the attachment count in the
   * description excludes it. An attachment without a filename is named after its leaf index, such
   * as attachment_3.
   */
  private def parseEmail(message: Message, uidEmail: Long, uidValidity: Long, emailIntakeConfig: EmailIntakeConfig): Try[EmailIntakeAlert] = {
    val messageParts = extractParts(message)
    for {
      rawEMLFile <- getRawEMLAttachment(message)
      attachments <- messageParts.zipWithIndex
        .filter { case (part, i) => isAttachmentType(part, i) }
        .toTry { case (attachmentPart, index) =>
          getContent(attachmentPart)
            .map { data =>
              EmailIntakeAttachment(
                decodeFilename(attachmentPart).getOrElse(s"attachment_$index"),
                getMimeType(attachmentPart).toLowerCase,
                data
              )
            }
        }
    } yield EmailIntakeAlert(
      getFrom(message).map(_.getAddress),
      getAlert(
        emailIntakeConfig,
        buildSourceRef(message, uidEmail, uidValidity),
        message.getSubject,
        buildDescription(
          getFrom(message).map(_.getAddress),
          message.getSubject,
          getRecipients(message, RecipientType.TO),
          getRecipients(message, RecipientType.CC),
          attachments.size,
          message.getReceivedDate,
          getBodyPlainTextPart(messageParts).map(_.getContent.asInstanceOf[String])
        ),
        message.getReceivedDate
      ),
      attachments ++ List(rawEMLFile)
    )
  }

  /**
   * Prefers the Message-ID header. Without one, the result is "<uidValidity>.<uid>", for example
   * "12.42".
   */
  def buildSourceRef(message: Message, uidEmail: Long, uidValidity: Long): String =
    Option(message.asInstanceOf[MimeMessage].getMessageID).getOrElse(s"$uidValidity.$uidEmail")
}

/**
 * Helpers for opening the inbox and for reading parts, addresses and attachments out of a message.
 */
object EmailIntakeImapClient {

  def openFolder(
      store: Store,
      emailIntakeConfig: EmailIntakeConfig,
      provider: EmailIntakeImapProvider,
      processConfig: (Folder, EmailIntakeConfig, Store) => Try[Unit]
  ): Try[Unit] =
    // The store is closed in finally whatever happens. The folder is closed with expunge only when
    // the callback succeeds. A Failure returned by the callback passes through unchanged; only
    // thrown exceptions are mapped below.
    try {
      val folder = store.getFolder(emailIntakeConfig.mailbox.inbox)
      folder.open(Folder.READ_WRITE)
      processConfig(folder, emailIntakeConfig, store)
        .map(_ => folder.close(true))
    } catch {
      // A missing inbox becomes folderNotFound on the inbox field. Any other thrown exception
      // becomes unableToProcessEmail.
      case ex: FolderNotFoundException =>
        Failure(
          ApiErrorDetail(GenericError.EmailIntakeError.folderNotFound, Some(ex))
            .name(emailIntakeConfig.name)
            .field("inbox", emailIntakeConfig.mailbox.inbox)
        )
      case ex: Exception =>
        Failure(
          ApiErrorDetail(GenericError.EmailIntakeError.unableToProcessEmail, Some(ex))
            .name(emailIntakeConfig.name)
        )
    } finally provider.close(store)

  private def getContent(part: Part): Try[Array[Byte]] =
    // Reads the whole decoded part into memory and closes the stream. A read error becomes a
    // Failure.
    Using(part.getInputStream) { is =>
      is.readAllBytes()
    }

  /**
   * Keeps the text before the first semicolon, so "text/plain; charset=UTF-8" gives "text/plain";
   * split always returns at least one element.
   */
  private def getMimeType(part: Part): String =
    part
      .getContentType
      .split(";")
      .headOption
      .getOrElse(part.getContentType)

  /**
   * Uses only the first From address. A null or empty header gives None.
   */
  private def getFrom(message: Message): Option[InternetAddress] =
    Option(message.getFrom)
      .filter(_.nonEmpty)
      .map(_.head.asInstanceOf[InternetAddress])

  private def getRecipients(message: Message, rType: RecipientType): Option[Seq[String]] =
    Option(message.getRecipients(rType))
      .map(_.map(_.asInstanceOf[InternetAddress].getAddress).toSeq)

  /**
   * The first leaf part (index 0) is never an attachment, even with a filename. Any other part
   * counts if its disposition is attachment or it has a filename.
   */
  private def isAttachmentType(part: Part, index: Int): Boolean =
    (
      Option(part.getDisposition).exists(_.equalsIgnoreCase("attachment"))
        || Option(part.getFileName).nonEmpty
    ) && index != 0

  /**
   * The body text is taken only from the first leaf part, and only if that part is text/plain. A
   * message starting with an HTML part gets no body text.
   */
  private def getBodyPlainTextPart(parts: Set[Part]): Option[Part] =
    parts
      .zipWithIndex
      .find(f => f._1.getContentType.toLowerCase.contains("text/plain") && f._2 == 0)
      .map(_._1)

  /**
   * This recursively flattens nested multiparts into their leaf parts. The accumulator is threaded
   * through in part order.
   */
  private def extractParts(part: Part, parts: Set[Part] = ListSet()): Set[Part] =
    // ListSet keeps leaves in the order they are inserted, which the index checks above depend on.
    // Nested multiparts are walked depth first.
    part.getContent match {
      case multiPart: Multipart =>
        (0 until multiPart.getCount).foldLeft(parts)((acc, i) => extractParts(multiPart.getBodyPart(i), acc))
      case _ =>
        parts + part
    }

  private def decodeFilename(part: Part): Option[String] =
    Option(part.getFileName)
      .map { filename =>
        // Decodes MIME encoded-word filenames, then normalizes to NFC so a decomposed accent
        // becomes a single composed character.
        val decoded = MimeUtility.decodeText(filename)
        Normalizer.normalize(decoded, Normalizer.Form.NFC)
      }

  /**
   * Serializes the full message, headers included, into memory. The file name is the slugified
   * subject followed by .eml.
   */
  private def getRawEMLAttachment(message: Message): Try[EmailIntakeAttachment] =
    Using(new ByteArrayOutputStream()) { outputStream =>
      message.writeTo(outputStream)
      outputStream.toByteArray
    }.map { data =>
      EmailIntakeAttachment(
        s"${SanitizerUtils.slugify(message.getSubject)}.eml",
        "application/octet-stream",
        data
      )
    }
}
