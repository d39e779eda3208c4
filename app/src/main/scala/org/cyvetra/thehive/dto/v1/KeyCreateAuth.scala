/*
 * Key auth creation request: a String8192 key, an optional String32NonBlank prefix, and its type
 * fixed to key.
 */
package org.cyvetra.thehive.dto.v1

import org.cyvetra.thehive.dto.{String32NonBlank, String8192}

case class KeyCreateAuth(key: String8192, prefix: Option[String32NonBlank], `type`: AuthType.`key`.type = AuthType.key) extends CreateAuth
