/*
 * Answers an authenticated portal status request with the build version and a config object
 * describing multifactor login; the single handler is exposed through the controller's action
 * list.
 */
package org.cyvetra.thehive.portal.controllers.v1

import org.cyvetra.scalligraph.ActionExecutionContext
import org.cyvetra.scalligraph.auth.AuthSrv
import org.cyvetra.scalligraph.controllers._
import org.cyvetra.thehive.CapabilityEndpoint
import org.cyvetra.thehive.build.BuildInfo
import org.cyvetra.thehive.portal.dto.v1.PortalOutputStatus
import org.cyvetra.thehive.portal.endpoints.v1.PortalStatusEndpoints
import org.cyvetra.thehive.services.{CustomFieldSrv, OrganisationSrv, TOTPAuthSrv, TheHiveOps}
import play.api.libs.json.{JsString, Json}

import scala.concurrent.Future

class PortalStatusCtrl(
    withEndpoint: CapabilityEndpoint,
    authSrv: AuthSrv,
    val organisationSrv: OrganisationSrv,
    override val customFieldSrv: CustomFieldSrv,
    implicit val actionExecutionContext: ActionExecutionContext
) extends BaseCtrl
     with TheHiveOps {

  val get: AuthAction[Unit, PortalOutputStatus] =
    withEndpoint.apply(PortalStatusEndpoints.get).asyncAuth { _ =>
      val cfg = Json.obj(
        "multifactor" -> (authSrv match {
          // Only a TOTPAuthSrv reports enabled and forced flags; any other auth service yields the
          // plain string "disabled", so clients must handle multifactor as either an object or a
          // string.
          case totpAuth: TOTPAuthSrv => Json.obj("enabled" -> totpAuth.enabled, "forced" -> totpAuth.forced)
          case _                     => JsString("disabled")
        })
      )
      // Nothing here blocks, but Future still runs on the implicit actionExecutionContext.
      Future(PortalOutputStatus(BuildInfo.version, cfg))
    }

  /**
   * Lists only get as this controller's action.
   */
  override lazy val actions: Seq[ActionWrapper[_, _]] = List(get)
}
