/*
 * A store entry in which data and type have no defaults, so callers must give them.
 */
package org.cyvetra.thehive.dto.v1

import sttp.tapir.Schema.annotations.encodedExample

case class StoreConfig(
    data: Option[String],
    filePath: Option[String] = None,
    @encodedExample(false) isFileOnClasspath: Boolean = false,
    password: Option[String] = None,
    `type`: String
)
