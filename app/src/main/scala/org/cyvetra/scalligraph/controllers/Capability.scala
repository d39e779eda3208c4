package org.cyvetra.scalligraph.controllers

import scala.language.implicitConversions

/** A feature that the licence grants, required by some endpoints. */
case class Capability(name: String)

object Capability {

  /** Lets `Capability(capability)` copy a capability. */
  implicit def capabilityToName(capability: Capability): String = capability.name
}
