/*
 * Shared issuer and JWE settings, so ChallengeEncrypter and ChallengeReader agree on token
 * encryption.
 */
package org.cyvetra.thehive.licensing

import com.nimbusds.jose.{EncryptionMethod, JWEAlgorithm}

trait ChallengeSecurityParameters {
  val issuer = "acme-licensing"
  val algorithm: JWEAlgorithm =
    JWEAlgorithm.ECDH_ES_A256KW
  val encryptionMethod: EncryptionMethod =
    EncryptionMethod.A256GCM
}
