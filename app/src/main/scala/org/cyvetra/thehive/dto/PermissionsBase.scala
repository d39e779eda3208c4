/*
 * Base for permission catalogues, deriving permission-name sets from one descriptor list.
 */
package org.cyvetra.thehive.dto

import play.api.Logger

trait PermissionsBase {
  def logger: Logger = Logger(getClass)
  def list: Set[PermissionDesc]
  val defaultConsumesLicenseRule: Seq[String] => Boolean
  def all: Set[String]                = list.map(_.permission)
  /**
   * A scope no descriptor lists yields an empty set.
   */
  def forScope(scope: String): Set[String] = list.collect {
    case desc if desc.scope.contains(scope) => desc.permission
  }
}
