package org.cyvetra.thehive.services.importer

/** Where an import of reference data stands */
sealed trait ImportStatus

object ImportStatus {
  case object Idle     extends ImportStatus
  case object Loading  extends ImportStatus
  case object Complete extends ImportStatus
  case object Failed   extends ImportStatus
}
