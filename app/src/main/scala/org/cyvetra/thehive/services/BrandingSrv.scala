/*
 * Keeps a branding record and its attachment files, each file linked to the branding by a
 * BrandingAttachment edge that carries its kind. set reuses the first branding vertex found or
 * creates one, then sends each file to setAttachment, which removes the old attachment of that
 * kind before creating the new file and its edge.
 */
package org.cyvetra.thehive.services

import org.cyvetra.scalligraph.RichSeq
import org.cyvetra.scalligraph.auth.AuthContext
import org.cyvetra.scalligraph.controllers.FFile
import org.cyvetra.scalligraph.models.Entity
import org.cyvetra.scalligraph.services.{EdgeSrv, VertexSrv}
import org.cyvetra.scalligraph.traversal.Graph
import org.cyvetra.thehive.models.{Attachment, Branding, BrandingAttachment, BrandingAttachmentKind}

import scala.util.Try

class BrandingSrv(attachmentSrv: AttachmentSrv) extends VertexSrv[Branding] with TheHiveOpsNoDeps with BrandingOps {
  /**
   * Creates the edges from the branding vertex to attachment vertices, storing the kind on the
   * edge.
   */
  val brandingAttachmentSrv = new EdgeSrv[BrandingAttachment, Branding, Attachment]

  def set(branding: Branding, attachments: Map[BrandingAttachmentKind, FFile])(
      implicit graph: Graph,
      auth: AuthContext
  ): Try[Branding with Entity] = {
    val savedBranding = startTraversal.headOption match {
      // Only the title is copied onto the existing vertex; other fields of the argument are not
      // written here.
      case Some(oldBranding) => get(oldBranding).update(_.title, branding.title).getOrFail("Branding")
      case None              => createEntity(branding)
    }
    for {
      updatedBranding <- savedBranding
      // Runs only when saving succeeded, and the saved branding is returned only if the attachment
      // step succeeds too.
      _               <- attachments.toTry { case (kind, file) => setAttachment(updatedBranding, kind, file) }
    } yield updatedBranding
  }

  def deleteAttachment(attachmentKind: BrandingAttachmentKind)(implicit graph: Graph): Try[Boolean] =
    // True when at least one element of that kind was removed, false when none existed.
    Try(startTraversal.attachment(attachmentKind).remove() > 0)

  // Replaces any existing attachment of the same kind
  def setAttachment(branding: Branding with Entity, attachmentKind: BrandingAttachmentKind, file: FFile)(
      implicit graph: Graph,
      auth: AuthContext
  ): Try[Unit] =
    // Removal comes first so the new file ends up alone in its kind; an empty match removes
    // nothing and the chain goes on.
    Try(startTraversal.attachment(attachmentKind).remove())
      .flatMap(_ => attachmentSrv.create(file))
      .flatMap(attachment => brandingAttachmentSrv.create(BrandingAttachment(attachmentKind), branding, attachment))
      .map(_ => ())
}
