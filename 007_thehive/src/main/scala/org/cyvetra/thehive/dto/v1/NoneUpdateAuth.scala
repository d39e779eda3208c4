/*
 * UpdateAuth variant with no credentials; its one field can hold only AuthType.none.
 */
package org.cyvetra.thehive.dto.v1

case class NoneUpdateAuth(`type`: AuthType.none.type = AuthType.none) extends UpdateAuth
