/*
 * Pairs rendered report content, as a byte stream, with its MIME type.
 */
package org.cyvetra.thehive.dto.v1

import org.cyvetra.scalligraph.controllers.EntrypointWithEndpoint.BinaryStream

case class OutputRenderCaseReport(content: BinaryStream, contentType: String)
