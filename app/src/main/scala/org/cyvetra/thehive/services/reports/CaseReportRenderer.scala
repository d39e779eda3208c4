/*
 * Contract for a case report format: its key, MIME type, extension and a streamed byte rendering.
 */
package org.cyvetra.thehive.services.reports

import org.apache.pekko.stream.scaladsl.Source
import org.apache.pekko.util.ByteString

abstract class CaseReportRenderer() {
  def format: String

  def contentType: String

  def fileExtension: String

  def render(data: CaseReportData, sanitize: Boolean): Source[ByteString, _]
}
