/*
 * Pulls new mail from a mailbox through the Microsoft Graph SDK and turns each message into an
 * alert with its file attachments and a raw .eml copy. process gets a user request builder from
 * the provider, finds the configured inbox among all folders listed by slash-joined path, and
 * hands it to fetch. fetch filters messages by a last-sync date kept in the graph database
 * variables. After each alert is created, the message is optionally marked read and moved to an
 * archive folder. check and getFolders reuse the same folder listing to validate a configuration
 * or list path names, and every Graph listing is paged through allPages.
 */
package org.cyvetra.thehive.connector.emailintake.services.clients

import com.microsoft.graph.models.{BaseCollectionPaginationCountResponse, FileAttachment, MailFolder, Message, Recipient}
import com.microsoft.graph.users.item.messages.item.MessageItemRequestBuilder
import com.microsoft.graph.users.item.messages.item.move.MovePostRequestBody
import com.microsoft.graph.users.item.UserItemRequestBuilder
import org.cyvetra.scalligraph.models.Database
import org.cyvetra.scalligraph.utils.SanitizerUtils
import org.cyvetra.scalligraph.{ApiError, ApiErrorDetail}
import org.cyvetra.thehive.connector.emailintake.models._
import org.cyvetra.thehive.connector.emailintake.models.config._
import org.cyvetra.thehive.connector.emailintake.providers.api.MsGraphIntakeApiProvider
import org.cyvetra.thehive.endpoints.v1.GenericError.EmailIntakeError
import org.cyvetra.thehive.services._
import play.api.Logger

import java.time.format.DateTimeFormatter
import java.time.{LocalDateTime, OffsetDateTime, ZoneId, ZoneOffset}
import java.util.Date
import scala.jdk.CollectionConverters._
import scala.jdk.OptionConverters._
import scala.util.{Failure, Success, Try}

class EmailIntakeMsGraphClient(
    override val alertSrv: AlertSrv,
    override val attachmentSrv: AttachmentSrv,
    override val organisationSrv: OrganisationSrv,
    provider: MsGraphIntakeApiProvider,
    db: Database
) extends EmailIntakeClient {

  override val logger: Logger                        = Logger(getClass)
  override val _type: EmailIntakeConfigType          = EmailIntakeConfigType.API
  override type MailboxConfigType = EmailIntakeApiMailbox

  /**
   * A missing inbox is only logged and counts as success. Any other failure is logged and returned
   * as a 500 ApiError carrying the config name; this includes exceptions thrown by Graph calls
   * inside flatMap, which Try turns into Failure.
   */
  override def process(config: EmailIntakeConfig, mailboxConfig: EmailIntakeApiMailbox): Try[Unit] =
    provider
      .getUserRequestBuilder(config, mailboxConfig)
      .flatMap { user =>
        // The inbox is matched by full path, for example 'Inbox/Alerts' for a child folder Alerts
        // of Inbox, and the first matching entry wins.
        getPathFolders(user).find(_._1 == config.mailbox.inbox) match {
          case Some((_, folder)) => fetch(config, mailboxConfig, user, folder)
          case None              => logger.error(s"'${config.mailbox.inbox}' folder no longer exists"); Success(())
        }
      }
      .recoverWith {
        case error: Throwable =>
          logger.error(s"Cannot process [${config.label}] config:", error)
          Failure(ApiError(500, Seq(ApiErrorDetail(EmailIntakeError.unableToProcessEmail, Some(error)).name(config.name))))
      }

  private def fetch(
    config: EmailIntakeConfig,
    mailboxConfig: EmailIntakeApiMailbox,
    user: UserItemRequestBuilder,
    folder: MailFolder
  ): Try[Unit] = {
    // This is taken before any message is read, so mail arriving during this run has a later
    // receivedDateTime and is picked up by the next run's filter.
    val nowDate = new Date()
    // With no stored date, the current time is used, so a mailbox's first run imports nothing
    // received before it.
    val lastSyncDate = db
      .roTransaction(graph => graph.variables.get[Date](config.lastSyncMailboxKey).toScala)
      .getOrElse(nowDate)

    // UTC timestamp, the trailing "Z" is appended in the filter
    val lastSyncDateUtc =
      // Converting to offset Z first makes the wall-clock fields UTC, whatever the JVM time zone
      // is.
      OffsetDateTime.ofInstant(lastSyncDate.toInstant, ZoneId.of("Z")).format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss"))

    logger.debug(s"get all messages of ${config.label}: receivedDateTime gt ${lastSyncDateUtc}Z")
    val messagesRequest = user
      .mailFolders
      .byMailFolderId(folder.getId)
      .messages
    // Every page of matching messages is loaded before the first alert is made. A failed alert is
    // only logged; it stops neither the loop nor the sync-date update below. The folder list is
    // fetched again for each successful message before updateState.
    allPages(messagesRequest.get(requestConfig => requestConfig.queryParameters.filter = s"receivedDateTime gt ${lastSyncDateUtc}Z"))(
      messagesRequest.withUrl(_).get
    )(_.getValue)
      .foreach { message =>
        val messageRequestBuilder = user.messages.byMessageId(message.getId)
        createAlert(config, message)(messageRequestBuilder).fold(
          error => logger.error(s"cannot create alert from message ${message.getId} for ${config.label}", error),
          _ => updateState(mailboxConfig, getPathFolders(user))(messageRequestBuilder)
        )
      }

    // Stores the time taken before fetching, not the newest receivedDateTime, and the run's result
    // is this transaction's result.
    db.tryTransaction { graph =>
      logger.debug(s"${config.lastSyncMailboxKey} to $nowDate")
      graph.variables.set(config.lastSyncMailboxKey, nowDate)
      Success(())
    }
  }

  private def updateState(mailboxConfig: EmailIntakeApiMailbox, folders: Seq[(String, MailFolder)])(
    messageRequestBuilder: MessageItemRequestBuilder
  ): Unit = {
    // Marking read goes before the move, while the builder still addresses the message by the id
    // it has in the inbox.
    if (mailboxConfig.markAsRead) {
      val message = new Message
      message.setIsRead(true)
      messageRequestBuilder.patch(message)
    }
    // The archive name is looked up by path, and an archive that is not among the folders is
    // skipped without a log.
    mailboxConfig
      .archive
      .flatMap(folderName => folders.find(_._1 == folderName))
      .foreach {
        case (_, folder) =>
          val requestBody = new MovePostRequestBody
          requestBody.setDestinationId(folder.getId)
          messageRequestBuilder.move.post(requestBody)
      }
  }

  /**
   * Every Graph download happens inside the database transaction, so a failed download fails both
   * the transaction and the returned Try. The alert gets the file attachments plus the .eml, which
   * is added last and excluded from the attachment count in the description.
   */
  private def createAlert(config: EmailIntakeConfig, message: Message)(
    messageRequestBuilder: MessageItemRequestBuilder
  ): Try[Seq[Unit]] = {
    // toLocalDateTime drops the offset of getReceivedDateTime, and toDate then reads the remaining
    // wall-clock fields as UTC.
    def toDate(localDate: LocalDateTime): Date      = Date.from(localDate.toInstant(ZoneOffset.UTC))
    def toRecipients(values: Option[Iterable[Recipient]]): Option[Seq[String]] =
      values.map(_.map(_.getEmailAddress.getAddress).toSeq)

    db.tryTransaction { graph =>
      val eml = messageRequestBuilder.content.get
      val emlAttachment: EmailIntakeAttachment = EmailIntakeAttachment(
        s"${SanitizerUtils.slugify(message.getSubject)}.eml",
        "application/octet-stream",
        eml.readAllBytes()
      )
      val attachments: Seq[EmailIntakeAttachment] =
        if (message.getHasAttachments.booleanValue()) {
          // Attachments that are not FileAttachment are logged and dropped, so they are neither
          // counted nor attached.
          messageRequestBuilder.attachments.get.getValue.asScala.flatMap {
            // TODO process other type of attachement (ItemAttachment and ReferenceAttachment)
            case attachment: FileAttachment =>
              Some(EmailIntakeAttachment(attachment.getName, attachment.getContentType, attachment.getContentBytes))
            case attachment =>
              logger.warn(s"Can't process attachment ${attachment.getClass.getName} ${attachment.getName} atm")
              None
          }
            .toSeq
        } else Seq.empty
      // Fetches the message a second time with the Prefer header, so Graph returns the body as
      // plain text rather than HTML; Option turns a null content into None.
      val body = Option(
        messageRequestBuilder
          .get(requestConfiguration => requestConfiguration.headers.put("Prefer", Set("outlook.body-content-type='text'").asJava))
          .getBody
          .getContent
      )
      val alert = EmailIntakeClient.getAlert(
        config,
        Option(message.getId).getOrElse(""),
        message.getSubject,
        EmailIntakeClient.buildDescription(
          Option(message.getFrom).map(_.getEmailAddress.getAddress),
          message.getSubject,
          toRecipients(Option(message.getToRecipients).map(_.asScala)),
          toRecipients(Option(message.getCcRecipients).map(_.asScala)),
          attachments.size,
          toDate(message.getReceivedDateTime.toLocalDateTime),
          body
        ),
        toDate(message.getReceivedDateTime.toLocalDateTime)
      )
      createAlert(config, EmailIntakeAlert(Option(message.getFrom).map(_.getEmailAddress.getAddress), alert, attachments ++ Seq(emlAttachment)))(graph)
    }
  }

  /**
   * The inbox is checked first, and the archive only if the inbox passes; an unset archive passes.
   * A folderNotFound detail is itself caught by recoverWith and wrapped in a 400 badConfiguration
   * ApiError.
   */
  override def check(config: EmailIntakeConfig, mailboxConfig: EmailIntakeApiMailbox, debug: Boolean): Try[Unit] = {
    def exist(name: Option[String], label: String, folders: Seq[(String, MailFolder)]): Try[Unit] =
      name.fold[Try[Unit]](Success(())) { folder =>
        if (folders.exists(_._1 == folder)) Success(())
        else
          Failure(
            ApiErrorDetail(EmailIntakeError.folderNotFound)
              .name(config.name)
              .field(label, folder)
          )
      }

    provider
      .getUserRequestBuilder(config, mailboxConfig)
      .flatMap { user =>
        val folders = getPathFolders(user)
        exist(Some(config.mailbox.inbox), "inbox", folders)
          .flatMap(_ => exist(config.mailbox.archive, "archive", folders))
      }
      .recoverWith {
        case error: Throwable =>
          logger.error(s"Cannot check [${config.label}] config:", error)
          Failure(ApiError(400, Seq(ApiErrorDetail(EmailIntakeError.badConfiguration, Some(error)).name(config.name))))
      }
  }

  /**
   * Returns path names only, in the parent-before-children order that getPathFolders builds.
   */
  override def getFolders(config: EmailIntakeConfig, mailboxConfig: EmailIntakeApiMailbox): Try[Seq[String]] =
    provider
      .getUserRequestBuilder(config, mailboxConfig)
      .map(getPathFolders(_).map(_._1))
      .recoverWith {
        case error: Throwable =>
          logger.error(s"Cannot get [${config.label}] folders:", error)
          Failure(ApiError(400, Seq(ApiErrorDetail(EmailIntakeError.badConfiguration, Some(error)).name(config.name))))
      }

  /**
   * Walks the top-level folders page by page and requests children only when getChildFolderCount
   * is non-zero, placing each folder before its descendants. For example, a top folder Inbox with
   * child Alerts gives ('Inbox', inbox) and then ('Inbox/Alerts', alerts).
   */
  private def getPathFolders(user: UserItemRequestBuilder): Seq[(String, MailFolder)] = {
    def getFolders(user: UserItemRequestBuilder, folder: MailFolder, folderPathName: String): Seq[(String, MailFolder)] =
      if (folder.getChildFolderCount == 0)
        Seq(folderPathName -> folder)
      else {
        val childFoldersRequest = user.mailFolders.byMailFolderId(folder.getId).childFolders
        allPages(childFoldersRequest.get)(childFoldersRequest.withUrl(_).get)(_.getValue)
          .foldLeft(List(folderPathName -> folder)) {
            case (list, child) => list ++ getFolders(user, child, s"$folderPathName/${child.getDisplayName}")
          }
      }

    val foldersRequest = user.mailFolders
    allPages(foldersRequest.get())(foldersRequest.withUrl(_).get)(_.getValue)
      .flatMap(folder => getFolders(user, folder, folder.getDisplayName))
  }.toSeq

  /** The values of every page of a listing, from the first page on, each next page read from its link */
  private def allPages[P <: BaseCollectionPaginationCountResponse, A](first: P)(next: String => P)(values: P => java.util.List[A]): List[A] =
    // Iterator.unfold stops once the state is None. Computing each step's next state calls next on
    // the page's OData next link, so with two pages the first yields its values and fetches the
    // second, and the second's absent link ends the walk. toList forces every request.
    Iterator.unfold(Option(first))(_.map(page => values(page).asScala -> Option(page.getOdataNextLink).map(next))).flatten.toList
}
