/*
 * Describes a permission for JSON and API docs: name, label, license flag and scopes. It adds a
 * JSON format, a tapir schema limiting names to known permissions, and an implicit conversion to
 * Permission. The secondary apply derives the license flag from the scopes.
 */
package org.cyvetra.thehive.dto

import org.cyvetra.scalligraph.auth.Permission
import play.api.libs.json.{Json, OFormat}
import sttp.tapir.Validator
import sttp.tapir.Schema.annotations.{description, encodedExample}
import sttp.tapir.generic.auto._

sealed case class PermissionDesc(
    @description("Name of the permission.") @encodedExample("manageCase/create") name: String,
    @description("Human-readable label for the permission.") @encodedExample("Create cases") label: String,
    @description("`true` if the permission consumes a license.") @encodedExample(true) consumesLicense: Boolean,
    @description("Scopes where the permission applies.") @encodedExample("[\"organisation\"]") scope: String*
) {
  /**
   * Built once per instance from name, so the conversion below reuses it.
   */
  val permission: Permission = Permission(name)
}

object PermissionDesc {
  implicit val format: OFormat[PermissionDesc] = Json.format[PermissionDesc]

  // The "name" field is restricted to the names of all known permissions
  implicit lazy val schema: sttp.tapir.Schema[PermissionDesc] = sttp.tapir
    .Schema
    .derived[PermissionDesc]
    .modifyUnsafe[String]("name")(
      _.validate(Validator.enumeration(Permissions.list.map(_.name).toList.sorted)).name(Some(sttp.tapir.Schema.SName("Permissions")))
    )

  /**
   * Lets a PermissionDesc be passed wherever a Permission is expected.
   */
  implicit def PermissionDescToPermission(pd: PermissionDesc): Permission = pd.permission

  def apply(name: String, label: String, scope: String*)(implicit consumesLicenseRule: Seq[String] => Boolean): PermissionDesc =
    // Whichever implicit Seq[String] => Boolean is in scope at the call site decides
    // consumesLicense from the given scopes.
    new PermissionDesc(name, label, consumesLicenseRule(scope), scope: _*)

}
