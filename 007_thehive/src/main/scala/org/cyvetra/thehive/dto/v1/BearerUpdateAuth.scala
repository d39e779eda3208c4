/*
 * UpdateAuth variant carrying a bearer key; its singleton-typed `type` field admits only
 * AuthType.bearer.
 */
package org.cyvetra.thehive.dto.v1

import org.cyvetra.thehive.dto.String8192

case class BearerUpdateAuth(
    key: String8192,
    `type`: AuthType.bearer.type = AuthType.bearer
) extends UpdateAuth
