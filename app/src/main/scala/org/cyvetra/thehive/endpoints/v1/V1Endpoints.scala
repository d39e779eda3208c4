/*
 * Shared base for v1 endpoints. It roots every route under api/v1, uses the TheHive scope by
 * default, and maps the file download body to and from OutputAttachmentDownload.
 */
package org.cyvetra.thehive.endpoints.v1

import org.cyvetra.scalligraph.controllers.ScalligraphEndpoint
import org.cyvetra.thehive.dto.Scopes
import org.cyvetra.thehive.dto.v1.OutputAttachmentDownload
import org.cyvetra.thehive.endpoints.TheHiveEndpoint
import sttp.tapir.EndpointOutput

trait V1Endpoints extends ScalligraphEndpoint with TheHiveEndpoint {
  override val baseEndpoint: BaseEndpoint = endpoint.in("api" / "v1")
  override val defaultScopes              = Set(Scopes.TheHive)
  val outputAttachmentContentDownload: EndpointOutput[OutputAttachmentDownload] =
    // When encoding, the fourth element is built as "attachment; " followed by filenameEncoded.
    fileDownloadEndpointBody.map(OutputAttachmentDownload.tupled)(od =>
      (od.content, od.contentType, od.length, s"attachment; ${od.filenameEncoded}")
    )
}
