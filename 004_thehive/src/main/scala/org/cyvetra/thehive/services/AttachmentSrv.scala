package org.cyvetra.thehive.services

import org.cyvetra.scalligraph.models.Entity
import org.cyvetra.scalligraph.services.EdgeSrv
import org.cyvetra.scalligraph.auth.AuthContext
import org.cyvetra.scalligraph.EntityId
import org.cyvetra.scalligraph.traversal.Graph
import org.cyvetra.scalligraph.RichSeq
import org.cyvetra.thehive.models._

import scala.util.Try

trait HasAttachmentsSrv[HA <: HasAttachments, EAEdge <: Product] extends TheHiveOpsNoDeps {
  val userSrv: UserSrv
  val attachmentSrv: AttachmentSrv

  def addTemporaryAttachments(
      entity: HA with Entity,
      attachmentIds: Set[EntityId],
      eaEdge: () => EAEdge,
      eaSrv: EdgeSrv[EAEdge, HA, Attachment],
      markUpdated: () => Unit = () => ()
  )(implicit graph: Graph, authContext: AuthContext): Try[Seq[Attachment with Entity]] = {
    // Ids not among the current user's temporary attachments are silently skipped, so fewer
    // attachments may be returned.
    val attachments = userSrv.current.temporaryAttachments.hasId(attachmentIds.toSeq: _*).toSeq
    for {
      _ <- attachments.toTry { attachment =>
        for {
          _ <- eaSrv.create(eaEdge(), entity, attachment)
          // Dropping the temporary edge means the attachment stops belonging to the user's
          // temporary set.
          _ = attachmentSrv.get(attachment).inE[UserTemporaryAttachment].remove()
        } yield attachment
      }
      // Runs only if every attachment was linked successfully.
      _ = markUpdated()
    } yield attachments
  }
}

trait HasAttachments extends Product
