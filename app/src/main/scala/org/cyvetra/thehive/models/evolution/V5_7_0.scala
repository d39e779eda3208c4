/*
 * Schema evolution steps that backfill visibility and ownership properties on Comment and Page
 * vertices from the case, alert or organisation they are attached to. Each step is an
 * updateGraphVertices pass whose filter selects only vertices still missing the target property,
 * so vertices already holding it are skipped. Comments take organisationIds from their case, or
 * from their alert's single organisationId. Pages copy access fields from their case, or get
 * default access scoped to their organisation. Comments or pages with no such parent are removed
 * in the first two steps.
 */
package org.cyvetra.thehive.models.evolution

import org.apache.tinkerpop.gremlin.structure.Vertex
import org.cyvetra.scalligraph.EntityId
import org.cyvetra.scalligraph.models.Operations
import org.cyvetra.scalligraph.services.ElementOps
import org.cyvetra.scalligraph.traversal.Traversal
import org.cyvetra.scalligraph.traversal.TraversalOps
import org.cyvetra.thehive.models.Access
import org.cyvetra.thehive.services.HasAccess
import play.api.Logger

import scala.util.{Success, Try}

trait V5_7_0 extends TraversalOps with ElementOps {
  def logger: Logger

  /**
   * Order matters: the relatedEntityType passes run after orphan comments and pages have been
   * removed by the earlier passes.
   */
  def evolutionV5_7_0: Operations => Operations =
    addOrganisationIdsInComments andThen
      addOrganisationIdsInPages andThen
      indexRelatedEntityTypeToPages andThen
      indexRelatedEntityTypeToComments

  private def addOrganisationIdsInComments: Operations => Operations =
    _.updateGraphVertices(
      "Add organisationIds in comments",
      "Comment",
      _.unsafeHasNot("organisationIds"),
      traversal => {
        // Projection yields (vertex, optional case via an incoming CaseComment edge, optional
        // alert via an incoming AlertComment edge). A case match is tried first, so it wins when
        // both exist.
        traversal
          .project(
            _.by.by(_.in("CaseComment").option)
              .by(_.in("AlertComment").option)
          )
          .foreach {
            case (comment, Some(caze), _) =>
              val organisationIds = caze.getProperty[Set[EntityId]]("organisationIds")

              comment.setProperty("organisationIds", organisationIds)
            case (comment, _, Some(alert)) =>
              // An alert holds a single organisationId, so it is wrapped in a one-element set to
              // match the Set type copied from cases.
              val organisationIds: Set[EntityId] = Set(alert.getProperty[EntityId]("organisationId"))

              comment.setProperty("organisationIds", organisationIds)
            // A comment with neither a case nor an alert parent is deleted.
            case (comment, _, _) => comment.remove()
          }
        Success(())
      }
    )

  /**
   * The four passes each select pages missing one of the properties. setPageVisibility writes all
   * four, so a page fixed by the first pass no longer matches later filters. Later passes only
   * reach pages that had some of the properties but not all.
   */
  private def addOrganisationIdsInPages: Operations => Operations =
    _.updateGraphVertices(
      "Add page visibility (orgIds)",
      "Page",
      _.unsafeHasNot("organisationIds"),
      traversal => {
        setPageVisibility(traversal)
      }
    ).updateGraphVertices(
      "Add page visibility (access)",
      "Page",
      _.unsafeHasNot("access"),
      traversal => {
        setPageVisibility(traversal)
      }
    ).updateGraphVertices(
      "Add page visibility (accessUsers)",
      "Page",
      _.unsafeHasNot("accessUsers"),
      traversal => {
        setPageVisibility(traversal)
      }
    ).updateGraphVertices(
      "Add page visibility (entityId)",
      "Page",
      _.unsafeHasNot("entityId"),
      traversal => {
        setPageVisibility(traversal)
      }
    )

  /**
   * Shared by all four page passes. The Try turns exceptions thrown during the traversal into a
   * Failure for updateGraphVertices.
   */
  private def setPageVisibility(traversal: Traversal.Identity[Vertex]): Try[Unit] = {
    Try(
      traversal
        .project(
          _.by.by(_.in("CasePage").option)
            .by(_.in("OrganisationPage").option)
        )
        .foreach {
          case (page, Some(caze), _) =>
            val access                         = caze.getProperty[Option[Access]]("access")
            val accessUsers: Set[String]       = caze.getProperty[Set[String]]("accessUsers")
            val organisationIds: Set[EntityId] = caze.getProperty[Set[EntityId]]("organisationIds")

            page.setProperty("access", access)
            page.setProperty("accessUsers", accessUsers)
            page.setProperty("organisationIds", organisationIds)
            // entityId points to the owning case vertex id.
            page.setProperty("entityId", EntityId(caze.id()))
          case (page, _, Some(organisation)) =>
            // An organisation-owned page gets default access, and the organisation id becomes both
            // its single organisationIds entry and its entityId.
            val organisationId: EntityId = EntityId(organisation.id())

            page.setProperty[Access]("access", HasAccess.defaultAccess)
            page.setProperty[Set[String]]("accessUsers", HasAccess.defaultAccessUsers)
            page.setProperty[Set[EntityId]]("organisationIds", Set(organisationId))
            page.setProperty("entityId", organisationId)
          case (page, _, _) =>
            page.remove()
        }
    )
  }

  private def indexRelatedEntityTypeToPages: Operations => Operations =
    _.updateGraphVertices(
      "Add relatedEntityType",
      "Page",
      _.unsafeHasNot("relatedEntityType"),
      pages =>
        Try {
          pages
            .project(
              _.by.by(_.in("CasePage").option)
                .by(_.in("OrganisationPage").option)
            )
            .foreach {
              // Case-linked pages are tagged "Case", and organisation-linked pages are tagged
              // "KnowledgeBase".
              case (page, Some(_), _) => page.setProperty("relatedEntityType", "Case")
              case (page, _, Some(_)) => page.setProperty("relatedEntityType", "KnowledgeBase")
              case _                  => // neither a case nor an organisation: left unchanged
            }
        }
    )

  private def indexRelatedEntityTypeToComments: Operations => Operations =
    _.updateGraphVertices(
      "Add relatedEntityType",
      "Comment",
      _.unsafeHasNot("relatedEntityType"),
      comments =>
        Try {
          comments
            .project(
              _.by.by(_.in("CaseComment").option)
                .by(_.in("AlertComment").option)
            )
            .foreach {
              // Same case-first precedence as the organisationIds pass: comments on a case are
              // tagged "Case", and otherwise "Alert".
              case (comment, Some(_), _) => comment.setProperty("relatedEntityType", "Case")
              case (comment, _, Some(_)) => comment.setProperty("relatedEntityType", "Alert")
              case _                     => // neither a case nor an alert: left unchanged
            }
        }
    )
}
