/*
 * Basic-auth update payload: a username, a non-blank password, and a type tag fixed to basic.
 */
package org.cyvetra.thehive.dto.v1

import org.cyvetra.thehive.dto.{String128, String512NonBlank}

case class BasicUpdateAuth(
    username: String128,
    password: String512NonBlank,
    `type`: AuthType.`basic`.type = AuthType.basic
) extends UpdateAuth
