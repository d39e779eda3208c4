/*
 * Auth creation request with no data, whose type can only be AuthType.none.
 */
package org.cyvetra.thehive.dto.v1

case class NoneCreateAuth(`type`: AuthType.`none`.type = AuthType.none) extends CreateAuth
