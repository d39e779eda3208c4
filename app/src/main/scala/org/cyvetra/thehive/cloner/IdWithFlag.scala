/*
 * Immutable pair of an identifier of any reference type and a boolean flag, compared by both
 * fields.
 */
package org.cyvetra.thehive.cloner

case class IdWithFlag(id: AnyRef, hasIdProperties: Boolean)
