/*
 * Permission and Scope are plain strings; their apply returns the name unchanged.
 */
package org.cyvetra.scalligraph

package object auth {
  type Permission = String
  object Permission {
    def apply(name: String): Permission = name
  }

  type Scope = String
  object Scope {
    def apply(name: String): Scope = name
  }
}
