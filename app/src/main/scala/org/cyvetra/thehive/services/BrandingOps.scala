/*
 * Extends traversals over Branding vertices with steps that reach their Attachment vertices
 * through outgoing BrandingAttachment edges filtered by kind. The three logo steps feed
 * richBranding, which joins them into one RichBranding per branding.
 */
package org.cyvetra.thehive.services

import org.cyvetra.scalligraph.traversal.Traversal
import org.cyvetra.scalligraph.utils.FieldSelector
import org.cyvetra.thehive.models._

trait BrandingOps {
  _: TheHiveOpsNoDeps =>

  implicit class BrandingOpsDefs(traversal: Traversal.V[Branding]) {

    def attachments: Traversal.E[BrandingAttachment] = traversal.outE[BrandingAttachment]

    /**
     * A branding with no edge of the requested kind yields an empty traversal rather than failing.
     */
    def attachment(kind: BrandingAttachmentKind): Traversal.V[Attachment] =
      attachments
        .hasEq(_.kind, kind)
        .inV
        .v[Attachment]

    def loginLogo: Traversal.V[Attachment] = attachment(BrandingAttachmentKind.loginLogo)

    def menuLogo: Traversal.V[Attachment] = attachment(BrandingAttachmentKind.menuLogo)

    def favicon: Traversal.V[Attachment] = attachment(BrandingAttachmentKind.favicon)

    /**
     * Wrapping each logo in option turns a missing attachment into None, so the branding stays in
     * the result.
     */
    def richBranding =
      traversal
        .project(
          _.by
            .by(_.loginLogo.option)
            .by(_.menuLogo.option)
            .by(_.favicon.option)
        )
        .domainMap {
          case (branding, loginLogo, menuLogo, favicon) => RichBranding(branding, loginLogo, menuLogo, favicon)
        }
  }

}
