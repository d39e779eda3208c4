/*
 * Serves portal endpoints that read one observable and add observables to a case, either as plain
 * values or as uploaded files, which may be extracted from a zip first. It also defines the list,
 * get, page and output queries used through QueryableCtrl. Both create actions resolve the case,
 * checking the manageObservable permission, and then the observable type, each in its own
 * read-only transaction. They then hand bulk creation to observableSrv with a per-transaction
 * limit from configuration. If any item fails, the normal body is replaced by a 207 Multi-Status
 * response that lists successes and failures.
 */
package org.cyvetra.thehive.portal.controllers.v1

import eu.timepit.refined.auto._
import cats.implicits._
import org.apache.commons.lang3.StringUtils
import org.cyvetra.scalligraph._
import org.cyvetra.scalligraph.auth.AuthContext
import org.cyvetra.scalligraph.controllers._
import org.cyvetra.scalligraph.models.{Database, Entity}
import org.cyvetra.scalligraph.query.{ParamQuery, PublicProperties, Query, RangeQuery}
import org.cyvetra.scalligraph.services.config.{ApplicationConfig, ConfigItem, HttpContextConfig}
import org.cyvetra.scalligraph.traversal.Traversal
import org.cyvetra.thehive.CapabilityEndpoint
import org.cyvetra.thehive.controllers.TapirUtils._
import org.cyvetra.thehive.controllers.v1.Conversion.RendererOps
import org.cyvetra.thehive.controllers.v1._
import org.cyvetra.thehive.dto.Permissions
import org.cyvetra.thehive.models._
import org.cyvetra.thehive.portal.controllers.v1.PortalConversion.{observableOutput, seqOutput, PortalInputCreateFileOps, PortalInputCreateObservableOps}
import org.cyvetra.thehive.portal.dto.v1.{PortalInputAttachment, PortalInputCreateFile, PortalInputCreateObservable, PortalInputObservable, PortalOutputObservable}
import org.cyvetra.thehive.portal.endpoints.v1.PortalObservableEndpoints
import org.cyvetra.thehive.services._
import play.api.libs.json.{JsValue, Json}
import play.api.mvc.{Result, Results}

import java.nio.file.Files
import scala.util.{Failure, Success, Try}

class PortalObservableCtrl(
    withEndpoint: CapabilityEndpoint,
    db: Database,
    val properties: Properties,
    observableSrv: ObservableSrv,
    observableTypeSrv: ObservableTypeSrv,
    caseSrv: CaseSrv,
    override val organisationSrv: OrganisationSrv,
    override val customFieldSrv: CustomFieldSrv,
    implicit val httpContextConfig: HttpContextConfig,
    applicationConfig: ApplicationConfig,
    zipUtils: ZipUtils
) extends BaseCtrl
    with QueryableCtrl
    with TheHiveOps {
  override val publicProperties: PublicProperties = properties.observable

  override val entityName: String = "observable"
  override val initialQuery: Query =
    // Every list query starts from the observables visible to the caller's auth context.
    Query.init[Traversal.V[Observable]]("listObservable", (graph, authContext) => observableSrv.startTraversal(graph).visible(authContext))
  override val getQuery: ParamQuery[EntityIdOrNameQueryParam] = Query.initWithParam[EntityIdOrNameQueryParam, Traversal.V[Observable]](
    "getObservable",
    (idOrNameParam, graph, authContext) => observableSrv.get(idOrNameParam.idOrName)(graph).visible(authContext)
  )
  override def pageQuery: ParamQuery[OutputParam] =
    Query.page[OutputParam, Traversal.V[Observable]] { param =>
      // Each page of the range is rendered as rich observables.
      RangeQuery(param.from, param.to, false)((observables: Traversal.V[Observable], _: AuthContext) => observables.richObservable)
    }
  override val outputQuery: Query = Query.output[RichObservable, Traversal.V[Observable]](_.richObservable)
  /**
   * The value is read with .get on each creation call, not once at construction, and is passed to
   * observableSrv.createObservablesInCase.
   */
  private val maxObservablesByTransaction: ConfigItem[Int, Int] =
    applicationConfig.item[Int]("query.maxObservablesByTransaction", "maximum number of observables to be created per transaction")

  /**
   * Only these three actions are exposed by this controller.
   */
  override def actions: Seq[ActionWrapper[_, _]] = Seq(get, createObservableInCase, createFileInCase)

  /**
   * Looks the observable up by id or name inside a read-only transaction and keeps it only if
   * visible to the caller. If it is absent, the error message names the requested identifier.
   */
  val get: AuthCallableAction[EntityIdOrName, PortalOutputObservable] =
    withEndpoint(PortalObservableEndpoints.get).authRoTransaction(db) { implicit request => implicit graph =>
      observableSrv
        .get(request.body)
        .visible
        .richObservable
        .getOrFail(s"Observable ${request.body}")
        .map(_.toOutput)
    }

  val createObservableInCase: AuthCallableAction[(EntityIdOrName, PortalInputCreateObservable, Option[String]), Seq[PortalOutputObservable]] =
    withEndpoint(PortalObservableEndpoints.createObservableInCase).authWithResultUpdate { implicit request =>
      val (caseId, inputObservable, dataTypeOpt) = request.body

      val values: Seq[String] = inputObservable.data.values.map(_.value).filter(StringUtils.isNotBlank)

      // The pair is the response body and a function applied to the final Result. With no
      // failures, identity keeps the normal response. Otherwise the body is emptied and the Result
      // is swapped for Multi-Status, so two successes and one failure give 207 with both lists.
      createObservablesInCase(inputObservable, dataTypeOpt, values, caseId).map {
        case (Seq(), successes) => (successes.toOutput, identity[Result] _)
        case (failures, successes) =>
          (
            Seq.empty[PortalOutputObservable],
            (_: Result) => Results.MultiStatus(Json.obj("success" -> successes.toJson, "failure" -> failures))
          )
      }
    }

  val createFileInCase: AuthCallableAction[(EntityIdOrName, PortalInputCreateFile), Seq[PortalOutputObservable]] =
    withEndpoint(PortalObservableEndpoints.createFileInCase).authWithResultUpdate { implicit request =>
      val (caseId, inputObservable) = request.body

      val attachmentFiles = inputObservable.attachment.files.map(_.toFFile)
      // A missing isZip flag counts as false.
      val isZip           = inputObservable.isZip.contains(true)
      val files = attachmentFiles.flatMap { file =>
        if (isZip)
          // Each upload is replaced by the files extracted from it, using the optional password.
          zipUtils.extractFromZip(file, inputObservable.zipPassword.map(_.value))
        else
          Seq(file)
      }

      val attachments = inputObservable.attachment.attachments

      // Emptiness is checked on the final file list, meaning after extraction when isZip is set.
      val emptyFiles = files.filter(ffile => Files.size(ffile.filepath) <= 0)
      // The checks run in order. Any empty file fails with their names listed. Zip mode that
      // yielded no files fails next. Creation runs only when both pass, with no data type
      // override, so the type comes from the input itself.
      val outcome = Try(emptyFiles)
        .ensure(BadRequestError(s"File(s) ${emptyFiles.map(_.filename).mkString(", ")} appear(s) to be empty"))(_.isEmpty)
        .ensure(BadRequestError("Zip file appears to be empty"))(_ => !isZip || files.nonEmpty)
        .flatMap { _ =>
          createFilesInCase(inputObservable, None, files, attachments, caseId).map {
            case (Seq(), successes) => (successes.toOutput, identity[Result] _)
            case (failures, successes) =>
              (
                Seq.empty[PortalOutputObservable],
                (_: Result) => Results.MultiStatus(Json.obj("success" -> successes.toJson, "failure" -> failures))
              )
          }
        }
      // uploaded and extracted temporary files are no longer needed
      (files ++ attachmentFiles).foreach(f => Files.deleteIfExists(f.filepath))
      // Cleanup ran after outcome was computed, so the uploaded and extracted files are removed
      // whether creation succeeded or failed.
      outcome
    }

  /**
   * Resolves the data type, then looks up the observable type by that name. A missing data type
   * yields a BadRequestError, and an unknown name fails through getOrFail.
   */
  private def getObservableType(input: PortalInputObservable, dataTypeOpt: Option[String]): Try[ObservableType with Entity] =
    db.roTransaction { implicit graph =>
      for {
        dataType       <- getDataType(input, dataTypeOpt)
        observableType <- observableTypeSrv.getOrFail(EntityName(dataType))
      } yield observableType
    }

  /**
   * Resolving the case and checking permission are separate steps. A case that exists but lacks
   * manageObservable for this user fails with AuthorizationError rather than not-found.
   */
  private def getCase(caseId: EntityIdOrName)(implicit authContext: AuthContext): Try[Case with Entity] =
    db.roTransaction { implicit graph =>
      for {
        caze          <- caseSrv.getOrFail(caseId)
        permittedCase <- caseSrv.get(caze).can(Permissions.manageObservable).orFail(AuthorizationError("Operation not permitted"))
      } yield permittedCase
    }

  /**
    * Create an observable but return a Success with a list of created observables and failed observables.
    */
  private def createObservablesInCase(
      inputCreateObservable: PortalInputCreateObservable,
      dataTypeOpt: Option[String],
      values: Seq[String],
      caseId: EntityIdOrName
  )(implicit authContext: AuthContext): Try[(Seq[JsValue], Seq[RichObservable])] =
    // Each step is a Try, so a missing or forbidden case stops the chain before the observable
    // type is looked up. The template observable takes its access settings from the case.
    for {
      caze           <- getCase(caseId)
      observableType <- getObservableType(inputCreateObservable, dataTypeOpt)
      observable = inputCreateObservable.toObservable(observableType, caze.accessWithDefault, caze.accessUsers)
      // Attachment types may pass with no values. For any other type, an empty value list fails
      // with BadRequestError. Files and attachments are passed as empty here.
      failuresSuccesses <-
        if (!observableType.isAttachment && values.isEmpty) Failure(BadRequestError("No data found, send a data"))
        else
          Success(
            observableSrv.createObservablesInCase(
              observable,
              Seq.empty,
              Seq.empty,
              values,
              caze,
              observableType,
              maxObservablesByTransaction.get,
              true
            )
          )
    } yield failuresSuccesses

  /**
    * Create a file observable but return a Success with a list of created observables and failed observables.
    */
  private def createFilesInCase(
      inputCreateObservable: PortalInputCreateFile,
      dataTypeOpt: Option[String],
      files: Seq[FFile],
      inputAttachments: Seq[PortalInputAttachment],
      caseId: EntityIdOrName
  )(implicit authContext: AuthContext): Try[(Seq[JsValue], Seq[RichObservable])] =
    // Unlike the value path, this has no empty-input check, because the caller already validated
    // the files. Values are passed empty, while the files and attachment references are passed
    // through.
    for {
      caze           <- getCase(caseId)
      observableType <- getObservableType(inputCreateObservable, dataTypeOpt)
      observable = inputCreateObservable.toObservable(observableType, caze.accessWithDefault, caze.accessUsers)
      // Each attachment input is reduced to its name, content type and id for the service.
      attachments = inputAttachments.map(inputAttachment => ObservableNameTypeId(inputAttachment.name, inputAttachment.contentType, inputAttachment.id))
      failuresSuccesses = observableSrv.createObservablesInCase(
        observable,
        files,
        attachments,
        Seq.empty,
        caze,
        observableType,
        maxObservablesByTransaction.get,
        true
      )
    } yield failuresSuccesses

  /**
   * The explicit dataTypeOpt is handed to the input's own getDataType. If no type results, the Try
   * carries BadRequestError("Missing dataType").
   */
  private def getDataType(input: PortalInputObservable, dataTypeOpt: Option[String]): Try[String] =
    input.getDataType(dataTypeOpt).toTry(Failure(BadRequestError("Missing dataType")))
}
