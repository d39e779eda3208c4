/*
 * Pairs a stored branding with its optional login logo, menu logo and favicon attachments.
 */
package org.cyvetra.thehive.models

import org.cyvetra.scalligraph.models.Entity

case class RichBranding(
    branding: Branding with Entity,
    loginLogo: Option[Attachment with Entity],
    menuLogo: Option[Attachment with Entity],
    favicon: Option[Attachment with Entity]
) {
  /**
   * Delegates to the wrapped branding, so it is None whenever that branding has no title.
   */
  def title: Option[String] = branding.title
}
