/*
 * Carries the username and password for creating basic authentication; `type` can only be
 * AuthType.basic.
 */
package org.cyvetra.thehive.dto.v1

import org.cyvetra.thehive.dto.{String128, String512NonBlank}

case class BasicCreateAuth(username: String128, password: String512NonBlank, `type`: AuthType.basic.type = AuthType.basic) extends CreateAuth
