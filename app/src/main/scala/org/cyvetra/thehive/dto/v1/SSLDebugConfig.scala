/*
 * Debug switches, one per area such as key manager or SSL context, each off unless set.
 */
package org.cyvetra.thehive.dto.v1

import sttp.tapir.Schema.annotations.encodedExample

case class SSLDebugConfig(
    @encodedExample(false) all: Boolean = false,
    @encodedExample(false) keymanager: Boolean = false,
    @encodedExample(false) ssl: Boolean = false,
    @encodedExample(false) sslctx: Boolean = false,
    @encodedExample(false) trustmanager: Boolean = false
)
