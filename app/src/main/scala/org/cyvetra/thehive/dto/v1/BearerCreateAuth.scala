/*
 * Bearer auth creation request: a String8192 key, with its type fixed to AuthType.bearer.
 */
package org.cyvetra.thehive.dto.v1

import org.cyvetra.thehive.dto.String8192

case class BearerCreateAuth(key: String8192, `type`: AuthType.`bearer`.type = AuthType.bearer) extends CreateAuth
