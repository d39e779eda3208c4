package org.cyvetra.thehive.connector.cortex.services

/** The import of the report templates of the analyzers */
object CortexDataImportActor {

  /** The graph variable that asks for the import at the next start */
  val variableKey: String = "cortexDataImport"
}
