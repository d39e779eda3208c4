/*
 * Turns a Challenge into a serialized encrypted JWT using ECDH-ES key agreement with an
 * elliptic-curve key, taking issuer, algorithm and encryption method from
 * ChallengeSecurityParameters, so ChallengeReader can reverse it.
 */
package org.cyvetra.thehive.licensing

import com.nimbusds.jose.crypto.ECDHEncrypter
import com.nimbusds.jose.jwk.{JWK, JWKSet}
import com.nimbusds.jose.JWEHeader
import com.nimbusds.jwt.{EncryptedJWT, JWTClaimsSet}

import java.util.Date
import scala.util.Try

class ChallengeEncrypter(key: JWK) extends ChallengeSecurityParameters {

  /**
   * Only the first key of the set is used; an empty set fails here, outside any Try.
   */
  def this(keySet: JWKSet) = this(keySet.getKeys.get(0))

  private[licensing] val encrypter = new ECDHEncrypter(key.toECKey)

  def encrypt(challenge: Challenge): Try[String] =
    Try {
      // expiresAt goes in both as the standard exp claim and as epoch milliseconds, so the
      // reader's verifier checks expiry and Challenge can read the date back.
      val claimsSet = new JWTClaimsSet.Builder()
        .issuer(issuer)
        .expirationTime(challenge.expiresAt)
        .issueTime(new Date)
        .notBeforeTime(new Date)
        .claim("instanceName", challenge.instanceName)
        .claim("product", "TheHive")
        .claim("instanceId", challenge.instanceId)
        .claim("previousLicenseId", challenge.previousLicenseId)
        .claim("version", challenge.version)
        .claim("expiresAt", challenge.expiresAt.getTime)
        .claim("data", challenge.data.toString)
        .build()
      val jwt = new EncryptedJWT(new JWEHeader(algorithm, encryptionMethod), claimsSet)
      jwt.encrypt(encrypter)
      jwt.serialize()
    }
}
