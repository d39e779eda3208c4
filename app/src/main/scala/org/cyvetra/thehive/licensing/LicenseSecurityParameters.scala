/*
 * Sets the issuer and signing algorithm that both signer and reader use.
 */
package org.cyvetra.thehive.licensing

import com.nimbusds.jose.JWSAlgorithm

trait LicenseSecurityParameters {
  val issuer: String          = "example-vendor"
  val algorithm: JWSAlgorithm = JWSAlgorithm.ES256
}
