/*
 * OutputAuth with no credentials; its only field is fixed to AuthType.none.
 */
package org.cyvetra.thehive.dto.v1

case class NoneOutputAuth(`type`: AuthType.none.type = AuthType.none) extends OutputAuth
