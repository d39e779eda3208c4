/*
 * Holds username and password as an OutputAuth; the `type` field only admits AuthType.basic.
 */
package org.cyvetra.thehive.dto.v1

import org.cyvetra.thehive.dto._

case class BasicOutputAuth(username: String128, password: String512NonBlank, `type`: AuthType.basic.type = AuthType.basic) extends OutputAuth
