/*
 * Controller actions that add and remove links from a case, either to another case or to an
 * external URL, and list the link types in use. Each add and remove action runs in an
 * authenticated transaction. It first resolves the source case through getCaseCanUpdate, then
 * makes its own checks, and then hands the graph change to caseLinkSrv. Link types are trimmed
 * first, so " related " and "related" count as one type. Listing the types uses a read-only
 * transaction.
 */
package org.cyvetra.thehive.controllers.v1

import java.time.Clock
import java.util.Date

import org.cyvetra.scalligraph.auth.AuthContext
import org.cyvetra.scalligraph.controllers.{ActionWrapper, AuthCallableAction, BaseCtrl}
import org.cyvetra.scalligraph.models.{Database, Entity}
import org.cyvetra.scalligraph.traversal.Graph
import org.cyvetra.scalligraph.{AuthorizationError, BadRequestError, ConflictError, EntityIdOrName, NotFoundError}
import org.cyvetra.thehive.CapabilityEndpoint
import org.cyvetra.thehive.dto.{Permissions, String64}
import org.cyvetra.thehive.dto.v1.{InputCaseLink, InputExternalLink}
import org.cyvetra.thehive.endpoints.v1.CaseEndpoints
import org.cyvetra.thehive.models.{Case, CaseLink}
import org.cyvetra.thehive.services.{CaseLinkSrv, CaseSrv, CustomFieldSrv, OrganisationSrv, TheHiveOps}
import play.api.Logger

import scala.util.{Failure, Success, Try}

class CaseLinkCtrl(
    withEndpoint: CapabilityEndpoint,
    db: Database,
    caseSrv: CaseSrv,
    caseLinkSrv: CaseLinkSrv,
    override val organisationSrv: OrganisationSrv,
    override val customFieldSrv: CustomFieldSrv,
    clock: Clock
) extends BaseCtrl
    with TheHiveOps {

  override def actions: Seq[ActionWrapper[_, _]] =
    List(addCaseLink, addExternalLink, removeCaseLink, removeExternalLink, getAllLinkTypes)

  lazy private val logger: Logger = Logger(getClass)

  val addCaseLink: AuthCallableAction[(EntityIdOrName, InputCaseLink), Unit] =
    withEndpoint(CaseEndpoints.addCaseLink)
      .authTransaction(db) { implicit request => implicit graph =>
        val (caseId, inputCaseLink) = request.body
        val linkType                = inputCaseLink.`type`.value.trim
        // Only the caseId of this CaseLink is read below; the type and source case are passed to
        // caseLinkSrv separately.
        val caseLink                = CaseLink(linkType, inputCaseLink.caseId, Date.from(clock.instant()))
        logger.debug(s"Add link from case $caseId to case ${inputCaseLink.caseId} with name $linkType")
        for {
          case1 <- getCaseCanUpdate(caseId)
          // A case may not link to itself. The check compares the resolved target's _id with the
          // source case's _id.
          case2 <- caseSrv.get(caseLink.caseId).getOrFail(s"Case ${caseLink.caseId}")
          _     <- if (case2._id == case1._id) Failure(BadRequestError("Forbidden to add link to himself")) else Success(())
          // The target is looked up again through visible, and any failure, including not found,
          // becomes AuthorizationError. A self-link is rejected as BadRequestError before this
          // step, even though that check uses the lookup without visible.
          _ <- caseSrv
            .get(caseLink.caseId)
            .visible
            .getOrFail(s"Case ${caseLink.caseId}")
            .recoverWith {
              case _ => Failure(AuthorizationError("Forbidden to add link to non visible case"))
            }
          // Duplicates are matched on source case, target _id and trimmed type together. Linking
          // the same pair as "related" twice fails the second time with ConflictError, but
          // "related" and then "duplicate" both succeed.
          _ <- if (caseLinkSrv.checkExistingCaseLink(case1, case2._id, linkType)) {
            Failure(ConflictError(s"Link with type $linkType already exists between ${case1._id} and ${case2._id}"))
          } else Success(())
          _ <- caseLinkSrv.addCaseLink(case1, case2, linkType)
        } yield ()
      }

  // The case must exist and be updatable by the current user
  private def getCaseCanUpdate(caseId: EntityIdOrName)(implicit graph: Graph, authContext: AuthContext): Try[Case with Entity] =
    for {
      caze <- caseSrv.get(caseId).getOrFail(s"Case $caseId")
      // The second lookup keeps the case only if the user has updateCase on it. Its NotFoundError
      // becomes AuthorizationError, while a NotFoundError from the first lookup, for a case that
      // does not exist, is passed through unchanged.
      _ <- caseSrv
        .get(caze)
        .can(Permissions.updateCase)
        .getOrFail(s"Case $caseId")
        .recoverWith {
          case _: NotFoundError => Failure(AuthorizationError("You cannot update this case"))
        }
    } yield caze

  val addExternalLink: AuthCallableAction[(EntityIdOrName, InputExternalLink), Unit] =
    withEndpoint(CaseEndpoints.addExternalLink)
      .authTransaction(db) { implicit request => implicit graph =>
        val (caseId, inputExternalLink) = request.body
        val url                         = inputExternalLink.url.value
        val linkType                    = inputExternalLink.`type`.value.trim
        logger.debug(s"Add link in case $caseId to $url with type $linkType")

        for {
          case1 <- getCaseCanUpdate(caseId)
          // The duplicate check needs both type and URL to match. The URL is used as given, while
          // the type is trimmed.
          _ <- if (caseLinkSrv.checkExistingExternalLink(case1, linkType, url)) {
            Failure(ConflictError(s"Link with type $linkType and url $url already exists in $caseId"))
          } else Success(())
          _ <- caseLinkSrv.addExternalLink(case1, linkType, url)
        } yield ()
      }

  val removeCaseLink: AuthCallableAction[(EntityIdOrName, InputCaseLink), Unit] =
    withEndpoint(CaseEndpoints.removeCaseLink)
      .authTransaction(db) { implicit request => implicit graph =>
        val (caseId, inputCaseLink) = request.body
        logger.debug(s"Remove link from case $caseId to case ${inputCaseLink.caseId} with type ${inputCaseLink.`type`}")
        for {
          case1 <- getCaseCanUpdate(caseId)
          // Unlike addCaseLink, a target the user cannot see fails here with getOrFail's own error
          // and is not mapped to AuthorizationError.
          case2 <- caseSrv.get(inputCaseLink.caseId).visible.getOrFail(s"Case ${inputCaseLink.caseId}")
          _     <- caseLinkSrv.removeCaseLink(case1, case2, inputCaseLink.`type`.value.trim)
        } yield ()
      }

  val removeExternalLink: AuthCallableAction[(EntityIdOrName, InputExternalLink), Unit] =
    withEndpoint(CaseEndpoints.removeExternalLink)
      .authTransaction(db) { implicit request => implicit graph =>
        val (caseId, externalLink) = request.body
        logger.debug(s"Remove link in case $caseId to ${externalLink.url} with type ${externalLink.`type`}")
        for {
          case1 <- getCaseCanUpdate(caseId)
          // No existence check runs first, so the result for a link that is absent is whatever
          // removeExternalLink returns.
          _     <- caseLinkSrv.removeExternalLink(case1, externalLink.`type`.value.trim, externalLink.url.value)
        } yield ()
      }

  val getAllLinkTypes: AuthCallableAction[Unit, Set[String64]] =
    withEndpoint(CaseEndpoints.getAllLinkTypes)
      .authRoTransaction(db) { implicit request => implicit graph =>
        // Each type is wrapped as a String64 under the field name "type". Try turns an exception
        // from the service or from that wrapping into a Failure result.
        Try(caseLinkSrv.getAllTypes().map(t => String64("type", t)))
      }
}
