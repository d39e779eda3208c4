/*
 * Enumerates the configuration kinds that can be dispatched as a sealed set, so matches over them
 * can be checked for exhaustiveness; each kind carries a fixed string tag in value.
 */
package org.cyvetra.thehive.connector.flow.actors.configdispatcher

sealed abstract class DispatchConfigurationKind(val value: String)

object DispatchConfigurationKind {
  case object Mailer       extends DispatchConfigurationKind("mailer")
  case object Proxy        extends DispatchConfigurationKind("proxy")
  case object LlmProviders extends DispatchConfigurationKind("llm-providers")
  case object License      extends DispatchConfigurationKind("license")
}
