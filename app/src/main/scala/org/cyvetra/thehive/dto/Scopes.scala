/*
 * Defines the two named Scope values, TheHive and Portal.
 */
package org.cyvetra.thehive.dto

import org.cyvetra.scalligraph.auth.Scope

object Scopes {
  val TheHive: Scope = "TheHive"
  val Portal: Scope  = "Portal"
}
