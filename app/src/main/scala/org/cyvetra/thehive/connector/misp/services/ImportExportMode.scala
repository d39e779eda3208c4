package org.cyvetra.thehive.connector.misp.services

import enumeratum.values.{StringEnum, StringEnumEntry, StringPlayJsonValueEnum}

/** Whether a mapping between the attributes of MISP and the observables serves the import, the export or both */
sealed abstract class ImportExportMode(val value: String) extends StringEnumEntry

object ImportExportMode extends StringEnum[ImportExportMode] with StringPlayJsonValueEnum[ImportExportMode] {
  case object Import extends ImportExportMode("import")
  case object Export extends ImportExportMode("export")
  case object Both   extends ImportExportMode("both")

  val values: IndexedSeq[ImportExportMode] = findValues
}
