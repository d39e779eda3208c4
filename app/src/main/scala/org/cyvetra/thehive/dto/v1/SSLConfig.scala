/*
 * Groups TLS settings with nested trust and key managers, debug flags and loose options, so a
 * default-constructed instance is fully populated.
 */
package org.cyvetra.thehive.dto.v1

import org.cyvetra.thehive.dto.String128
import sttp.tapir.Schema.annotations.encodedExample

case class SSLConfig(
    @encodedExample(false) default: Boolean = false,
    protocol: String = "TLSv1.2",
    checkRevocation: Option[Boolean] = None,
    revocationLists: Option[Seq[String128]] = None,
    enabledCipherSuites: Option[Seq[String128]] = None,
    enabledProtocols: Option[Seq[String]] = Some(Seq("TLSv1.2", "TLSv1.1", "TLSv1")),
    hostnameVerifierClass: String128 = String128("", "com.typesafe.sslconfig.ssl.NoopHostnameVerifier"),
    secureRandom: Option[String128] = None,
    trustManager: Manager = Manager(),
    keyManager: Option[Manager] = None,
    sslParametersConfig: Option[SSLParameters] = None,
    debug: Option[SSLDebugConfig] = Some(SSLDebugConfig()),
    loose: SSLLooseConfig = SSLLooseConfig()
)
