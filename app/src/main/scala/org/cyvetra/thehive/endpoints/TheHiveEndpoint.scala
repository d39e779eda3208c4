package org.cyvetra.thehive.endpoints

import org.cyvetra.scalligraph.controllers.ScalligraphEndpoint
import sttp.tapir.codec.refined.TapirCodecRefined

/**
 * Mixed into the endpoint definitions after ScalligraphEndpoint. The refined types of the DTOs can
 * be taken as paths, query parameters and headers, and the endpoints that need a user carry the
 * tag that the API documentation turns into its security requirements.
 */
trait TheHiveEndpoint extends ScalligraphEndpoint with TapirCodecRefined {
  override def secureEndpoint: AuthenticatedEndpoint[Unit, Unit] = super.secureEndpoint.tag(TheHiveEndpoint.authenticatedTag)
}

object TheHiveEndpoint {
  val authenticatedTag: String = "Authenticated"
}
