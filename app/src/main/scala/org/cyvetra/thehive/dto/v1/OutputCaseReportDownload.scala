/*
 * Holds a report download's byte stream, MIME type, byte length and encoded filename.
 */
package org.cyvetra.thehive.dto.v1

import org.cyvetra.scalligraph.controllers.EntrypointWithEndpoint.BinaryStream

case class OutputCaseReportDownload(content: BinaryStream, contentType: String, length: Long, filenameEncoded: String)
