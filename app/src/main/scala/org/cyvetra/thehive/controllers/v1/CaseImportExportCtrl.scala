/*
 * Exports a case the caller can see as a password-protected zip archive, and imports such an
 * archive back as a new case. Export reads the case and its observables, tasks with logs,
 * procedures, attachments, pages, comments and custom events in one read-only transaction.
 * exportAsZip writes them as JSON entries and attachment streams under fixed entry names, and the
 * temporary file is streamed back to the caller and then deleted. Import runs extractFromZip to
 * parse those same entry names into a CaseToImport, creates the case, then adds each kind of child
 * in its own transactions. A child that fails to import becomes a JSON error in the response and
 * does not undo the case.
 */
package org.cyvetra.thehive.controllers.v1
import net.lingala.zip4j.model.{FileHeader, UnzipParameters}
import org.apache.commons.io.FileUtils
import org.apache.pekko.stream.scaladsl.FileIO
import org.cyvetra.scalligraph._
import org.cyvetra.scalligraph.auth.AuthContext
import org.cyvetra.scalligraph.controllers.{ActionWrapper, AuthCallableAction, BaseCtrl, EntrypointWithEndpoint, FFile}
import org.cyvetra.scalligraph.models.{Database, Entity}
import org.cyvetra.scalligraph.services.config.HttpContextConfig
import org.cyvetra.scalligraph.traversal.Graph
import org.cyvetra.thehive.CapabilityEndpoint
import org.cyvetra.thehive.controllers.TapirUtils.PartOps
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
import play.api.Logger
import play.api.libs.json._
import sttp.model.Part
import sttp.tapir.TapirFile

import java.nio.file.{Files, Path, Paths}
import java.util.UUID
import scala.jdk.CollectionConverters._
import scala.util.control.NonFatal
import scala.util.matching.Regex
import scala.util.{Failure, Success, Try}

/**
 * customFieldSrv is also passed to toCase when the imported case is converted, so custom field
 * values are resolved against this instance's definitions.
 */
class CaseImportExportCtrl(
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
) extends BaseCtrl
    with TheHiveOps {
  import CaseImportExportCtrl._

  /**
   * Logs observable batch progress and attachments skipped during export.
   */
  private val logger: Logger = Logger(getClass)
  /**
   * getZipPassword puts this value and a dash before the user's password on both export and
   * import, so an archive opens only where this value is the same.
   */
  val basePassword: String   = "BASE_PASSWORD_PLACEHOLDER"

  /**
   * Lazy because export and importCase are defined below; a strict val here would be built before
   * they are set and would hold nulls.
   */
  override lazy val actions: Seq[ActionWrapper[_, _]] = Seq(export, importCase)

  /**
   * Takes a case id or name and a password, and returns the Content-Disposition value, the archive
   * size in bytes and a byte stream of the archive.
   */
  val export: AuthCallableAction[(EntityIdOrName, String128), (String, Long, EntrypointWithEndpoint.BinaryStream)] =
    withEndpoint(CaseEndpoints.export)
      .authRoTransaction(db) { implicit request => implicit graph =>
        val (caseId, password) = request.body
        // A def, so each child query below starts from a fresh traversal of the visible case
        // instead of sharing one.
        def caseRequest        = caseSrv.get(caseId).visible

        for {
          // Fails the whole for-comprehension when the case is missing or not visible to the
          // caller, so no archive is built.
          richCase <- caseRequest.richCase.getOrFail("Case")
          // These are lazy iterators; exportAsZip consumes them inside the yield, which still runs
          // within this read-only transaction.
          observables = caseRequest
            .observables
            .visible
            .richObservable
            .toIterator
          // each task with its logs
          tasksWithLogs = caseRequest
            .tasks
            .visible
            .project(_.by.by(_.out[TaskLog].v[Log].richLog.fold))
            .toIterator
          // richProcedure carries each procedure's pattern, which exportAsZip also uses to build
          // patterns.json.
          procedures = caseRequest
            .procedure
            .richProcedure
            .toIterator
          caseAttachments = caseRequest
            .attachments
            .toIterator
          pages = caseRequest
            .pages
            .toIterator
          comments = caseRequest
            .comments
            .toIterator
          customEvents = caseRequest
            .customEvents
            .toIterator
        } yield {
          // The archive is built synchronously here because every iterator must be read while the
          // transaction is still open.
          val file     = exportAsZip(password.value, richCase, observables, tasksWithLogs, procedures, caseAttachments, pages, comments, customEvents)
          // For case number 42 the download is named "export-case-42.thar", although the temporary
          // file itself ends in ".zip".
          val filename = s"export-case-${richCase.number}.thar"
          // The size is read before streaming starts, so the response can state its length up
          // front.
          val filesize = Files.size(file)
          // The materialized value completes when streaming ends, whether it succeeds or fails,
          // and the temporary archive is then deleted; it exists only for one download.
          val fileStream = FileIO
            .fromPath(file)
            .mapMaterializedValue(_.onComplete(_ => Files.deleteIfExists(file)))
          // The triple-quoted string puts the filename inside double quotes, as in attachment;
          // filename="export-case-42.thar".
          val contentDisposition = s"""attachment; filename="$filename""""
          (contentDisposition, filesize, fileStream)
        }
      }

  /**
   * Runs in a read-only transaction, but every write below goes through its own db.tryTransaction
   * or db.roTransaction block.
   */
  val importCase: AuthCallableAction[InputImportCase, OutputImportCase] =
    withEndpoint(CaseEndpoints.importFromFile)
      .authRoTransaction(db) { implicit request => implicit graph =>
        // Splits results and keeps their order; for Success(a), Failure(e), Success(b) it returns
        // (Seq(a, b), Seq(errorToJson(e))).
        def collectErrors[B](results: Seq[Try[B]])(errorToJson: Throwable => JsObject): (Seq[B], Seq[JsObject]) = {
          val ok = results.collect { case Success(value) => value }
          val errors = results.collect {
            case Failure(exception) => errorToJson(exception)
          }
          (ok, errors)
        }

        // Every element is mapped before the split, so a failing item does not stop the items
        // after it.
        def importList[A, B](list: Seq[A])(f: A => Try[B])(errorToJson: Throwable => JsObject): (Seq[B], Seq[JsObject]) =
          collectErrors(list.map(f))(errorToJson)

        // The uploaded archive; the cleanup at the end of this action deletes it.
        val file              = request.body.file.toFFile
        val password          = request.body.password
        val sharingParameters = request.body.sharingParameters
        val taskRule          = request.body.taskRule
        val observableRule    = request.body.observableRule
        // Each request gets a new folder prefixed "import-case". Extracted attachment files live
        // there until they are stored.
        val tempFolder: Path  = Files.createTempDirectory("import-case")
        val result = for {
          // Any failure at this step or another step bound with <- ends the import, and that
          // failure becomes the action's result.
          caseToImport <- extractFromZip(password.value, file.filepath, tempFolder)
          // With no assignee in the archive, the current user is used. A named user that is not
          // found also falls back to the current user, while any other lookup error aborts the
          // import.
          assignee <- caseToImport
            .`case`
            .assignee
            .fold[Try[User with Entity]](userSrv.current.getOrFail("User"))(n =>
              userSrv.getByName(n.value).getOrFail("User").recoverWith { case _: NotFoundError => userSrv.current.getOrFail("User") }
            )
          // The case and its tasks are created in one transaction. Task logs are added later by
          // matching titles. Each later step commits on its own, so a later failure leaves the
          // case in place.
          richCase <- db.tryTransaction { implicit graph =>
            caseSrv.create(
              caseToImport.`case`.toCase(customFieldSrv),
              Some(assignee),
              None,
              Some(caseToImport.tasks.map(_._1.toTask)),
              None,
              sharingParameters.map(_.toSharingParameter).toMap,
              taskRule,
              observableRule
            )
          }
          (observables, errorsOnObservable) = {
            // Observables are imported in batches of 100, one transaction per batch. For example,
            // 250 observables run as batches of 100, 100 and 50.
            val results = caseToImport
              .observables
              .grouped(100)
              .flatMap { batch =>
                logger.debug(s"Importing ${batch.size} observables...")
                db.tryTransaction { implicit graph =>
                  // Each observable yields a Try: Failure when its data type is unknown, otherwise
                  // one Either per created or failed observable.
                  Success(batch.map(obs => importObservableInCase(obs, richCase.`case`)))
                }.get
              }
              .toSeq
            // Keeps only created observables; an observable with two files can produce two entries
            // here.
            val observables = results.collect { case Success(imports) => imports.collect { case Right(o) => o } }.flatten
            // Left values are the errors of single observables; a failed type lookup becomes one
            // generic error entry for that input observable.
            val errors = results.collect {
              case Success(imports)   => imports.collect { case Left(j) => j }
              case Failure(exception) => Seq(Json.obj("error" -> s"exception during observable import $exception"))
            }.flatten
            (observables, errors)
          }

          (_, errorsOnPatterns) <- db.tryTransaction { implicit graph =>
            // Patterns are imported before procedures because insertProcedure looks up the pattern
            // by its id. A pattern that already exists is reused, not duplicated.
            Success(importList(caseToImport.patterns)(insertPattern(_))(e => Json.obj("error" -> s"error during pattern import $e")))
          }
          (procedures, errorsOnProcedures) <- db.tryTransaction { implicit graph =>
            // The created procedures are kept, because the response includes them.
            Success(
              importList(caseToImport.procedures)(insertProcedure(_, richCase.`case`))(e => Json.obj("error" -> s"error during pattern import $e"))
            )
          }

          // Reads back the tasks created with the case, together with their ids, so logs can be
          // attached to them below.
          tasks = db.roTransaction { implicit graph =>
            caseSrv.startTraversal.get(richCase.`case`._id).tasks.toList
          }
          taskLogResults = caseToImport
            .tasks
            .map {
              // Each task's logs are written in their own transaction. The task must match by
              // title, and also by group when the input has one. The first match wins, and logs
              // whose task is not found are dropped with Success(Nil).
              case (inputTask, inputLogs) =>
                db.tryTransaction { implicit graph =>
                  tasks
                    .find(t => t.title == inputTask.title.value && inputTask.group.forall(_.value == t.group))
                    .map(task => inputLogs.toTry(inputLog => logSrv.create(inputLog.toLog, task, inputLog.attachments.map(_.toFFile))))
                    .getOrElse(Success(Nil))
                }
            }
          (_, errorsOnTaskLogs) = collectErrors(taskLogResults)(e => Json.obj("error" -> s"error during task log import $e"))

          (_, errorsOnPages) <- db.tryTransaction { implicit graph =>
            // Pages, comments, case attachments and custom events follow the same pattern: one
            // transaction per kind, with item failures collected as JSON errors.
            Success(importList(caseToImport.pages)(insertPage(_, richCase.`case`))(e => Json.obj("error" -> s"error during page import $e")))
          }
          (_, errorsOnComments) <- db.tryTransaction { implicit graph =>
            Success(
              importList(caseToImport.comments)(insertComment(_, richCase.`case`))(e => Json.obj("error" -> s"error during comment import $e"))
            )
          }
          (_, errorsOnAttachments) <- db.tryTransaction { implicit graph =>
            Success(
              importList(caseToImport.attachments)(insertCaseAttachment(_, richCase.`case`))(e =>
                Json.obj("error" -> s"error during case attachment import $e")
              )
            )
          }
          (_, errorsOnCustomEvents) <- db.tryTransaction { implicit graph =>
            Success(
              importList(caseToImport.customEvents)(insertCustomEvent(_, richCase.`case`))(e =>
                Json.obj("error" -> s"error during custom event import $e")
              )
            )
          }
          // Removes extracted files once every step has finished; Try keeps a deletion error from
          // failing the import.
          _ = Try(FileUtils.deleteDirectory(tempFolder.toFile))
        } yield {
          // Errors are grouped by kind in this fixed order, with observable errors first.
          val errors =
            errorsOnObservable ++ errorsOnPatterns ++ errorsOnProcedures ++ errorsOnPages ++ errorsOnComments ++ errorsOnTaskLogs ++ errorsOnAttachments ++ errorsOnCustomEvents
          // The errors field is set only when at least one item failed; otherwise the
          // constructor's default is used.
          if (errors.nonEmpty)
            OutputImportCase(richCase.toOutput, observables.map(_.toOutput), procedures.map(_.toOutput), Some(errors))
          else OutputImportCase(richCase.toOutput, observables.map(_.toOutput), procedures.map(_.toOutput))
        }
        // Runs whether the import succeeded or failed. It removes the temporary folder, which may
        // already be gone, and then the uploaded archive, and any exception is ignored.
        Try {
          FileUtils.deleteDirectory(tempFolder.toFile)
          Files.delete(file.filepath)
        }
        result
      }

  /**
   * Export and import share these folder names, so renaming one makes archives written earlier
   * unreadable.
   */
  private val zipObservableFolder  = "observables"
  private val zipTaskFolder        = "tasks"
  private val zipAttachmentsFolder = "attachments"

  /**
   * Writes the archive and returns the path of its temporary file; the caller deletes that file.
   */
  def exportAsZip(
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
    // The path is only the attachment name. case-attachments.json therefore stores the name as
    // filepath, and import ignores that field.
    def attachmentToFFile(attachment: Attachment): FFile =
      FFile(attachment.name, Paths.get(attachment.name), attachment.contentType)

    def warnAttachment(attachment: Attachment, err: Throwable): Unit =
      logger.warn(s"Error during export of attachment $attachment - skipping the attachment", err)

    // createZipFile returns a Try, and every entry is added inside map. The final .get rethrows
    // any failure to the caller.
    ZipUtils
      .createZipFile(s"export-case-${richCase.number}", ".zip", getZipPassword(password))
      .map { zipFile =>
        // _meta.json carries the format version; import rejects archives that lack it or whose
        // version is not supported.
        ZipUtils.addFileToZip(zipFile, Meta(currentVersion), "_meta.json")
        ZipUtils.addFileToZip(zipFile, richCase.toInputCase, "case.json")
        // Observables are numbered by position. The first one is written to
        // observables/observable-0.json, and its file to observables/observable-0/<attachment
        // name>.
        observables.zipWithIndex.foreach {
          case (observable, idx) =>
            try {
              // The attachment is written before the JSON in the same try. If streaming fails, the
              // observable's JSON is left out too, so the observable is missing from the archive.
              observable.attachment.foreach { attachment =>
                val stream = attachmentSrv.stream(attachment)
                ZipUtils.addFileToZip(zipFile, stream, s"$zipObservableFolder/observable-$idx/${attachment.name}")
              }
              ZipUtils.addFileToZip(
                zipFile,
                formatInputObservable.writes(observable.toInputObservable(true).toOutput),
                s"$zipObservableFolder/observable-$idx.json"
              )
            } catch {
              // Only observables with an attachment are caught and logged here. Errors for other
              // observables propagate out of the export.
              case NonFatal(err) if observable.attachment.isDefined =>
                warnAttachment(observable.attachment.get, err)
            }
        }

        // Exporting case attachments
        val caseAttachmentsList = caseAttachments.toSeq
        // Only attachments whose content was written are listed in case-attachments.json, so
        // import finds a zip entry for each one listed.
        if (caseAttachmentsList.nonEmpty) {
          val asFFiles = caseAttachmentsList
            .flatMap { attachment =>
              try {
                val stream = attachmentSrv.stream(attachment)
                ZipUtils.addFileToZip(zipFile, stream, s"$zipAttachmentsFolder/${attachment.name}")
                Some(attachment)
              } catch {
                case NonFatal(e) =>
                  warnAttachment(attachment, e)
                  None
              }
            }
            .map(attachmentToFFile)
          // Serialized with ffileWrites from the companion object.
          val json = Json.obj("attachments" -> asFFiles)
          ZipUtils.addFileToZip(zipFile, json, "case-attachments.json")
        }

        // Each task goes to tasks/task-<order>.json, and its logs sit in the folder of the same
        // name.
        tasksWithLogs.foreach {
          case (task, logs) =>
            ZipUtils.addFileToZip(zipFile, task.toInputTask, s"$zipTaskFolder/task-${task.order}.json")
            logs.zipWithIndex.foreach {
              case (log, idx) =>
                // Attachments become Parts that partWrites serializes by file name; import uses
                // that name to find the file next to log.json.
                val inputLog = log.log.toInputLog.copy(attachments = log.attachments.map(attachmentToPart.transform))
                // For task order 3, the first log goes to tasks/task-3/log-0/log.json, which
                // matches the prefix and suffix filter used on import.
                ZipUtils.addFileToZip(zipFile, formatInputLog.writes(inputLog), s"$zipTaskFolder/task-${task.order}/log-$idx/log.json")
                log.attachments.foreach { attachment =>
                  try {
                    val stream = attachmentSrv.stream(attachment)
                    ZipUtils.addFileToZip(zipFile, stream, s"$zipTaskFolder/task-${task.order}/log-$idx/${attachment.name}")
                  } catch {
                    // A failed attachment is skipped, but the log and the other attachments are
                    // still written.
                    case NonFatal(err) => warnAttachment(attachment, err)
                  }
                }
            }
        }

        // Materialized once because both patterns.json and procedures.json are built from it.
        val proceduresList = procedures.toList
        // Procedures that share a pattern yield it once after distinct; procedures without a
        // pattern give None, which flatMap drops.
        val patterns       = proceduresList.map(_.pattern).distinct
        if (patterns.nonEmpty) {
          val patternsJson = Json.obj("patterns" -> patterns.flatMap(_.map(_.toInputPattern)))
          ZipUtils.addFileToZip(zipFile, patternsJson, "patterns.json")
        }
        if (proceduresList.nonEmpty) {
          val proceduresJson = Json.obj("procedures" -> proceduresList.map(_.toInputProcedure))
          ZipUtils.addFileToZip(zipFile, proceduresJson, "procedures.json")
        }
        // nonEmpty only peeks with hasNext, so the iterator can still be read in full by map just
        // after.
        if (pages.nonEmpty) {
          val pagesJson = Json.obj("pages" -> pages.map(_.toInputPage).toSeq)
          ZipUtils.addFileToZip(zipFile, pagesJson, "pages.json")
        }
        if (comments.nonEmpty) {
          val commentsJson = Json.obj("comments" -> comments.map(_.toInputComment).toSeq)
          ZipUtils.addFileToZip(zipFile, commentsJson, "comments.json")
        }
        if (customEvents.nonEmpty) {
          val customEventsJson = Json.obj("customEvents" -> customEvents.map(_.toInputCustomEvent).toSeq)
          ZipUtils.addFileToZip(zipFile, customEventsJson, "customEvents.json")
        }
        // The path is returned from inside map, so the Try above carries it.
        zipFile.getFile.toPath
      }
      .get // FIXME manage error
  }

  /**
   * Opens the archive with the derived password and rebuilds a CaseToImport from it. Attachment
   * files are extracted under tempFolder, and invalid content raises BadRequestError or
   * IllegalArgumentException inside the block.
   */
  def extractFromZip(password: String, file: Path, tempFolder: Path): Try[CaseToImport] =
    ZipUtils.withZipFile(file.toFile, getZipPassword(password)) { zipFile =>
      // Headers are read once, and every lookup below matches an exact entry name or prefix
      // against this list.
      val headers = zipFile.getFileHeaders.asScala.toList

      // Typed Nothing so it can stand in the error branch of fold below.
      def invalidFormatError(entity: String, error: JsError): Nothing =
        throw BadRequestError(s"invalid json for $entity: $error")

      // Parses JSON straight from the entry's stream, without extracting it to disk.
      def readFromJson[T: Reads](header: FileHeader, entity: String): T = {
        val json = Json.parse(zipFile.getInputStream(header))
        json.validate[T].fold(errors => invalidFormatError(entity, JsError(errors)), identity)
      }

      // With symbolic link extraction turned off, zip4j does not create symlinks from archive
      // entries.
      val unzipParameters = new UnzipParameters()
      unzipParameters.setExtractSymbolicLinks(false)
      // The version check runs before any other entry is read. With supportedVersions Set(1), a
      // file of version 2 is rejected and the message lists "1".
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

      // case.json is required; every other entry kind is optional.
      val caseHeader = headers
        .find(_.getFileName == "case.json")
        .getOrElse(throw BadRequestError("File 'case.json' not found in archive"))
      val inputCase = readFromJson[InputCreateCase](caseHeader, "case")

      // Regex.matches needs the whole name to match: "tasks/task-3.json" matches, while
      // "tasks/task-3/log-0/log.json" does not.
      val fileRegex = new Regex(zipTaskFolder + """/task-[0-9]*\.json""")
      val inputTasks = headers
        .filter(h => fileRegex.matches(h.getFileName))
        .map { taskHeader =>
          val inputTask  = readFromJson[InputCreateTask](taskHeader, "task")
          // "tasks/task-3.json" becomes "tasks/task-3", the folder that holds that task's logs.
          val taskFolder = taskHeader.getFileName.stripSuffix(".json")
          // Logs are returned in the archive's header order, not in order of their log-<n> index.
          val inputLogs = headers
            .filter(h => h.getFileName.startsWith(s"$taskFolder/") && h.getFileName.endsWith("log.json"))
            .map { logHeader =>
              val log = readFromJson[InputCreateLog](logHeader, "log")
              log.copy(
                attachments = log
                  .attachments
                  .map { part =>
                    // FIXME use Try instead of exception
                    val entryName = logHeader
                      .getFileName
                      .replace("log.json", part.fileName.get)
                    // For a part named "a.png" under tasks/task-3/log-0/log.json, the entry looked
                    // up is tasks/task-3/log-0/a.png. part.fileName.get throws when the name is
                    // absent.
                    val fileHeader = headers
                      .find(_.getFileName == entryName)
                      .getOrElse(throw new IllegalArgumentException("No file found for task log in zip file"))
                    // A random name per file keeps same-named attachments from overwriting each
                    // other in the shared folder.
                    val uuid     = UUID.randomUUID()
                    // Log files go to tempFolder/log/<uuid>.
                    val filePath = tempFolder.resolve("log").resolve(uuid.toString)
                    // zip4j writes the entry into the given directory under the given new name,
                    // not under the entry's own name.
                    zipFile.extractFile(fileHeader, filePath.getParent.toString, filePath.getFileName.toString, unzipParameters)
                    // The part's body now points at the extracted file, which LogSrv later stores.
                    part.copy(body = filePath.toFile)
                  }
              )
            }
          inputTask -> inputLogs
        }

      // Retrieving observables
      val observableHeaders = headers.filter(h =>
        h.getFileName.startsWith(s"$zipObservableFolder/") && h.getFileName.endsWith(".json") &&
          !h.getFileName.stripPrefix(s"$zipObservableFolder/").contains("/")
      )
      // Only JSON files directly under observables/ are read. Files in the observable-<n>
      // subfolders are attachments, reached through the matching id.
      val inputObservables: Seq[InputCreateObservable] = observableHeaders
        .map { observableHeader =>
          // For "observables/observable-0.json" the id is "observable-0", which names the folder
          // holding its files.
          val id         = observableHeader.getFileName.stripPrefix(s"$zipObservableFolder/").stripSuffix(".json")
          val observable = readFromJson[InputCreateObservable](observableHeader, "observable")

          val filesExtracted = observable.attachment.files.map { file =>
            // FIXME use Try instead of exception
            val fileHeader = headers
              .find(_.getFileName == s"$zipObservableFolder/$id/${file.fileName.get}")
              .getOrElse(throw new IllegalArgumentException("No file found for observable in zip file"))
            val uuid     = UUID.randomUUID()
            // The id comes from the entry name, so the path is normalized and must stay inside
            // tempFolder. An id that escapes it is rejected with BadRequestError.
            val filePath = tempFolder.resolve(id).resolve(uuid.toString).normalize()
            if (!filePath.startsWith(tempFolder.normalize()))
              throw BadRequestError(s"Invalid observable entry name in zip file: ${observableHeader.getFileName}")
            zipFile.extractFile(fileHeader, filePath.getParent.toString, filePath.getFileName.toString, unzipParameters)
            file.copy(body = filePath.toFile)
          }

          // Only files is replaced; the rest of the attachment input is kept.
          val newAttachments = observable.attachment.copy(files = filesExtracted)
          observable.copy(attachment = newAttachments)
        }

      // The JSON lists the case attachments, and each listed name must have an entry under
      // attachments/, or an IllegalArgumentException is thrown.
      val caseAttachments = headers
        .find(_.getFileName == "case-attachments.json")
        .toSeq
        .flatMap { header =>
          val reader = (JsPath \ "attachments").read[Seq[FFile]]
          // The reader is passed explicitly; ffileReads gives each entry a dummy path until
          // extraction replaces it.
          readFromJson[Seq[FFile]](header, "attachment")(reader)
        }
        .map { ffile =>
          val fileHeader = headers
            .find(_.getFileName == s"$zipAttachmentsFolder/${ffile.filename}")
            .getOrElse(throw new IllegalArgumentException("No file found for observable in zip file"))
          val uuid     = UUID.randomUUID()
          val filePath = tempFolder.resolve("attachments").resolve(uuid.toString)
          zipFile.extractFile(fileHeader, filePath.getParent.toString, filePath.getFileName.toString, unzipParameters)
          // filepath now points at the extracted copy in tempFolder/attachments.
          ffile.copy(filepath = filePath)
        }

      // An absent patterns.json, and the same for procedures, pages, comments and custom events
      // below, gives an empty list rather than an error.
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
      // The file paths inside this value point into tempFolder and stay valid only until
      // importCase deletes it.
      CaseToImport(inputCase, inputTasks, inputObservables, inputPatterns, inputProcedures, inputPages, inputComments, caseAttachments, customEvents)
    }

  /**
   * For user password "secret", the archive password is basePassword followed by "-secret".
   */
  private def getZipPassword(password: String): String =
    basePassword + "-" + password

  /**
   * Fails only when the data type is unknown. Otherwise attachment types yield one result per
   * uploaded file and one per referenced attachment, while other types yield one per data value.
   */
  private def importObservableInCase(
      inputObservable: InputCreateObservable,
      `case`: Case with Entity
  )(implicit graph: Graph, authContext: AuthContext): Try[Seq[Either[JsValue, RichObservable]]] =
    observableTypeSrv.getOrFail(EntityName(inputObservable.dataType.value)).map { observableType =>
      if (observableType.isAttachment)
        inputObservable
          .attachment
          .files
          .map(file => createAttachmentObservableInCase(`case`, observableType, inputObservable, Left(file.toFFile))) ++
          inputObservable
            .attachment
            .attachments
            .map(a => createAttachmentObservableInCase(`case`, observableType, inputObservable, Right(a)))
      else inputObservable.data.values.map(a => createSimpleObservableInCase(`case`, observableType, inputObservable, a.value))
    }

  /**
   * Creates one observable from an uploaded file, or from a copy of an attachment already stored,
   * found by its id. Any failure becomes a Left describing the file.
   */
  private def createAttachmentObservableInCase(
      `case`: Case with Entity,
      observableType: ObservableType with Entity,
      inputObservable: InputCreateObservable,
      fileOrAttachment: Either[FFile, InputAttachment]
  )(implicit authContext: AuthContext, graph: Graph): Either[JsValue, RichObservable] =
    (fileOrAttachment match {
      case Left(file) => caseSrv.createObservable(`case`, inputObservable.toObservable(observableType), file)
      case Right(attachment) =>
        for {
          // The stored attachment is duplicated, not shared, before it is linked to the new
          // observable.
          attach <- attachmentSrv.duplicate(attachment.name.value, attachment.contentType.value, attachment.id.value)
          obs    <- caseSrv.createObservable(`case`, inputObservable.toObservable(observableType), attach)
        } yield obs
    }) match {
      case Success(o) => Right(o)
      case _ =>
        // For a file named "a.png", the error object holds data "file:a.png" and attachment name
        // "a.png"; the cause of the failure is not included.
        val filename = fileOrAttachment.fold(_.filename, _.name.value)
        Left(Json.obj("object" -> Json.obj("data" -> s"file:$filename", "attachment" -> Json.obj("name" -> filename))))
    }

  private def createSimpleObservableInCase(
      `case`: Case with Entity,
      observableType: ObservableType with Entity,
      inputObservable: InputCreateObservable,
      data: String
  )(implicit authContext: AuthContext, graph: Graph): Either[JsValue, RichObservable] =
    caseSrv.createObservable(`case`, inputObservable.toObservable(observableType), data) match {
      case Success(o)     => Right(o)
      // The error's JSON body from ErrorHandler is merged with the value that failed, so callers
      // can tell which data was rejected.
      case Failure(error) => Left(ErrorHandler.toErrorResult(error)._2 ++ Json.obj("object" -> Json.obj("data" -> data)))
    }

  /**
   * A pattern whose external_id already exists is returned without being changed. Otherwise a new
   * one is created and, for a sub-technique, linked to its parent.
   */
  private def insertPattern(inputPattern: InputPattern)(implicit authContext: AuthContext, graph: Graph): Try[Pattern] =
    if (patternSrv.startTraversal.getByPatternId(inputPattern.external_id).exists)
      patternSrv.get(EntityIdOrName(inputPattern.external_id)).getOrFail("Pattern")
    else
      for {
        pattern <- patternSrv.createEntity(inputPattern.toPattern)
        // the result of the link to the parent pattern is not checked
        _ = if (inputPattern.x_mitre_is_subtechnique) linkPattern(pattern)
      } yield pattern

  /**
   * The parent id is the part of patternId before the first dot, so "P1.002" links to "P1"; an id
   * without a dot fails.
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
      } yield ()
    }
  }

  /**
   * A procedure needs a pattern id. getWithTactic resolves the pattern and the optional tactic,
   * and the tactic's shortName is saved on the procedure.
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

  /**
   * Pages are created as case pages and linked to the new case.
   */
  private def insertPage(inputPage: InputCreatePage, `case`: Case with Entity)(implicit authContext: AuthContext, graph: Graph): Try[Page] =
    pageSrv.createInCase(inputPage.toPage(PageEntityType.Case), `case`)

  private def insertComment(inputComment: InputComment, `case`: Case with Entity)(implicit
      authContext: AuthContext,
      graph: Graph
  ): Try[Comment] =
    commentSrv.createInCase(inputComment.toComment(`case`), `case`)

  private def insertCaseAttachment(ffile: FFile, `case`: Case with Entity)(implicit
      authContext: AuthContext,
      graph: Graph
  ): Try[Attachment] =
    caseSrv.createCaseAttachment(`case`, ffile, true)

  private def insertCustomEvent(input: InputCustomEvent, `case`: Case with Entity)(implicit
      authContext: AuthContext,
      graph: Graph
  ): Try[CustomEvent] =
    customEventSrv.createInCase(input.toCustomEvent, `case`)
}

/**
 * Holds the archive format version, the parsed archive type and the JSON formats that export
 * writes and import reads.
 */
object CaseImportExportCtrl {
  import be.venneborg.refined.play.RefinedJsonFormats._
  import com.gu.ai.x.play.json.Encoders.encoder
  import com.gu.ai.x.play.json.Jsonx

  /**
   * Written to _meta.json on export. An archive at a new version can be imported only once that
   * version is also added to supportedVersions.
   */
  val currentVersion: Int         = 1
  val supportedVersions: Set[Int] = Set(1)

  /**
   * Tasks keep their logs paired with them, so importCase can attach each log list to the task
   * matched by title.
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
   * filepath is written, but ffileReads ignores it on import.
   */
  implicit val ffileWrites: Writes[FFile] = Writes[FFile](ffile =>
    Json.obj(
      "filename"    -> ffile.filename,
      "contentType" -> ffile.contentType,
      "filepath"    -> ffile.filepath.toString
    )
  )
  /**
   * The path is /dev/null until extractFromZip replaces it with the extracted file's location.
   */
  implicit val ffileReads: Reads[FFile] = Reads[FFile] { json =>
    for {
      filename    <- (json \ "filename").validate[String]
      contentType <- (json \ "contentType").validate[String]
    } yield FFile(filename, Paths.get("/dev/null"), contentType)
  }
  /**
   * Like ffileReads, the body is /dev/null until extraction replaces it; the part name is always
   * "part".
   */
  implicit val partReads: Reads[Part[TapirFile]] = Reads[Part[TapirFile]] { json =>
    for {
      filename    <- (json \ "filename").validate[String]
      contentType <- (json \ "contentType").validate[String]
    } yield Part("part", Paths.get("/dev/null").toFile).contentType(contentType).fileName(filename)
  }
  /**
   * Needs both fileName and contentType to be set; the .get calls throw when either is missing.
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
   * Only files are written, as a plain JSON array. Reading sets only files, so references to
   * stored attachments are not carried through the archive.
   */
  implicit val attachmentWrites: Writes[InputObservableAttachment] =
    Writes[InputObservableAttachment](attachment => JsArray(attachment.files.map(partWrites.writes)))

  implicit val attachmentReads: Reads[InputObservableAttachment] =
    Reads.seq(partReads).map(files => InputObservableAttachment(files = files))

  /**
   * The derived format picks up attachmentWrites and attachmentReads above for the attachment
   * field.
   */
  implicit val formatInputObservable: OFormat[InputCreateObservable] = Json.format[InputCreateObservable]
  /**
   * Missing fields take the case class defaults, so older log JSON without some fields still
   * parses.
   */
  implicit val formatInputLog: OFormat[InputCreateLog]               = Jsonx.formatCaseClassUseDefaults[InputCreateLog]
}
