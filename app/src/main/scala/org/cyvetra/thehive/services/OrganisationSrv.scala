/*
 * Manages organisation vertices: it maps the request's organisation to ids and names, creates
 * organisations, links them in pairs and attaches files to them. Name-to-id and id-to-name lookups
 * go through a shared cache with a one-minute lifetime, so a lookup may return a value up to a
 * minute old. Creation checks that the name is free, checks the capability, creates the entity,
 * writes an audit and then notifies the integrity check actor. Links and attachments are stored as
 * edges through the three edge services below. Each write returns a Try and stops at its first
 * failing step.
 */
package org.cyvetra.thehive.services

import org.apache.pekko.actor.typed.ActorRef
import org.cyvetra.scalligraph.auth.{AuthContext, PreAuthContext}
import org.cyvetra.scalligraph.controllers.{Capability, FFile}
import org.cyvetra.scalligraph.models.Entity
import org.cyvetra.scalligraph.services.config.ApplicationConfig
import org.cyvetra.scalligraph.services.{EdgeSrv, VertexSrv}
import org.cyvetra.scalligraph.traversal.{Graph, Traversal}
import org.cyvetra.scalligraph.{BadRequestError, CreateError, EntityId, EntityIdOrName}
import org.cyvetra.thehive.capabilities.TheHiveCapabilitiesDefs
import org.cyvetra.thehive.models._
import org.cyvetra.thehive.services.audits.AuditSrv
import play.api.cache.SyncCacheApi
import play.api.libs.json.Json

import scala.concurrent.duration.DurationInt
import scala.util.{Failure, Try}

class OrganisationSrv(
    appConfig: ApplicationConfig,
    auditSrv: AuditSrv,
    dashboardSrv: DashboardSrv,
    attachmentSrv: AttachmentSrv,
    integrityCheckActor: => ActorRef[IntegrityCheck.Request],
    capabilitySrv: CapabilitySrv,
    cache: SyncCacheApi
) extends VertexSrv[Organisation]
    with TheHiveOpsNoDeps {
  /**
   * Edges between two organisations; link creates one of these in each direction.
   */
  val organisationOrganisationSrv = new EdgeSrv[OrganisationOrganisation, Organisation, Organisation]
  val organisationShareSrv        = new EdgeSrv[OrganisationShare, Organisation, Share]
  val organisationAttachmentSrv   = new EdgeSrv[OrganisationAttachment, Organisation, Attachment]

  override def getByName(name: String)(implicit graph: Graph): Traversal.V[Organisation] = startTraversal.getByName(name)

  /** The organisation of the request */
  def current(implicit graph: Graph, authContext: PreAuthContext): Traversal.V[Organisation] = get(authContext.organisation)

  /**
   * Goes through getId, so when the auth context holds a name the cached lookup is used instead of
   * a graph query.
   */
  def currentId(implicit graph: Graph, authContext: PreAuthContext): EntityId = getId(authContext.organisation)

  /** The id of the organisation; ids by name are kept a while */
  def getId(organisation: EntityIdOrName)(implicit graph: Graph): EntityId =
    // An id is returned as it is. A name is looked up once and cached under
    // "organisation-id-<name>" for one minute. When no organisation has that name, getOrFail fails
    // and .get throws, so the caller gets an exception rather than a Failure.
    organisation.fold(identity, name => cache.getOrElseUpdate(s"organisation-id-$name", 1.minute)(getByName(name)._id.getOrFail("Organisation").get))

  def getName(organisation: EntityIdOrName)(implicit graph: Graph): String =
    // This mirrors getId: a name is returned as it is, and an id is mapped to its name, cached
    // under "organisation-name-<id>" for one minute. An unknown id throws.
    organisation.fold(id => cache.getOrElseUpdate(s"organisation-name-$id", 1.minute)(get(id).value(_.name).getOrFail("Organisation").get), identity)

  /** Whether the current organisation sees that one: it is itself or one of its links */
  def isVisible(organisationId: EntityId)(implicit graph: Graph, authContext: AuthContext): Boolean =
    // exists() stops at the first match, so the whole set of visible organisations is never
    // loaded.
    current.visibleOrganisations.hasId(organisationId).exists()

  def create(organisation: Organisation)(implicit graph: Graph, authContext: AuthContext): Try[Organisation with Entity] =
    // The name check runs before the capability check. A duplicate name therefore fails with
    // CreateError even for a caller who may not add organisations.
    if (startTraversal.getByName(organisation.name).exists()) Failure(CreateError(s"Organisation ${organisation.name} already exists"))
    else
      for {
        // If the capability is missing, the chain stops here and no vertex is created.
        _       <- capabilitySrv.canAdd(Capability(TheHiveCapabilitiesDefs.organisations))
        created <- createEntity(organisation)
        _       <- auditSrv.organisation.create(created, Json.obj("name" -> created.name, "description" -> created.description))
      } yield {
        // The message is sent only after the entity and its audit both succeed.
        // integrityCheckActor is a by-name parameter, so it is evaluated at this point and not at
        // construction.
        integrityCheckActor ! IntegrityCheck.EntityAdded("Organisation")
        created
      }

  /** Links the organisations both ways, so that they may share cases */
  def link(from: Organisation with Entity, to: Organisation with Entity, linkType: String)(implicit
      graph: Graph,
      authContext: AuthContext
  ): Try[Unit] =
    // Ids are compared, so two distinct organisations with equal fields are still allowed.
    if (from._id == to._id) Failure(BadRequestError("An organisation can't be linked to itself"))
    else
      for {
        // Each direction is created only when it is missing. Calling link twice, or after a
        // one-sided link, leaves one edge each way, and an existing edge keeps its old linkType.
        _ <- if (get(from).links.hasId(to._id).exists()) Try(()) else organisationOrganisationSrv.create(OrganisationOrganisation(linkType), from, to)
        _ <- if (get(to).links.hasId(from._id).exists()) Try(()) else organisationOrganisationSrv.create(OrganisationOrganisation(linkType), to, from)
        // One audit is written on the from organisation, whether or not any edge was new.
        _ <- auditSrv.organisation.update(from, Json.obj("link" -> to.name))
      } yield ()

  def createAttachment(organisation: Organisation with Entity, file: FFile, canRename: Boolean)(implicit
      graph: Graph,
      authContext: AuthContext
  ): Try[Attachment with Entity] =
    for {
      // The file name is checked against the attachments already on this organisation, with
      // canRename passed through. The renamed file is what gets stored.
      renamed    <- attachmentSrv.checkNameOrRename(file, get(organisation).attachments, s"organisation ${organisation.name}", canRename)
      attachment <- attachmentSrv.create(renamed)
      _          <- organisationAttachmentSrv.create(OrganisationAttachment(), organisation, attachment)
    } yield attachment

  def deleteAttachment(attachment: Attachment with Entity)(implicit graph: Graph, authContext: AuthContext): Try[Unit] =
    // The Boolean result of the delete is dropped; only a failure of the delete reaches the
    // caller.
    attachmentSrv.delete(attachment).map(_ => ())
}
