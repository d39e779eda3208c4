/*
 * Names a mapping by its field type alone, whatever its domain and graph types.
 */
package org.cyvetra.scalligraph

package object models {
  type UMapping[M] = Mapping[M, _, _]
}
