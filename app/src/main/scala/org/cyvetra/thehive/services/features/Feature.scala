/*
 * Lists the feature flags as an enumeratum enum that Play JSON can read and write by name, and
 * loads each flag's on/off state from configuration.
 */
package org.cyvetra.thehive.services.features

import enumeratum._
import play.api.ConfigLoader

sealed trait Feature extends EnumEntry

object Feature extends Enum[Feature] with PlayJsonEnum[Feature] {
  case object StreamSSE         extends Feature
  case object ESChart           extends Feature
  case object DirectQuery       extends Feature
  case object FrontendRefacto   extends Feature
  case object UpdateLogin       extends Feature

  case object Orchestrator      extends Feature
  case object OrchestratorJqAutocomplete extends Feature
  case object Automation        extends Feature

  /**
   * findValues gathers these case objects in declaration order.
   */
  override def values: IndexedSeq[Feature] = findValues
}

case class FeatureState(enabled: Boolean)

object FeatureState {
  implicit val configLoader: ConfigLoader[FeatureState] =
    // Reads the boolean at "<path>.enabled", so a flag block without that key fails to load.
    ConfigLoader(config => path => FeatureState(config.getBoolean(s"$path.enabled")))
}
