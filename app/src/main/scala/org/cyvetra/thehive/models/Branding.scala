/*
 * Defines a graph vertex entity with an optional title, indexed for full-text search.
 */
package org.cyvetra.thehive.models

import org.cyvetra.scalligraph.BuildVertexEntity
import org.cyvetra.scalligraph.models.FullTextIndex

@BuildVertexEntity
case class Branding(
    @FullTextIndex title: Option[String]
)
