/*
 * Serves portal requests for cases: reading one visible case, creating a case, and creating a case
 * whose uploaded files become observables, along with the list, page, get and sub-queries over
 * cases visible to the caller. Each action runs in a database transaction, read-only for reads.
 * Results go through PortalConversion with caseStatusSrv to become portal output. Cases are
 * created with the system user looked up by login and passed to caseSrv.create. Once creation, and
 * any observable step, succeeds, a confirmation mail to the requesting user is scheduled on the
 * background execution context.
 */
package org.cyvetra.thehive.portal.controllers.v1

import eu.timepit.refined.auto._
import java.nio.file.Files

import org.cyvetra.scalligraph.auth.AuthContext
import org.cyvetra.scalligraph.controllers._
import org.cyvetra.scalligraph.models.{Database, Entity}
import org.cyvetra.scalligraph.query._
import org.cyvetra.scalligraph.services.config.HttpContextConfig
import org.cyvetra.scalligraph.traversal.{Graph, Traversal}
import org.cyvetra.scalligraph.{BadRequestError, EntityIdOrName, EntityIdOrNameQueryParam}
import org.cyvetra.thehive.CapabilityEndpoint
import org.cyvetra.thehive.controllers.TapirUtils._
import org.cyvetra.thehive.controllers.v1.{OutputParam, Properties, QueryableCtrl}
import org.cyvetra.thehive.dto.Permissions
import org.cyvetra.thehive.models._
import org.cyvetra.thehive.portal.dto.v1.{PortalInputCreateCase, PortalInputCreateCaseWithFiles, PortalInputCreateFile, PortalOutputCase, PortalOutputCaseCreate}
import org.cyvetra.thehive.portal.endpoints.v1.PortalCaseEndpoints
import org.cyvetra.thehive.portal.services.PortalMailer
import org.cyvetra.thehive.portal.controllers.v1.PortalConversion._
import org.cyvetra.thehive.services._
import org.cyvetra.thehive.utils.BackgroundExecutionContext

import scala.concurrent.Future
import scala.util.{Failure, Success}

class PortalCaseCtrl(
    withEndpoint: CapabilityEndpoint,
    db: Database,
    val properties: Properties,
    caseSrv: CaseSrv,
    userSrv: UserSrv,
    caseStatusSrv: CaseStatusSrv,
    observableUtils: PortalObservableUtils,
    attachmentUtils: PortalAttachmentUtils,
    val organisationSrv: OrganisationSrv,
    override val customFieldSrv: CustomFieldSrv,
    portalMailer: PortalMailer,
    implicit val httpContextConfig: HttpContextConfig,
    backgroundEc: BackgroundExecutionContext
) extends BaseCtrl
    with QueryableCtrl
    with TheHiveOps {
  /**
   * Lazy because get, create and createWithFiles are vals defined further down; a strict val here
   * would be initialised first and capture nulls.
   */
  override lazy val actions: Seq[ActionWrapper[_, _]] = Seq(get, create, createWithFiles)

  override val initialQuery: Query =
    // Starts from every case but keeps only those visible to the caller's auth context, so listing
    // never leaks other organisations' cases.
    Query.init[Traversal.V[Case]]("listCase", (graph, authContext) => caseSrv.startTraversal(graph).visible(authContext))
  override def pageQuery: ParamQuery[OutputParam] = Query.page[OutputParam, Traversal.V[Case]] {
    case OutputParam(from, to, _) =>
      // Each page entry is enriched and mapped to portal output using the graph of the traversal
      // being paged.
      RangeQuery(from, to, false) { (traversal: Traversal.V[Case], authContext: AuthContext) =>
        traversal.richCase(authContext).domainMap(_.toPortalOutputCase(caseStatusSrv)(traversal.graph))
      }
  }
  override val outputQuery: Query =
    Query.outputWithContext[PortalOutputCase, Traversal.V[Case]]((caseSteps, authContext) =>
      caseSteps.richCase(authContext).domainMap(_.toPortalOutputCase(caseStatusSrv)(caseSteps.graph))
    )
  /**
   * An id or name that exists but is not visible yields an empty traversal rather than the case.
   */
  override val getQuery: ParamQuery[EntityIdOrNameQueryParam] = Query.initWithParam[EntityIdOrNameQueryParam, Traversal.V[Case]](
    "getCase",
    (param, graph, authContext) => caseSrv.get(param.idOrName)(graph).visible(authContext)
  )
  override val entityName: String                 = "case"
  override val publicProperties: PublicProperties = properties.`case`
  /**
   * Sub-queries that lead from a case traversal to its comments, attachments and observables, each
   * filtered again by visibility.
   */
  override val extraQueries: Seq[ParamQuery[_]] = Seq(
    Query[Traversal.V[Case], Traversal.V[Comment]]("comments", (caseSteps, authContext) => caseSteps.comments.visible(authContext)),
    Query[Traversal.V[Case], Traversal.V[Attachment]]("attachments", (caseSteps, authContext) => caseSteps.attachments.visible(authContext)),
    Query[Traversal.V[Case], Traversal.V[Observable]]("observables", (caseSteps, authContext) => caseSteps.observables(authContext).visible(authContext))
  )

  val get: AuthCallableAction[EntityIdOrName, PortalOutputCase] =
    withEndpoint(PortalCaseEndpoints.get)
      .authRoTransaction(db) { implicit request => implicit graph =>
        // getOrFail turns an unknown or invisible case into a failure named "Case" instead of an
        // empty result.
        caseSrv
          .get(request.body)
          .visible
          .richCase
          .getOrFail("Case")
          .map(richCase => richCase.toPortalOutputCase(caseStatusSrv))
      }

  // The mail is sent in background, in a transaction of its own; its result is not reported to the caller
  private def sendCreationConfirmationToCurrentUser(caze: Case with Entity, userName: String)(
      implicit graph: Graph,
      authContext: AuthContext
  ) =
    // Fails, without scheduling any mail, if the current user or organisation cannot be resolved;
    // callers ignore the returned Try.
    for {
      user         <- userSrv.current.getOrFail(s"User $userName")
      organisation <- organisationSrv.current.getOrFail("Organisation")
    } yield Future(db.roTransaction(portalMailer.sendExternalCaseMail(user, organisation, caze)(_)))(backgroundEc)

  val create: AuthCallableAction[PortalInputCreateCase, PortalOutputCase] =
    withEndpoint(PortalCaseEndpoints.create)
      .authTransaction(db) { implicit request => implicit graph =>
        val inputCase: PortalInputCreateCase = request.body
        // Attachment ids referenced in the description are handed to caseSrv.create so they are
        // tied to the new case.
        val attachmentIdsInDescription       = attachmentUtils.getVisibleAttachmentIdsFromString(inputCase.description)
        for {
          // A missing system user fails the whole transaction before any case is created.
          systemUser <- userSrv.getByName(User.system.login).getOrFail(s"User ${User.system.login}")
          caze       <- caseSrv.create(inputCase.toCase(), Some(systemUser), None, None, None, Map.empty, None, None, attachmentIdsInDescription)
        } yield {
          // The returned Try and Future are dropped, so a mail problem never changes the response.
          sendCreationConfirmationToCurrentUser(caze.`case`, request.userName)
          caze.toPortalOutputCase(caseStatusSrv)
        }
      }

  val createWithFiles: AuthCallableAction[PortalInputCreateCaseWithFiles, PortalOutputCaseCreate] =
    withEndpoint(PortalCaseEndpoints.createWithFiles)
      .authTransaction(db) { implicit request => implicit graph =>
        val inputCase: PortalInputCreateCaseWithFiles = request.body
        val attachmentIdsInDescription                = attachmentUtils.getVisibleAttachmentIdsFromString(inputCase.description)
        // Permissions are checked inside the body and reported with the same missing-permission
        // error and endpoint description used elsewhere.
        val canCreateCase                             = request.isPermitted(Permissions.createCase)
        val canManageObs                              = request.isPermitted(Permissions.manageObservable)
        val files                                     = inputCase.observableFiles.files.map(_.toFFile)
        // Files of zero bytes are collected so they can be rejected before anything is written.
        val emptyFiles                                = files.filter(ffile => Files.size(ffile.filepath) <= 0L)
        (for {
          // Checks run in order: case permission, observable permission, system user, empty files;
          // the first failure stops the chain and no case is created.
          _ <-
            if (canCreateCase) Success(())
            else
              Failure(
                EntrypointWithEndpoint.missingPermissionError(
                  Seq(Permissions.createCase),
                  request,
                  EntrypointWithEndpoint.endpointShow(PortalCaseEndpoints.createWithFiles)
                )
              )
          _ <-
            if (canManageObs) Success(())
            else
              Failure(
                EntrypointWithEndpoint.missingPermissionError(
                  Seq(Permissions.manageObservable),
                  request,
                  EntrypointWithEndpoint.endpointShow(PortalCaseEndpoints.createWithFiles)
                )
              )
          systemUser <- userSrv.getByName(User.system.login).getOrFail(s"User ${User.system.login}")
          // Example: uploading a.txt with 0 bytes and b.txt fails with "File(s) a.txt appear(s) to
          // be empty".
          _ <-
            if (emptyFiles.isEmpty) Success(())
            else Failure(BadRequestError(s"File(s) ${emptyFiles.map(_.filename).mkString(", ")} appear(s) to be empty"))
          createdCase <- caseSrv.create(
            inputCase.toCase(systemUser.login),
            Some(systemUser),
            None,
            None,
            None,
            Map.empty,
            None,
            None,
            attachmentIdsInDescription
          )
        } yield createdCase).flatMap { createdCase =>
          val outputCase = createdCase.toPortalOutputCase(caseStatusSrv)
          // The mail is scheduled only once the observable step, if any, has succeeded.
          // Without files the observable step is skipped and the case is returned with an empty
          // observable list.
          if (request.body.observableFiles.isEmpty) { // No file to add, no need to extract observables
            sendCreationConfirmationToCurrentUser(createdCase.`case`, request.userName)
            Success(PortalOutputCaseCreate.PortalCaseCreateOk(outputCase, Seq.empty))
          } else {

            // All uploaded files are wrapped in a single PortalInputCreateFile input.
            val asObs = Seq(PortalInputCreateFile(request.body.observableFiles))

            // A Failure of the whole call skips the mail; individual observable failures come back
            // as Failure elements of results.
            observableUtils
              .createObservablesInCase(createdCase.`case`, Seq.empty, asObs)
              .map { results =>
                sendCreationConfirmationToCurrentUser(createdCase.`case`, request.userName)
                // Successful observables are converted to their output form for the response.
                val success = results.collect {
                  case Success(richObs) => PortalOutputCaseCreate.PortalCaseObservableCreated(richObs.toOutput)
                }
                val errors = results.collect {
                  // Each failure is reported by its exception text rather than aborting the
                  // request.
                  case Failure(err) =>
                    PortalOutputCaseCreate.PortalCaseObservableError(s"exception during observable creation: ${err.toString}")
                }
                (success.isEmpty, errors.isEmpty) match {
                  case (true, true)   => PortalOutputCaseCreate.PortalCaseCreateOk(outputCase, Seq.empty)
                  case (false, false) => PortalOutputCaseCreate.PortalCaseCreateOkWithErrors(outputCase, success, errors)
                  case (true, false)  => PortalOutputCaseCreate.PortalCaseCreateKo(outputCase, errors)
                  case (false, true)  => PortalOutputCaseCreate.PortalCaseCreateOk(outputCase, success)
                }
              }
          }
        }
      }
}
