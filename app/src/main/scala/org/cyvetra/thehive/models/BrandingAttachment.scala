/*
 * Defines a graph edge linking a Branding vertex to an Attachment vertex, carrying its kind.
 */
package org.cyvetra.thehive.models

import org.cyvetra.scalligraph.BuildEdgeEntity

@BuildEdgeEntity[Branding, Attachment]
case class BrandingAttachment(kind: BrandingAttachmentKind)
