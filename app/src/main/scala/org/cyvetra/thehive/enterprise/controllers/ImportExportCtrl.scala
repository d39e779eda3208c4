/*
 * Exports a case into a password-protected, AES-encrypted zip archive and imports such an archive
 * back as a new case, including its observables, tasks and logs, procedures with their patterns,
 * attachments, pages, comments and custom events. On export, the endpoint reads the case data in
 * one read-only transaction. exportAsZip writes JSON entries and attachment streams into a
 * temporary file, which is streamed to the client and then deleted. On import, extractFromZip
 * checks the version in _meta.json, parses the JSON entries and extracts the attachment files into
 * a temporary folder. importCase then creates the case first and adds every other kind of object
 * in separate transactions, reporting per-item failures as JSON instead of aborting. Both
 * directions rely on the same entry names, the JSON formats in the companion object and the
 * password built by getZipPassword.
 */
package org.cyvetra.thehive.enterprise.controllers

import java.io.{ByteArrayInputStream, InputStream}
import java.nio.file.{Files, Path, Paths}
import java.util.{Date, UUID}

import scala.jdk.CollectionConverters._
import scala.util.control.NonFatal
import scala.util.matching.Regex
import scala.util.{Failure, Success, Try}

import play.api.libs.json._
import play.api.Logger

import be.venneborg.refined.play.RefinedJsonFormats._
import com.gu.ai.x.play.json.Encoders.encoder
import com.gu.ai.x.play.json.Jsonx
import org.cyvetra.scalligraph.auth.AuthContext
import org.cyvetra.scalligraph.controllers.{AuthCallableAction, EntrypointWithEndpoint, FFile}
import org.cyvetra.scalligraph.models.{Database, Entity}
import org.cyvetra.scalligraph.services.config.HttpContextConfig
import org.cyvetra.scalligraph.traversal.Graph
import org.cyvetra.scalligraph.{ActionExecutionContext, BadRequestError, EntityIdOrName, EntityName, ErrorHandler, NotFoundError, RichSeq}
import org.cyvetra.thehive.CapabilityEndpoint
import org.cyvetra.thehive.build.BuildInfo
import org.cyvetra.thehive.controllers.TapirUtils._
import org.cyvetra.thehive.controllers.v1.Conversion._
import org.cyvetra.thehive.dto.String128
import org.cyvetra.thehive.dto.v1.{
  InputAttachment,
  InputComment,
  InputCreateCase,
  InputCreateLog,
  InputCreateObservable,
  InputCreatePage,
  InputCreateTask,
  InputCustomEvent,
  InputImportCase,
  InputObservableAttachment,
  InputPattern,
  InputProcedure,
  OutputImportCase
}
import org.cyvetra.thehive.endpoints.v1.CaseEndpoints
import org.cyvetra.thehive.models._
import org.cyvetra.thehive.services._
import net.lingala.zip4j.ZipFile
import net.lingala.zip4j.model.enums.{CompressionLevel, EncryptionMethod}
import net.lingala.zip4j.model.{FileHeader, UnzipParameters, ZipParameters}
import org.apache.commons.io.FileUtils
import org.apache.pekko.stream.scaladsl.FileIO
import sttp.model.Part
import sttp.tapir.TapirFile

/**
 * Controller for the case export and import endpoints. organisationSrv and customFieldSrv are
 * overridden for TheHiveOps, and customFieldSrv is also used when the imported case is converted
 * with toCase.
 */
class ImportExportCtrl(
    withEndpoint: CapabilityEndpoint,
    caseSrv: CaseSrv,
    observableTypeSrv: ObservableTypeSrv,
    userSrv: UserSrv,
    override val organisationSrv: OrganisationSrv,
    override val customFieldSrv: CustomFieldSrv,
    attachmentSrv: AttachmentSrv,
    commentSrv: CommentSrv,
    logSrv: LogSrv,
    pageSrv: PageSrv,
    patternSrv: PatternSrv,
    procedureSrv: ProcedureSrv,
    customEventSrv: CustomEventSrv,
    db: Database,
    implicit val actionExecutionContext: ActionExecutionContext,
    implicit val httpContextConfig: HttpContextConfig
) extends TheHiveOps {
  import ImportExportCtrl._

  private val logger: Logger = Logger(getClass)
  /**
   * getZipPassword joins this prefix to every user-supplied password, so changing it changes the
   * archive password derived from the same user input.
   */
  val basePassword: String   = "changeme"

  /**
   * The request body carries the case id and the archive password. The result is the
   * Content-Disposition value, the archive size and a byte stream of the archive. A case that is
   * not visible to the user makes getOrFail fail, and nothing is written.
   */
  val export: AuthCallableAction[(EntityIdOrName, String128), (String, Long, EntrypointWithEndpoint.BinaryStream)] =
    withEndpoint(CaseEndpoints.export)
      .authRoTransaction(db) { implicit request => implicit graph =>
        val (caseId, password) = request.body

        // Declared as def so that each sub-query below starts its own traversal from the visible
        // case.
        def caseRequest = caseSrv.get(caseId).visible

        caseRequest
          .richCase
          .getOrFail("Case")
          .map { richCase =>
            // These iterators are not read here: exportAsZip consumes them in the next map, which
            // still runs inside this read-only transaction.
            val observables =
              caseRequest
                .observables
                .visible
                .richObservable
                .toIterator
            // project pairs each visible task with the folded list of its rich logs, which gives
            // the (Task, Seq[RichLog]) tuples that exportAsZip expects.
            val tasksWithLogs =
              caseRequest
                .tasks
                .visible
                .project(
                  _.by
                    .by(_.out[TaskLog].v[Log].richLog.fold)
                )
                .toIterator
            // Each rich procedure carries its optional pattern, and exportAsZip derives
            // patterns.json from these.
            val procedures      = caseRequest.procedure.richProcedure.toIterator
            val caseAttachments = caseRequest.attachments.toIterator
            val pages           = caseRequest.pages.toIterator
            val comments        = caseRequest.comments.toIterator
            val customEvents    = caseRequest.customEvents.toIterator
            (richCase, observables, tasksWithLogs, procedures, caseAttachments, pages, comments, customEvents)
          }
          .map {
            case (richCase, observables, tasksWithLogs, procedures, caseAttachments, pages, comments, customEvents) =>
              val file =
                exportAsZip(password.value, richCase, observables, tasksWithLogs, procedures, caseAttachments, pages, comments, customEvents)
              // For example, case number 42 gives export-case-42.thar.
              val filename = s"export-case-${richCase.number}.thar"
              // The size is read before streaming starts, because the file is deleted once the
              // stream completes.
              val filesize = Files.size(file)
              // the temporary file is removed once the stream is complete
              val fileStream         = FileIO.fromPath(file).mapMaterializedValue(_.onComplete(_ => Files.deleteIfExists(file)))
              val contentDisposition = s"""attachment; filename="$filename""""
              (contentDisposition, filesize, fileStream)
          }
      }

  /**
   * Imports an uploaded archive as a new case. Entries that fail individually are returned in the
   * errors field of the output and do not stop the import. Only an extraction failure, an assignee
   * lookup failure or a case-creation failure makes the whole call fail.
   */
  val importCase: AuthCallableAction[InputImportCase, OutputImportCase] =
    withEndpoint(CaseEndpoints.importFromFile)
      .authRoTransaction(db) { implicit request => implicit graph =>
        // Splits results into values and JSON errors while keeping their order. For example,
        // [Success(a), Failure(e), Success(b)] gives ([a, b], [errorToJson(e)]).
        def collectErrors[B](results: Seq[Try[B]], errorToJson: Throwable => JsValue): (Seq[B], Seq[JsValue]) = {
          val ok     = results.collect { case Success(value) => value }
          val errors = results.collect { case Failure(exception) => errorToJson(exception) }
          (ok, errors)
        }

        // Every element is attempted even when earlier ones fail, because f returns a Try rather
        // than throwing.
        def importList[A, B](list: Seq[A])(f: A => Try[B], errorToJson: Throwable => JsValue): (Seq[B], Seq[JsValue]) = {
          collectErrors(list.map(f), errorToJson)
        }

        // The uploaded archive is deleted in the final cleanup, whatever the result.
        val file              = request.body.file.toFFile
        val password          = request.body.password.value
        val sharingParameters = request.body.sharingParameters
        val taskRule          = request.body.taskRule
        val observableRule    = request.body.observableRule
        // Receives the attachment files extracted from the archive. It is removed after the last
        // import step succeeds and again unconditionally at the end.
        val tempFolder        = Files.createTempDirectory("import-case")

        // A wrong password, a missing case.json or _meta.json, an unsupported version or invalid
        // JSON turns result into a Failure before anything is created.
        val result = extractFromZip(password, file.filepath, tempFolder).flatMap { importCase =>
          // With no assignee in the archive, the current user is used. With a name that does not
          // exist, the code falls back to the current user. Any other lookup error fails the
          // import.
          importCase
            .`case`
            .assignee
            .fold(userSrv.current.getOrFail("User"))(n =>
              userSrv.getByName(n.value).getOrFail("User").recoverWith {
                case _: NotFoundError => userSrv.current.getOrFail("User")
              }
            )
            .flatMap { assignee =>
              for {
                // The case and its tasks are created in a first transaction. Every later step
                // needs richCase.`case`, so a failure here ends the import.
                richCase <- db.tryTransaction { implicit graph =>
                  caseSrv.create(
                    importCase.`case`.toCase(customFieldSrv),
                    Some(assignee),
                    None,
                    Some(importCase.tasks.map(_._1.toTask)),
                    None,
                    sharingParameters.map(_.toSharingParameter).toMap,
                    taskRule,
                    observableRule
                  )
                }
                (observables, errorsOnObservable) = {
                  // Observables are imported in groups of 100, each group in its own transaction.
                  // For example, 250 observables give groups of 100, 100 and 50, which means three
                  // transactions.
                  val results = importCase
                    .observables
                    .grouped(100)
                    .flatMap { observables =>
                      logger.debug(s"Importing ${observables.size} observables...")
                      db.tryTransaction { implicit graph =>
                        // Wrapping the list in Success keeps per-observable failures inside the
                        // returned values, so one bad observable does not turn the whole group
                        // into a Failure.
                        Success(observables.map(obs => importObservableInCase(obs, richCase.`case`)))
                      }.get
                    }
                    .toSeq
                  val observables = results.collect {
                    case Success(imports) => imports.collect { case Right(value) => value }
                  }.flatten
                  // Both Left results and whole-observable Failures, such as an unknown data type,
                  // end up as JSON errors.
                  val errors = results.collect {
                    case Success(imports)   => imports.collect { case Left(value) => value }
                    case Failure(exception) => List(Json.obj("error" -> s"exception during observable import $exception"))
                  }.flatten
                  (observables, errors)
                }
                (_, errorsOnPatterns) <- db.tryTransaction { implicit graph =>
                  Success(
                    importList(importCase.patterns)(
                      inputPattern => insertPattern(inputPattern),
                      error => Json.obj("error" -> s"error during pattern import $error")
                    )
                  )
                }
                (procedures, errorsOnProcedures) <- db.tryTransaction { implicit graph =>
                  Success(
                    importList(importCase.procedures)(
                      ip => insertProcedure(ip, richCase.`case`),
                      error => Json.obj("error" -> s"error during pattern import $error")
                    )
                  )
                }
                // The tasks created with the case are reloaded so that the archived logs can be
                // attached to them.
                tasks = db.roTransaction { implicit graph =>
                  caseSrv.startTraversal.get(richCase.`case`._id).tasks.toList
                }
                // Each task's logs are created in their own transaction. A task is matched by
                // title, and also by group when the archive gives one. An input task with no
                // matching task yields Success(Nil), so no error is reported.
                taskLogResults = importCase.tasks.map {
                  case (inputTask, inputLogs) =>
                    db.tryTransaction { implicit graph =>
                      tasks
                        .find(t => t.title == inputTask.title.value && inputTask.group.forall(_.value == t.group))
                        .map(task => inputLogs.toTry(inputLog => logSrv.create(inputLog.toLog, task, inputLog.attachments.map(_.toFFile))))
                        .getOrElse(Success(Nil))
                    }
                }
                (_, errorsOnTaskLogs) = collectErrors(taskLogResults, error => Json.obj("error" -> s"error during task log import $error"))
                (_, errorsOnPages) <- db.tryTransaction { implicit graph =>
                  Success(
                    importList(importCase.pages)(
                      page => insertPage(page, richCase.`case`),
                      error => Json.obj("error" -> s"error during page import $error")
                    )
                  )
                }
                (_, errorsOnComments) <- db.tryTransaction { implicit graph =>
                  Success(
                    importList(importCase.comments)(
                      comment => insertComment(comment, richCase.`case`),
                      error => Json.obj("error" -> s"error during comment import $error")
                    )
                  )
                }
                (_, errorsOnAttachments) <- db.tryTransaction { implicit graph =>
                  Success(
                    importList(importCase.attachments)(
                      ffile => insertCaseAttachment(ffile, richCase.`case`),
                      error => Json.obj("error" -> s"error during case attachment import $error")
                    )
                  )
                }
                (_, errorsOnCustomEvents) <- db.tryTransaction { implicit graph =>
                  Success(
                    importList(importCase.customEvents)(
                      event => insertCustomEvent(event, richCase.`case`),
                      error => Json.obj("error" -> s"error during custom event import $error")
                    )
                  )
                }
                // Removes the extracted files once every step has succeeded. Try discards any
                // deletion error.
                _ = Try(FileUtils.deleteDirectory(tempFolder.toFile))
              } yield {
                // Errors are listed by kind in a fixed order: observables, patterns, procedures,
                // pages, comments, task logs, attachments and then custom events.
                val errors =
                  errorsOnObservable ++ errorsOnPatterns ++ errorsOnProcedures ++ errorsOnPages ++ errorsOnComments ++ errorsOnTaskLogs ++
                    errorsOnAttachments ++ errorsOnCustomEvents
                // The errors field is set only when at least one error exists.
                if (errors.nonEmpty)
                  OutputImportCase(richCase.toOutput, observables.toOutput, procedures.toOutput, Some(errors))
                else
                  OutputImportCase(richCase.toOutput, observables.toOutput, procedures.toOutput)
              }
            }
        }
        // Runs on both success and failure. Try hides errors such as the folder having already
        // been deleted above.
        Try {
          FileUtils.deleteDirectory(tempFolder.toFile)
          Files.delete(file.filepath)
        }
        result
      }

  /**
   * Entry folder names shared by exportAsZip and extractFromZip. Changing one side alone breaks
   * import of archives written by the other.
   */
  private val zipObservableFolder  = "observables"
  private val zipTaskFolder        = "tasks"
  private val zipAttachmentsFolder = "attachments"

  /**
   * Writes every entry into a new encrypted archive and returns its path. The caller must delete
   * the file. An attachment whose content cannot be streamed is logged and skipped, while other
   * errors propagate.
   */
  private[enterprise] def exportAsZip(
      password: String,
      richCase: RichCase,
      observables: Iterator[RichObservable],
      tasksWithLogs: Iterator[(Task, Seq[RichLog])],
      procedures: Iterator[RichProcedure],
      caseAttachments: Iterator[Attachment with Entity],
      pages: Iterator[Page],
      comments: Iterator[Comment],
      customEvents: Iterator[CustomEvent]
  ): Path = {
    // The temporary file only reserves a unique name. Deleting it means zip4j starts a new archive
    // at that path.
    val file = Files.createTempFile(s"export-case-${richCase.number}", "zip")
    Files.delete(file)
    val zipFile = new ZipFile(file.toFile, getZipPassword(password))

    // Each entry is compressed at the fastest level and AES-encrypted. The source stream is closed
    // even when addStream throws.
    def writeInZip(data: InputStream, filename: String): Unit = {
      val zipParams = new ZipParameters
      zipParams.setCompressionLevel(CompressionLevel.FASTEST)
      zipParams.setFileNameInZip(filename)
      zipParams.setEncryptFiles(true)
      zipParams.setEncryptionMethod(EncryptionMethod.AES)
      try zipFile.addStream(data, zipParams)
      finally data.close()
    }

    def jsonToInputStream(json: JsValue): InputStream = new ByteArrayInputStream(Json.prettyPrint(json).getBytes)

    // Only filename and contentType of this FFile are read back on import. The filepath is set
    // from the attachment name.
    def attachmentToFFile(attachment: Attachment): FFile = FFile(attachment.name, Paths.get(attachment.name), attachment.contentType)

    def warnAttachment(attachment: Attachment, err: Throwable): Unit =
      logger.warn(s"Error during export of attachment $attachment - skipping the attachment", err)

    // _meta.json comes first and carries currentVersion. extractFromZip rejects an archive without
    // it or with a version outside supportedVersions.
    writeInZip(jsonToInputStream(Json.toJsObject(Meta(currentVersion))), "_meta.json")
    writeInZip(jsonToInputStream(Json.toJson(richCase.toInputCase)), "case.json")

    // Entries are named by position. For example, the third observable is written as
    // observables/observable-2.json, with its attachment under
    // observables/observable-2/<attachment name>.
    observables.zipWithIndex.foreach {
      case (observable, idx) =>
        // If streaming the attachment fails, the warning is logged and the observable's JSON,
        // which is written after it, is skipped too. The guard only catches errors for observables
        // that have an attachment, so other errors fail the export.
        try {
          observable.attachment.foreach { attachment =>
            val stream = attachmentSrv.stream(attachment)
            writeInZip(stream, s"$zipObservableFolder/observable-$idx/${attachment.name}")
          }
          writeInZip(
            jsonToInputStream(formatInputObservable.writes(observable.toInputObservable(true).toOutput)),
            s"$zipObservableFolder/observable-$idx.json"
          )
        } catch {
          case NonFatal(err) if observable.attachment.isDefined => warnAttachment(observable.attachment.get, err)
        }
    }

    // Only attachments whose content was written successfully are listed in case-attachments.json.
    // This keeps every listed name backed by an entry under attachments/.
    val caseAttachmentsList = caseAttachments.toSeq
    if (caseAttachmentsList.nonEmpty) {
      val asFFiles = caseAttachmentsList
        .flatMap { attachment =>
          try {
            val stream = attachmentSrv.stream(attachment)
            writeInZip(stream, s"$zipAttachmentsFolder/${attachment.name}")
            Some(attachment)
          } catch {
            case NonFatal(err) =>
              warnAttachment(attachment, err)
              None
          }
        }
        .map(attachmentToFFile)
      val json = Json.obj("attachments" -> asFFiles)
      writeInZip(jsonToInputStream(json), "case-attachments.json")
    }

    tasksWithLogs.foreach {
      case (task, logs) =>
        // Tasks are named by their order. For example, order 3 gives tasks/task-3.json, with logs
        // at tasks/task-3/log-0/log.json and their attachment files beside each log.json.
        writeInZip(jsonToInputStream(Json.toJson(task.toInputTask)), s"$zipTaskFolder/task-${task.order}.json")
        logs.zipWithIndex.foreach {
          case (log, idx) =>
            // Log attachments are turned into parts so that log.json lists each file's name.
            // extractFromZip finds the file by replacing log.json with that name.
            val inputLog = log.log.toInputLog.copy(attachments = log.attachments.map(attachmentToPart.transform))
            writeInZip(jsonToInputStream(formatInputLog.writes(inputLog)), s"$zipTaskFolder/task-${task.order}/log-$idx/log.json")
            log.attachments.foreach { attachment =>
              try {
                val stream = attachmentSrv.stream(attachment)
                writeInZip(stream, s"$zipTaskFolder/task-${task.order}/log-$idx/${attachment.name}")
              } catch {
                case NonFatal(err) => warnAttachment(attachment, err)
              }
            }
        }
    }

    // Materialized because the procedures are traversed twice, once for patterns and once for
    // procedures. Procedures sharing a pattern export it only once because of distinct, and a
    // missing pattern contributes no entry.
    val proceduresList = procedures.toList
    val patterns       = proceduresList.map(_.pattern).distinct
    if (patterns.nonEmpty) {
      val patternsJson = Json.obj("patterns" -> patterns.flatMap(_.map(_.toInputPattern)))
      writeInZip(jsonToInputStream(patternsJson), "patterns.json")
    }

    if (proceduresList.nonEmpty) {
      val proceduresJson = Json.obj("procedures" -> proceduresList.map(_.toInputProcedure))
      writeInZip(jsonToInputStream(proceduresJson), "procedures.json")
    }

    // nonEmpty on an Iterator only checks hasNext, so the following map still sees every element.
    if (pages.nonEmpty) {
      val pagesJson = Json.obj("pages" -> pages.map(_.toInputPage).toSeq)
      writeInZip(jsonToInputStream(pagesJson), "pages.json")
    }

    if (comments.nonEmpty) {
      val commentsJson = Json.obj("comments" -> comments.map(_.toInputComment).toSeq)
      writeInZip(jsonToInputStream(commentsJson), "comments.json")
    }

    if (customEvents.nonEmpty) {
      val customEventsJson = Json.obj("customEvents" -> customEvents.map(_.toInputCustomEvent).toSeq)
      writeInZip(jsonToInputStream(customEventsJson), "customEvents.json")
    }

    file
  }

  /**
   * Reads and validates the whole archive into a CaseToImport and extracts attachment files under
   * tempFolder. Any BadRequestError or IllegalArgumentException thrown inside becomes a Failure
   * through the outer Try.
   */
  private[enterprise] def extractFromZip(password: String, file: Path, tempFolder: Path): Try[CaseToImport] =
    Try {
      val zipFile         = new ZipFile(file.toFile, getZipPassword(password))
      val headers         = zipFile.getFileHeaders.asScala.toList
      val unzipParameters = new UnzipParameters
      // Symbolic links stored in the archive are not recreated as links when extracting.
      unzipParameters.setExtractSymbolicLinks(false)

      // Parses an entry and validates it against A. Invalid JSON throws a BadRequestError naming
      // the entity, such as "invalid json for case: ...".
      def readFromJson[A: Reads](header: FileHeader, entity: String): A = {
        val json = Json.parse(zipFile.getInputStream(header))
        json
          .validate[A]
          .fold(
            errors => invalidFormatError(entity, JsError(errors)),
            identity
          )
      }

      def invalidFormatError(entity: String, error: JsError): Nothing =
        throw BadRequestError(s"invalid json for $entity: $error")

      // The version check must pass before any other entry is read. A missing _meta.json and an
      // unknown version both end extraction.
      headers
        .find(_.getFileName == "_meta.json")
        .map { header =>
          val meta = readFromJson[Meta](header, "Metadata")
          if (!supportedVersions.contains(meta.version))
            throw BadRequestError(
              s"Unsupported version of file. File version is ${meta.version}, supported versions are ${supportedVersions.mkString(" , ")}"
            )
        }
        .getOrElse(throw BadRequestError("Invalid file: could not find _meta.json file"))

      val caseHeader = headers
        .find(_.getFileName == "case.json")
        .getOrElse(throw BadRequestError("File 'case.json' not found in archive"))
      val inputCase = readFromJson[InputCreateCase](caseHeader, "case")
      // The regex must match the whole name. tasks/task-7.json matches, while
      // tasks/task-7/log-0/log.json does not.
      val fileRegex = new Regex(s"""$zipTaskFolder/task-[0-9]*\\.json""")
      val inputTasks = headers
        .filter(h => fileRegex.matches(h.getFileName))
        .map { taskHeader =>
          val inputTask  = readFromJson[InputCreateTask](taskHeader, "task")
          // For example, tasks/task-7.json gives the prefix tasks/task-7, which is used to select
          // that task's log.json entries.
          val taskFolder = taskHeader.getFileName.stripSuffix(".json")
          val inputLogs = headers
            .filter(h => h.getFileName.startsWith(s"$taskFolder/") && h.getFileName.endsWith("log.json"))
            .map { logHeader =>
              val log = readFromJson[InputCreateLog](logHeader, "log")
              log.copy(attachments = log.attachments.map { part =>
                // For example, tasks/task-7/log-0/log.json with the file name evidence.txt gives
                // tasks/task-7/log-0/evidence.txt. partReads always sets fileName, so the get
                // succeeds for parsed parts.
                val attachmentEntryName = logHeader.getFileName.replace("log.json", part.fileName.get)
                val fileHeader = headers
                  .find(_.getFileName == attachmentEntryName)
                  .getOrElse(throw new IllegalArgumentException("No file found for task log in zip file"))
                // A random UUID as the target name keeps attachments that share a file name from
                // overwriting each other in the log folder.
                val uuid     = UUID.randomUUID()
                val filePath = tempFolder.resolve("log").resolve(uuid.toString)
                zipFile.extractFile(fileHeader, filePath.getParent.toString, filePath.getFileName.toString, unzipParameters)
                // The part's body now points at the extracted file, which logSrv.create later
                // stores.
                part.copy(body = filePath.toFile)
              })
            }
          inputTask -> inputLogs
        }
      // For example, observables/observable-2.json qualifies, and its id becomes observable-2.
      val observableHeaders = headers.filter(h =>
        h.getFileName.startsWith(s"$zipObservableFolder/") && h.getFileName.endsWith(".json") &&
          !h.getFileName.stripPrefix(s"$zipObservableFolder/").contains("/")
      )
      val inputObservables = observableHeaders.map { observableHeader =>
        val id         = observableHeader.getFileName.stripPrefix(s"$zipObservableFolder/").stripSuffix(".json")
        val observable = readFromJson[InputCreateObservable](observableHeader, "observable")
        // The files come from attachmentReads. Each file must have a matching entry under the
        // observable's folder, or extraction fails.
        val filesExtracted = observable.attachment.files.map { file =>
          val fileHeader = headers
            .find(_.getFileName == s"$zipObservableFolder/$id/${file.fileName.get}")
            .getOrElse(throw new IllegalArgumentException("No file found for observable in zip file"))
          val uuid     = UUID.randomUUID()
          val filePath = tempFolder.resolve(id).resolve(uuid.toString).normalize
          // the folder name comes from the archive, it must not lead outside the temporary folder
          if (!filePath.startsWith(tempFolder.normalize))
            throw BadRequestError(s"Invalid observable folder in archive: $id")
          zipFile.extractFile(fileHeader, filePath.getParent.toString, filePath.getFileName.toString, unzipParameters)
          file.copy(body = filePath.toFile)
        }
        observable.copy(attachment = observable.attachment.copy(files = filesExtracted))
      }
      val caseAttachments = headers
        .find(_.getFileName == "case-attachments.json")
        .toSeq
        .flatMap { header =>
          val reader = (JsPath \ "attachments").read[Seq[FFile]]
          readFromJson[Seq[FFile]](header, "attachment")(reader)
        }
        .map { ffile =>
          val fileHeader = headers
            .find(_.getFileName == s"$zipAttachmentsFolder/${ffile.filename}")
            .getOrElse(throw new IllegalArgumentException("No file found for observable in zip file"))
          val uuid     = UUID.randomUUID()
          val filePath = tempFolder.resolve("attachments").resolve(uuid.toString)
          zipFile.extractFile(fileHeader, filePath.getParent.toString, filePath.getFileName.toString, unzipParameters)
          // ffileReads does not take a path from the JSON, so the path is replaced with the
          // extracted file's location.
          ffile.copy(filepath = filePath)
        }

      // Patterns, procedures, pages, comments and custom events are optional entries, and a
      // missing entry gives an empty list.
      val inputPatterns = headers
        .find(_.getFileName == "patterns.json")
        .map { header =>
          val reader = (JsPath \ "patterns").read[Seq[InputPattern]]
          readFromJson[Seq[InputPattern]](header, "pattern")(reader)
        }
        .getOrElse(Nil)
      val inputProcedures = headers
        .find(_.getFileName == "procedures.json")
        .map { header =>
          val reader = (JsPath \ "procedures").read[Seq[InputProcedure]]
          readFromJson[Seq[InputProcedure]](header, "procedure")(reader)
        }
        .getOrElse(Nil)
      val inputPages = headers
        .find(_.getFileName == "pages.json")
        .map { header =>
          val reader = (JsPath \ "pages").read[Seq[InputCreatePage]]
          readFromJson[Seq[InputCreatePage]](header, "pages")(reader)
        }
        .getOrElse(Nil)
      val inputComments = headers
        .find(_.getFileName == "comments.json")
        .map { header =>
          val reader = (JsPath \ "comments").read[Seq[InputComment]]
          readFromJson[Seq[InputComment]](header, "comments")(reader)
        }
        .getOrElse(Nil)
      val customEvents = headers
        .find(_.getFileName == "customEvents.json")
        .map { header =>
          val reader = (JsPath \ "customEvents").read[Seq[InputCustomEvent]]
          readFromJson[Seq[InputCustomEvent]](header, "customEvents")(reader)
        }
        .getOrElse(Nil)

      CaseToImport(inputCase, inputTasks, inputObservables, inputPatterns, inputProcedures, inputPages, inputComments, caseAttachments, customEvents)
    }

  /**
   * The archive password is basePassword, a hyphen and the user password. For example, the user
   * password abc becomes basePassword followed by -abc.
   */
  private def getZipPassword(password: String): Array[Char] = s"$basePassword-$password".toCharArray

  /**
   * Fails when the data type is unknown. Otherwise it returns one Either per value, so an input
   * with data values a and b yields two results that succeed or fail independently.
   */
  private def importObservableInCase(inputObservable: InputCreateObservable, `case`: Case with Entity)(implicit
      graph: Graph,
      authContext: AuthContext
  ): Try[Seq[Either[JsValue, RichObservable]]] =
    observableTypeSrv.getOrFail(EntityName(inputObservable.dataType.value)).map { observableType =>
      // Attachment types create one observable per uploaded file and one per referenced
      // attachment. Other types create one observable per data value.
      if (observableType.isAttachment)
        inputObservable
          .attachment
          .files
          .map(file => createAttachmentObservableInCase(`case`, observableType, inputObservable, Left(file.toFFile))) ++
          inputObservable
            .attachment
            .attachments
            .map(a => createAttachmentObservableInCase(`case`, observableType, inputObservable, Right(a)))
      else
        inputObservable
          .data
          .values
          .map(a => createSimpleObservableInCase(`case`, observableType, inputObservable, a.value))
    }

  /**
   * A Left file is stored as a new attachment. A Right attachment is first duplicated by id, and
   * the copy is linked to the new observable.
   */
  private def createAttachmentObservableInCase(
      `case`: Case with Entity,
      observableType: ObservableType with Entity,
      inputObservable: InputCreateObservable,
      fileOrAttachment: Either[FFile, InputAttachment]
  )(implicit authContext: AuthContext, graph: Graph): Either[JsValue, RichObservable] =
    (fileOrAttachment match {
      case Left(file) =>
        caseSrv.createObservable(`case`, inputObservable.toObservable(observableType), file)
      case Right(attachment) =>
        for {
          attach <- attachmentSrv.duplicate(attachment.name.value, attachment.contentType.value, attachment.id.value)
          obs    <- caseSrv.createObservable(`case`, inputObservable.toObservable(observableType), attach)
        } yield obs
    }) match {
      case Success(o) => Right(o)
      case _ =>
        // The error JSON gives only the file name, as data "file:<name>" and attachment name. It
        // does not include the cause of the failure.
        val filename = fileOrAttachment.fold(_.filename, _.name.value)
        Left(
          Json.obj(
            "object" ->
              Json.obj("data" -> s"file:$filename", "attachment" -> Json.obj("name" -> filename))
          )
        )
    }

  private def createSimpleObservableInCase(
      `case`: Case with Entity,
      observableType: ObservableType with Entity,
      inputObservable: InputCreateObservable,
      data: String
  )(implicit authContext: AuthContext, graph: Graph): Either[JsValue, RichObservable] =
    // On failure, the JSON body from ErrorHandler is merged with the failing data value, so the
    // caller can see which value was rejected.
    caseSrv.createObservable(`case`, inputObservable.toObservable(observableType), data) match {
      case Success(o) => Right(o)
      case Failure(error) =>
        Left(
          ErrorHandler.toErrorResult(error)._2 ++
            Json.obj("object" -> Json.obj("data" -> data))
        )
    }

  /**
   * Returns the existing pattern when one with the same external_id is already present, so
   * re-importing the same archive does not duplicate patterns. Only newly created sub-techniques
   * are linked to a parent.
   */
  private def insertPattern(inputPattern: InputPattern)(implicit
      authContext: AuthContext,
      graph: Graph
  ): Try[Pattern] =
    if (patternSrv.startTraversal.getByPatternId(inputPattern.external_id).exists)
      patternSrv.get(EntityIdOrName(inputPattern.external_id)).getOrFail("Pattern")
    else
      for {
        pattern <- patternSrv.createEntity(inputPattern.toPattern)
        _ = if (inputPattern.x_mitre_is_subtechnique) linkPattern(pattern) else ()
      } yield pattern

  /**
   * The parent id is the part of patternId before the first dot. For example, T1059.001 gives
   * T1059, which must already exist.
   */
  private def linkPattern(child: Pattern with Entity)(implicit graph: Graph, authContext: AuthContext): Try[Unit] = {
    val firstDot = child.patternId.indexOf(".")
    if (firstDot == -1)
      Failure(BadRequestError(s"Invalid sub-pattern patternId ${child.patternId} (must contain a dot"))
    else {
      val parentId = child.patternId.substring(0, firstDot)
      for {
        parent <- patternSrv.startTraversal.getByPatternId(parentId).getOrFail("Pattern")
        _      <- patternSrv.setParent(child, parent)
      } yield {}
    }
  }

  /**
   * A procedure without a patternId fails before any lookup. Otherwise the pattern and optional
   * tactic are resolved, and the tactic's shortName is stored on the procedure.
   */
  private def insertProcedure(inputProcedure: InputProcedure, `case`: Case with Entity)(implicit
      authContext: AuthContext,
      graph: Graph
  ): Try[RichProcedure] =
    for {
      _ <-
        if (inputProcedure.patternId.isEmpty) Failure(BadRequestError("Procedure was not linked to any pattern, can not import"))
        else Success(())
      (pattern, tactic) <- patternSrv.getWithTactic(inputProcedure.patternId, inputProcedure.tactic.map(_.value))
      richProcedure     <- procedureSrv.createInCase(inputProcedure.toProcedure(tactic.map(_.shortName)), `case`, pattern, tactic)
    } yield richProcedure

  private def insertPage(inputPage: InputCreatePage, `case`: Case with Entity)(implicit
      authContext: AuthContext,
      graph: Graph
  ): Try[Page] =
    // Each page becomes a new page of the imported case.
    pageSrv.createInCase(inputPage.toPage(PageEntityType.Case), `case`)

  private def insertComment(inputComment: InputComment, `case`: Case with Entity)(implicit
      authContext: AuthContext,
      graph: Graph
  ): Try[Comment] =
    // The comment is built against the imported case before it is created in it.
    commentSrv.createInCase(inputComment.toComment(`case`), `case`)

  private def insertCaseAttachment(ffile: FFile, `case`: Case with Entity)(implicit
      authContext: AuthContext,
      graph: Graph
  ): Try[Attachment] =
    // The extracted file at ffile.filepath becomes a new attachment of the imported case.
    caseSrv.createCaseAttachment(`case`, ffile, true)

  private def insertCustomEvent(input: InputCustomEvent, `case`: Case with Entity)(implicit
      authContext: AuthContext,
      graph: Graph
  ): Try[CustomEvent] =
    // Each custom event is created in the imported case through customEventSrv.
    customEventSrv.createInCase(input.toCustomEvent, `case`)
}

/**
 * Version constants and JSON formats shared by export and import. Changing a writer without its
 * reader breaks round-tripping.
 */
object ImportExportCtrl {

  /**
   * Written into _meta.json on export. Import accepts only the versions listed in
   * supportedVersions.
   */
  val currentVersion: Int         = 1
  val supportedVersions: Set[Int] = Set(1)

  /**
   * Holds everything parsed from an archive. Each task is paired with its logs, and attachment
   * paths already point into the temporary folder.
   */
  case class CaseToImport(
      `case`: InputCreateCase,
      tasks: Seq[(InputCreateTask, Seq[InputCreateLog])],
      observables: Seq[InputCreateObservable],
      patterns: Seq[InputPattern],
      procedures: Seq[InputProcedure],
      pages: Seq[InputCreatePage],
      comments: Seq[InputComment],
      attachments: Seq[FFile],
      customEvents: Seq[InputCustomEvent]
  )

  /**
   * createdAt defaults to the moment of construction, and thehiveVersion defaults to the running
   * build version. Only version is checked on import.
   */
  case class Meta(version: Int, createdAt: Date = new Date, thehiveVersion: Option[String] = Some(BuildInfo.version))

  object Meta {
    implicit val format: OFormat[Meta] = Json.format[Meta]
  }

  /**
   * Writes the path as text, but ffileReads ignores it on the way back.
   */
  implicit val ffileWrites: Writes[FFile] = Writes[FFile] { ffile =>
    Json.obj(
      "filename"    -> ffile.filename,
      "contentType" -> ffile.contentType,
      "filepath"    -> ffile.filepath.toString
    )
  }
  /**
   * Gives every parsed FFile the same fixed path, so callers must set filepath before using the
   * file content.
   */
  implicit val ffileReads: Reads[FFile] = Reads[FFile] { json =>
    for {
      filename    <- (json \ "filename").validate[String]
      contentType <- (json \ "contentType").validate[String]
    } yield FFile(filename, Paths.get("/dev/null"), contentType)
  }

  implicit val partReads: Reads[Part[TapirFile]] = Reads[Part[TapirFile]] { json =>
    // filepath isn't imported
    for {
      filename    <- (json \ "filename").validate[String]
      contentType <- (json \ "contentType").validate[String]
    } yield Part("part", Paths.get("/dev/null").toFile).contentType(contentType).fileName(filename)
  }
  /**
   * fileName and contentType must both be set, because Option.get throws on either being absent.
   */
  implicit val partWrites: OWrites[Part[TapirFile]] = OWrites[Part[TapirFile]] { part =>
    Json.obj(
      "filename"    -> part.fileName.get,
      "contentType" -> part.contentType.get,
      "filepath"    -> part.body.toString
    )
  }
  implicit val partsWrites: Writes[Seq[Part[TapirFile]]] = Writes.seq(partWrites)
  implicit val partsReads: Reads[Seq[Part[TapirFile]]]   = Reads.seq(partReads)
  /**
   * Written as a bare JSON array of file parts. Only files are written, and attachmentReads reads
   * the array back into files alone.
   */
  implicit val attachmentWrites: Writes[InputObservableAttachment] = Writes[InputObservableAttachment] { attachment =>
    JsArray(attachment.files.map(partWrites.writes))
  }
  implicit val attachmentReads: Reads[InputObservableAttachment] =
    Reads.seq(partReads).map(files => InputObservableAttachment(files = files))

  /**
   * Json.format picks up attachmentWrites and attachmentReads from this scope for the attachment
   * field.
   */
  implicit val formatInputObservable: OFormat[InputCreateObservable] = Json.format[InputCreateObservable]
  /**
   * Missing fields in log.json take the case class defaults instead of failing validation.
   */
  implicit val formatInputLog: OFormat[InputCreateLog]               = Jsonx.formatCaseClassUseDefaults[InputCreateLog]
}
