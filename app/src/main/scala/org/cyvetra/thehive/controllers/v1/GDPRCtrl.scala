/*
 * Lets authenticated callers start a GDPR cleanup at once or read when the next scheduled cleanup
 * will run, both routed through CapabilityEndpoint.
 */
package org.cyvetra.thehive.controllers.v1

import org.apache.pekko.stream.scaladsl.Source
import org.apache.pekko.util.ByteString
import org.cyvetra.scalligraph.ActionExecutionContext
import org.cyvetra.scalligraph.controllers._
import org.cyvetra.thehive.CapabilityEndpoint
import org.cyvetra.thehive.dto.v1.OutputGDPRScheduling
import org.cyvetra.thehive.endpoints.v1.GDPREndpoints
import org.cyvetra.thehive.services.GDPR.GDPRSrv
import play.api.mvc.Action

import scala.util.Success

class GDPRCtrl(withEndpoint: CapabilityEndpoint, gdprSrv: GDPRSrv, implicit val actionExecutionContext: ActionExecutionContext) {

  val runNow: AuthCallableAction[Unit, Unit] =
    withEndpoint
      .apply(GDPREndpoints.runNow)
      .auth { _ =>
        // Any value returned by triggerCleanup is discarded, and the action reports success as
        // soon as the call returns.
        gdprSrv.triggerCleanup()
        Success(())
      }

  val getNextScheduling: Action[Source[ByteString, Any]] =
    withEndpoint
      .apply(GDPREndpoints.nextScheduling)
      .asyncAuth { _ =>
        // Runs on the implicit action execution context and wraps the scheduled date in the output
        // DTO.
        gdprSrv
          .getNextScheduling
          .map(date => OutputGDPRScheduling(date))
      }

}
