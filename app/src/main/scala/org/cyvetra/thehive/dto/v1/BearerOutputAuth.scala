/*
 * Holds a bearer key as an OutputAuth; the `type` field only admits AuthType.bearer.
 */
package org.cyvetra.thehive.dto.v1

import org.cyvetra.thehive.dto._

case class BearerOutputAuth(key: String8192, `type`: AuthType.bearer.type = AuthType.bearer) extends OutputAuth
