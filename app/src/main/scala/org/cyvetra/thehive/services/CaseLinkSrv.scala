/*
 * Keeps links between cases, and from cases to URLs, as sets stored on each case record. Every
 * change loads the case through caseSrv, replaces the whole link set, marks the case updated and
 * writes a case update audit with the full, added and removed links as JSON. Case-to-case links
 * are written on both cases, so adding or removing touches two records. Case deletion and merging
 * reuse these writes to move or strip links. Link types are listed with an Elasticsearch count
 * aggregation over visible cases, and getAllTypes falls back to a graph scan when that query
 * fails.
 */
package org.cyvetra.thehive.services

import java.time.{Clock, Instant}
import java.util.Date

import org.cyvetra.client.URLValidator
import org.cyvetra.scalligraph.{EntityId, RichSeq}
import org.cyvetra.scalligraph.auth.AuthContext
import org.cyvetra.scalligraph.models.{Entity, IndexType, UMapping}
import org.cyvetra.scalligraph.query.{ElasticsearchQueryContext, PublicProperties, PublicPropertyListBuilder}
import org.cyvetra.scalligraph.traversal.Graph
import org.cyvetra.thehive.models._
import org.cyvetra.thehive.services.ElasticsearchUtils.{esFieldCountAggregation, esQuery}
import org.cyvetra.thehive.services.audits.AuditSrv
import play.api.Logger
import play.api.libs.json.{JsObject, JsString, Json}

import scala.util.{Failure, Success, Try}

/**
 * caseSrv is a by-name parameter, so it is evaluated at each use rather than when this service is
 * built.
 */
class CaseLinkSrv(
    override val customFieldSrv: CustomFieldSrv,
    override val organisationSrv: OrganisationSrv,
    caseSrv: => CaseSrv,
    clock: Clock,
    auditSrv: AuditSrv
) extends TheHiveOps
    with URLValidator {
  lazy private val logger: Logger = Logger(getClass)

  /**
   * Both ids are resolved before anything is written, so an unknown id fails with its "Case <id>"
   * message and leaves both cases untouched. The result is case1 after its update.
   */
  def addCaseLink(case1Id: EntityId, case2Id: EntityId, `type`: String)(
      implicit graph: Graph,
      authContext: AuthContext
  ): Try[Case with Entity] =
    for {
      case1        <- caseSrv.get(case1Id).getOrFail(s"Case $case1Id")
      case2        <- caseSrv.get(case2Id).getOrFail(s"Case $case2Id")
      updatedCase1 <- addCaseLink(case1, case2, `type`)
    } yield updatedCase1

  // The link is stored in both cases: first in case2 (pointing to case1), then in case1 (pointing to case2)
  def addCaseLink(case1: Case with Entity, case2: Case with Entity, `type`: String)(
      implicit graph: Graph,
      authContext: AuthContext
  ): Try[Case with Entity] = {
    // One instant is taken for both sides, so the two mirrored links carry the same date.
    val now = clock.instant()
    for {
      _            <- addCaseLinkInOneCase(case2, case1, `type`, now)
      updatedCase1 <- addCaseLinkInOneCase(case1, case2, `type`, now)
    } yield updatedCase1
  }

  /**
   * Writes into case1 a single link pointing at case2. The new set is built from the caseLinks of
   * the case1 value passed in, not reread from the graph.
   */
  private def addCaseLinkInOneCase(case1: Case with Entity, case2: Case with Entity, `type`: String, now: Instant)(
      implicit graph: Graph,
      authContext: AuthContext
  ): Try[Case with Entity] = {
    val addedLink  = CaseLink(`type`, case2._id, Date.from(now))
    val case1Links = case1.caseLinks + addedLink
    for {
      updatedCase1 <- caseSrv
        .get(case1)
        .update(_.caseLinks, case1Links)
        .markUpdated
        .getOrFail(s"Case ${case1._id}")
      // Only the one new link is reported as added; the full list in the audit comes from the
      // updated case.
      _ <- createUpdateAudit(updatedCase1, Set(addedLink), Set.empty)
    } yield updatedCase1
  }

  private def createUpdateAudit(caze: Case with Entity, addedLinks: Set[CaseLink], removedLinks: Set[CaseLink])(
      implicit graph: Graph,
      authContext: AuthContext
  ): Try[Unit] =
    auditSrv.`case`.update(
      caze,
      caseLinkToAuditJson(caze.caseLinks, addedLinks, removedLinks)
    )

  /**
   * Builds the audit details for a case-link change.
   */
  private def caseLinkToAuditJson(allLinks: Set[CaseLink], addedLinks: Set[CaseLink], removedLinks: Set[CaseLink])(
      implicit graph: Graph
  ): JsObject = {
    // Each link is resolved to its target case so the audit shows number and title. If the target
    // cannot be loaded, for example after deletion, the error is logged at debug level and empty
    // strings are used, so the audit is still written.
    def buildFieldsMap(caseLink: CaseLink): JsObject = {
      val (caseNumber, caseTitle) =
        caseSrv
          .get(caseLink.caseId)
          .getOrFail(s"Case ${caseLink.caseId}")
          .fold(
            error => {
              logger.debug(s"Failed to get case ${caseLink.caseId}", error)
              JsString("") -> JsString("")
            },
            caze => JsString(caze.number.toString()) -> JsString(caze.title)
          )
      JsObject(
        Map(
          "type"       -> JsString(caseLink.`type`),
          "caseId"     -> JsString(caseLink.caseId.toString),
          "caseNumber" -> caseNumber,
          "caseTitle"  -> caseTitle
        )
      )
    }
    // Example: adding a "related" link from A to B gives caseLinks with all of A's links,
    // caseLinksAdded with one entry for B, and an empty caseLinksDeleted array.
    Json.obj(
      "caseLinks"        -> allLinks.map(buildFieldsMap),
      "caseLinksAdded"   -> addedLinks.map(buildFieldsMap),
      "caseLinksDeleted" -> removedLinks.map(buildFieldsMap)
    )
  }
  /**
   * Matches on type and target id only, and looks only at case1's own links, not at the mirrored
   * link in case2.
   */
  def checkExistingCaseLink(case1: Case with Entity, case2Id: EntityId, `type`: String): Boolean =
    case1.caseLinks.exists(link => link.`type` == `type` && link.caseId == case2Id)

  def removeCaseLink(case1: Case with Entity, case2: Case with Entity, `type`: String)(
      implicit graph: Graph,
      authContext: AuthContext
  ): Try[Case with Entity] = {
    // partition returns the matching links first. Only links of this type between these two cases
    // are removed, and links of other types stay. If no link exists, both cases are still
    // rewritten and audited with empty removed sets.
    val (case1RemovedLinks, case1Links) = case1.caseLinks.partition(ca => ca.`type` == `type` && ca.caseId == case2._id)
    val (case2RemovedLinks, case2Links) = case2.caseLinks.partition(ca => ca.`type` == `type` && ca.caseId == case1._id)
    // Writes case2 before case1, as when adding. A failure stops the later steps, and any write
    // already made is not reverted here.
    for {
      updatedCase2 <- caseSrv
        .get(case2)
        .update(_.caseLinks, case2Links)
        .markUpdated
        .getOrFail(s"Case ${case2._id}")
      _ <- createUpdateAudit(updatedCase2, Set.empty, case2RemovedLinks)
      updatedCase1 <- caseSrv
        .get(case1)
        .update(_.caseLinks, case1Links)
        .markUpdated
        .getOrFail(s"Case ${case1._id}")
      _ <- createUpdateAudit(updatedCase1, Set.empty, case1RemovedLinks)
    } yield updatedCase1
  }

  /**
   * Visits only the cases the deleted case links to. Because links are stored on both sides, these
   * are the cases holding back-references. Each case is handled on its own: a failure is logged as
   * a warning and the next case is still processed. Nothing is returned.
   */
  def cleanCaseLinks(deletedCase: Case with Entity)(implicit graph: Graph, authContext: AuthContext): Unit = {
    val casesToClean = deletedCase.caseLinks.map(_.caseId)
    logger.debug(s"Remove case links in $casesToClean to ${deletedCase._id}")
    casesToClean
      .foreach { caseIdToClean =>
        val cleanedCase = for {
          caze <- caseSrv.get(caseIdToClean).getOrFail(s"Case $caseIdToClean")
          (caseRemovedLinks, caseLinks) = caze.caseLinks.partition(_.caseId == deletedCase._id)
          _ = logger.debug(s"Update case $caseIdToClean set caseLinks to $caseLinks")
          cleanedCase <- caseSrv
            .get(caseIdToClean)
            .update(_.caseLinks, caseLinks)
            .markUpdated
            .getOrFail(s"Case $caseIdToClean")
          _ <- createUpdateAudit(cleanedCase, Set.empty, caseRemovedLinks)
        } yield cleanedCase
        // Failures are only logged, so callers cannot see them.
        cleanedCase.failed.foreach(error => logger.warn(s"Failed to remove case link to ${deletedCase._id} in case $caseIdToClean", error))
      }
  }

  /**
   * First strips, from outside cases, the links pointing back to each case being merged. It then
   * rebuilds those links onto the merged case.
   */
  def mergeLinks(mergedCaseId: EntityId, cases: Set[Case with Entity])(implicit graph: Graph, authContext: AuthContext): Try[Unit] = {
    cases.foreach(deletedCase => cleanCaseLinks(deletedCase))
    val mergedCaseIds = cases.map(_._id)
    // Links between the merged cases themselves are dropped. Collecting into a Set of (caseId,
    // type) pairs removes duplicates. Example: A links to B and to C as "related", B links to C as
    // "related". Merging A and B leaves one pair (C, related), so one link is written on M and one
    // on C.
    val mergedLinks = cases
      .flatMap(_.caseLinks)
      .filterNot(ca => mergedCaseIds.contains(ca.caseId))
      .map(caseLink => caseLink.caseId -> caseLink.`type`)
    // External links are likewise deduplicated by (url, type). Their original dates are not kept.
    val externalLinks = cases
      .flatMap(_.externalLinks)
      .map(externalLink => externalLink.url -> externalLink.`type`)

    val addedMergedLinks = mergedLinks.toSeq.toTry {
      case (caseId, linkType) =>
        logger.debug(s"Adding ($caseId,$linkType) to $mergedCaseId...")
        addCaseLink(mergedCaseId, caseId, linkType)
          .recoverWith {
            // Logs the failing pair and passes the same failure on.
            case error =>
              logger.error(s"Fail to add ($caseId,$linkType) to $mergedCaseId", error)
              Failure(error)
          }
    }
    // External links are added only when the case-link step returned Success.
    addedMergedLinks.flatMap(_ =>
      externalLinks.toSeq
        .toTry {
          case (url, linkType) =>
            logger.debug(s"Adding ($url, $linkType) to $mergedCaseId...")
            addExternalLink(mergedCaseId, linkType, url)
              .recoverWith {
                case error =>
                  logger.error(s"Fail to add ($url, $linkType) to $mergedCaseId", error)
                  Failure(error)
              }
        }
        .map(_ => ())
    )
  }

  def addExternalLink(caseId: EntityId, `type`: String, url: String)(
      implicit graph: Graph,
      authContext: AuthContext
  ): Try[Case with Entity] =
    // Loads the case first, so an unknown id fails before any write.
    caseSrv.get(caseId).getOrFail(s"Case $caseId").flatMap(caze => addExternalLink(caze, `type`, url))

  /**
   * The URL is neither validated nor checked against existing links here.
   * checkExistingExternalLink and isValid are separate calls.
   */
  def addExternalLink(caze: Case with Entity, `type`: String, url: String)(
      implicit graph: Graph,
      authContext: AuthContext
  ): Try[Case with Entity] = {
    val now               = clock.instant()
    val addedExternalLink = ExternalLink(`type`, url, Date.from(now))
    val externalLinks     = caze.externalLinks + addedExternalLink
    for {
      updatedCase <- caseSrv
        .get(caze)
        .update(_.externalLinks, externalLinks)
        .markUpdated
        .getOrFail(s"Case ${caze._id}")
      _ <- auditSrv.`case`.update(
        updatedCase,
        externalLinkToAuditJson(updatedCase.externalLinks, Set(addedExternalLink), Set.empty)
      )
    } yield updatedCase
  }

  /**
   * Audit entries for external links hold only type and url, not the date.
   */
  private def externalLinkToAuditJson(
      externalLinks: Set[ExternalLink],
      addedLinks: Set[ExternalLink],
      removedLinks: Set[ExternalLink]
  ): JsObject = {
    def buildFieldsMap(externalLink: ExternalLink) =
      JsObject(
        Map(
          "type" -> JsString(externalLink.`type`),
          "url"  -> JsString(externalLink.url)
        )
      )
    Json.obj(
      "externalLinks"        -> externalLinks.map(buildFieldsMap),
      "externalLinksAdded"   -> addedLinks.map(buildFieldsMap),
      "externalLinksDeleted" -> removedLinks.map(buildFieldsMap)
    )
  }

  // It does not create audit log, it should be done in the calling method
  def importAlertsExternalLinksToCase(caseExternalLinks: Set[ExternalLink], alertsExternalLinks: Seq[String]): Set[ExternalLink] =
    // Each URL is checked against the growing accumulator, so repeats within the input are skipped
    // too. Example: no existing links and input [u, u, bad] gives one link for u. The second u is
    // skipped as existing and bad fails isValid. Each added link gets its own clock reading.
    alertsExternalLinks.foldLeft(caseExternalLinks) { (acc, alertExternalLink) =>
      if (checkExistingExternalLink(acc, ExternalLink.alertExternalLinkType, alertExternalLink)) {
        logger.warn(s"Alert external link $alertExternalLink already exists inside $caseExternalLinks")
        acc
      } else if (!isValid(alertExternalLink)) {
        logger.warn(s"Alert external link $alertExternalLink is malformed")
        acc
      } else
        acc + ExternalLink(ExternalLink.alertExternalLinkType, alertExternalLink, Date.from(clock.instant()))
    }

  def checkExistingExternalLink(case1: Case with Entity, `type`: String, url: String): Boolean =
    checkExistingExternalLink(case1.externalLinks, `type`, url)

  private def checkExistingExternalLink(externalLinks: Set[ExternalLink], `type`: String, url: String): Boolean =
    externalLinks.exists(link => link.`type` == `type` && link.url == url)

  def removeExternalLink(caze: Case with Entity, `type`: String, url: String)(
      implicit graph: Graph,
      authContext: AuthContext
  ): Try[Case with Entity] = {
    // Removes every link with this type and URL. If none match, the case is still rewritten and
    // audited with an empty removed set.
    val (removedExternalLinks, externalLinks) =
      caze.externalLinks.partition(externalLink => externalLink.`type` == `type` && externalLink.url == url)
    for {
      updatedCase <- caseSrv
        .get(caze)
        .update(_.externalLinks, externalLinks)
        .markUpdated
        .getOrFail(s"Case ${caze._id}")
      _ <- auditSrv.`case`.update(
        updatedCase,
        externalLinkToAuditJson(updatedCase.externalLinks, Set.empty, removedExternalLinks)
      )
    } yield updatedCase
  }

  /**
   * Search schema passed to the Elasticsearch queries below. Both properties expose link types as
   * read-only string sequences. A type predicate is turned into a predicate on whole links, and
   * Left(true) or Left(false) filters on whether any link exists. Case link types use a full-text
   * index, external link types a standard one.
   */
  private val properties: PublicProperties = PublicPropertyListBuilder[Case]
    .property("caseLinks.type", UMapping.string.sequence)(
      _.select(_.value(_.caseLinks).domainMap(_.`type`))
        .filter[String](IndexType.fullText) {
          case (_, cases, _, Right(p))    => cases.has(_.caseLinks, CaseLinkP(p, (t: String) => CaseLink(t)))
          case (_, cases, _, Left(true))  => cases.has(_.caseLinks)
          case (_, cases, _, Left(false)) => cases.hasNot(_.caseLinks)
        }
        .withAggregationTransformer(LinkAggregationTransformer)
        .withSearchTransformer(LinkSearchTransformer)
        .noUpdate
    )
    .property("externalLinks.type", UMapping.string.sequence)(
      _.select(_.value(_.externalLinks).domainMap(_.`type`))
        .filter[String](IndexType.standard) {
          case (_, cases, _, Right(p))    => cases.has(_.externalLinks, p.mapValue(t => ExternalLink(t)))
          case (_, cases, _, Left(true))  => cases.has(_.externalLinks)
          case (_, cases, _, Left(false)) => cases.hasNot(_.externalLinks)
        }
        .withAggregationTransformer(LinkAggregationTransformer)
        .withSearchTransformer(LinkSearchTransformer)
        .noUpdate
    )
    .build

  /**
   * Queries only cases visible to the current user and counts values of "<linkType>.type". Each
   * bucket's "_key" becomes a type, and "_total" is removed from the set. Parsing runs inside Try,
   * so an unexpected result shape becomes a Failure instead of an exception.
   */
  private def getLinkTypes(linkType: String)(implicit graph: Graph, authContext: AuthContext): Try[Set[String]] =
    ElasticsearchQueryContext(graph)
      .flatMap(
        _.executeQuery(
          esQuery[Case, Case](caseSrv.visibleFilter, _.cast),
          Seq(esFieldCountAggregation("types", s"$linkType.type")),
          properties
        ).flatMap { result =>
          Try(
            result
              .flatMap(_._2.as[Seq[JsObject]])
              .map(b => (b \ "_key").as[String])
          ).map(_.toSet - "_total")
        }
      )

  def getCaseLinkTypes()(implicit graph: Graph, authContext: AuthContext): Try[Set[String]] =
    getLinkTypes("caseLinks")

  def getExternalLinkTypes()(implicit graph: Graph, authContext: AuthContext): Try[Set[String]] =
    getLinkTypes("externalLinks")

  /**
   * Runs both aggregations in one query and returns the union of their keys. Example: case types
   * {related} and external types {alert} give {related, alert}.
   */
  def getAllTypes()(implicit graph: Graph, authContext: AuthContext): Set[String] = {
    val maybeAllTypes = ElasticsearchQueryContext(graph).flatMap {
      _.executeQuery(
        esQuery[Case, Case](caseSrv.visibleFilter, _.cast),
        Seq(esFieldCountAggregation("caseLinkTypes", "caseLinks.type"), esFieldCountAggregation("externalLinkTypes", "externalLinks.type")),
        properties
      ).flatMap { result =>
        Try(
          result
            .flatMap(_._2.as[Seq[JsObject]])
            .map(b => (b \ "_key").as[String])
        ).map(_.toSet - "_total")
      }
    }

    maybeAllTypes match {
      case Success(t) => t
      // On any index failure it logs an error and scans visible cases in the graph instead, so
      // this method returns a set rather than a Try.
      case Failure(error) =>
        logger.error("Unable to use index to enumerate case link types", error)
        caseSrv
          .startTraversal
          .visible
          .domainMap(caze => caze.caseLinks.map(_.`type`) ++ caze.externalLinks.map(_.`type`))
          .toSet
          .flatten
    }
  }

  /**
   * Used by importAlertsExternalLinksToCase to skip malformed alert URLs.
   */
  override def isValid(url: String): Boolean = isValidURL(url)
}
