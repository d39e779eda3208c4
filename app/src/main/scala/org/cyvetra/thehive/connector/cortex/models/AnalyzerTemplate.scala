package org.cyvetra.thehive.connector.cortex.models

import org.cyvetra.scalligraph.BuildVertexEntity
import org.cyvetra.scalligraph.models.NoIndex

/** The HTML template that renders the reports of the analyzer `workerId` (its name) */
@BuildVertexEntity
case class AnalyzerTemplate(workerId: String, @NoIndex content: String)
