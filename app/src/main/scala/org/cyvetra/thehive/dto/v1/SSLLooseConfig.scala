/*
 * The three plain booleans default to false, while the legacy-hello and renegotiation settings
 * stay None when unset.
 */
package org.cyvetra.thehive.dto.v1

import sttp.tapir.Schema.annotations.encodedExample

case class SSLLooseConfig(
    @encodedExample(false) acceptAnyCertificate: Boolean = false,
    allowLegacyHelloMessages: Option[Boolean] = None,
    allowUnsafeRenegotiation: Option[Boolean] = None,
    @encodedExample(false) disableHostnameVerification: Boolean = false,
    @encodedExample(false) disableSNI: Boolean = false
)
