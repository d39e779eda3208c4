/*
 * OutputAuth carrying a key and optional prefix, with its type fixed to AuthType.key.
 */
package org.cyvetra.thehive.dto.v1

import org.cyvetra.thehive.dto.{String32NonBlank, String8192}

case class KeyOutputAuth(key: String8192, prefix: Option[String32NonBlank], `type`: AuthType.key.type = AuthType.key) extends OutputAuth
