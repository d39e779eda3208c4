/*
 * Serves one authenticated action that returns all permission descriptions as JSON, written out
 * through a PermissionDesc writer derived with Json.writes.
 */
package org.cyvetra.thehive.controllers.v1

import org.cyvetra.scalligraph.controllers._
import org.cyvetra.thehive.CapabilityEndpoint
import org.cyvetra.thehive.dto.PermissionDesc
import org.cyvetra.thehive.dto.Permissions
import org.cyvetra.thehive.endpoints.v1.PermissionEndpoint
import play.api.libs.json._

class PermissionCtrl(withEndpoint: CapabilityEndpoint) extends BaseCtrl {
  override lazy val actions: Seq[ActionWrapper[_, _]] = list :: Nil

  implicit val permissionWrites: OWrites[PermissionDesc] = Json.writes[PermissionDesc]

  val list: AuthCallableAction[Unit, Seq[PermissionDesc]] = withEndpoint(
    PermissionEndpoint.list
  ).auth { _ =>
    // Always returns Success, so this action cannot fail at this step; the collection becomes a
    // Seq in its own iteration order.
    scala
      .util
      .Success(
        Permissions
          .list
          .toSeq
      )
  }
}
