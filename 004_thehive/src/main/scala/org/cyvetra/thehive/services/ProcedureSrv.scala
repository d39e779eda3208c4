package org.cyvetra.thehive.services

import org.cyvetra.scalligraph.EntityId
import org.cyvetra.scalligraph.auth.AuthContext
import org.cyvetra.scalligraph.models._
import org.cyvetra.scalligraph.services._
import org.cyvetra.scalligraph.traversal.{Graph, Traversal}
import org.cyvetra.scalligraph.traversal.TraversalOps._
import org.cyvetra.thehive.models._

import scala.util.Try

class ProcedureIntegrityCheck(
    override val db: Database,
    override val service: ProcedureSrv,
    organisationSrv: OrganisationSrv
) extends GlobalCheck[Procedure]
    with IntegrityCheckOps[Procedure]
    with TheHiveOpsNoDeps {

  /**
   * The check runs under the system context, not a user's.
   */
  override def withAuthContext[A](body: AuthContext => Try[A]): Try[A] = LocalUserSrv.systemAuthContext(body)

  override def globalCheck(traversal: Traversal.V[Procedure])(implicit graph: Graph, authContext: AuthContext): Map[String, Long] = {
    // The stored organisationIds must match the organisations of the linked case or alert.
    val orgCheck = multiIdLink[Organisation]("organisationIds", organisationSrv)(_.remove)
    // a procedure that is linked to neither a case nor an alert is removed
    val removeOrphan: OrphanStrategy[Procedure, EntityId] = { (_, entity) =>
      service.get(entity).remove()
      Map("Procedure-relatedId-removeOrphan" -> 1L)
    }
    val relatedCheck = new SingleLinkChecker[Product, EntityId](
      removeOrphan,
      (procedure, link) => UMapping.entityId.setProperty(service.get(procedure), "relatedId", link._id).iterate(),
      _ => EntitySelector.firstCreatedEntity,
      (_, _) => (),
      id => graph.VV(id).entity.head,
      id => Some(id)
    )
    traversal
      .project(
        _.by
          .by(_.unionFlat(_.`case`._id, _.alert._id).fold)
          .by(_.unionFlat(_.`case`.organisations._id, _.alert.organisation._id).fold)
      )
      .toIterator
      .map {
        case (procedure, relatedIds, organisationIds) =>
          val orgStats     = orgCheck.check(procedure, procedure.organisationIds, organisationIds)
          // The stored relatedId must match the linked case or alert; when it does not, the one
          // picked by firstCreatedEntity is written back as relatedId.
          val relatedStats = relatedCheck.check(procedure, procedure.relatedId, relatedIds)
          orgStats <+> relatedStats
      }
      .reduceOption(_ <+> _)
      .getOrElse(Map.empty)

  }
}
