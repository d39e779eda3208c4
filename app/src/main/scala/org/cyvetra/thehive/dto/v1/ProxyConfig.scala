/*
 * Proxy settings where every field defaults to None except state, which has no default and so must
 * always be supplied.
 */
package org.cyvetra.thehive.dto.v1

import org.cyvetra.thehive.dto.{String128, String16, String32}
import sttp.tapir.Schema.annotations.encodedExample

case class ProxyConfig(
    host: Option[String128] = None,
    @encodedExample(8080) port: Option[Int] = None,
    state: State,
    protocol: Option[String16] = None,
    principal: Option[String32] = None,
    password: Option[String128] = None,
    ntlmDomain: Option[String128] = None,
    encoding: Option[String32] = None,
    nonProxyHosts: Option[Seq[String128]] = None
)
