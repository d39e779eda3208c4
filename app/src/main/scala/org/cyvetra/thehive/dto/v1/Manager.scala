/*
 * Pairs an optional algorithm with store configs; both default to empty.
 */
package org.cyvetra.thehive.dto.v1

import org.cyvetra.thehive.dto.String128

case class Manager(algorithm: Option[String128] = None, stores: Seq[StoreConfig] = Seq.empty)
