/*
 * Turns a License into a signed compact JWT using an elliptic-curve key. The constructor builds
 * the signer once and asserts that it supports the shared algorithm. sign writes the issuer, the
 * times and each license field as claims, puts the public key in the header, then signs and
 * serializes.
 */
package org.cyvetra.thehive.licensing

import com.nimbusds.jose.crypto.ECDSASigner
import com.nimbusds.jose.jwk.{JWK, JWKSet}
import com.nimbusds.jose.JWSHeader
import com.nimbusds.jwt.{JWTClaimsSet, SignedJWT}

import java.util.Date
import scala.jdk.CollectionConverters._
import scala.util.Try

class LicenseSigner(key: JWK) extends LicenseSecurityParameters {
  /**
   * Uses only the first key of the set, so an empty set throws here.
   */
  def this(keySet: JWKSet) = this(keySet.getKeys.get(0))

  private[licensing] val signer: ECDSASigner = {
    val ecdsaSigner = new ECDSASigner(key.toECKey)

    assert(
      ecdsaSigner.supportedJWSAlgorithms().contains(algorithm),
      s"Algorithm $algorithm is not supported by $ecdsaSigner - supported algorithms ${ecdsaSigner.supportedJWSAlgorithms()}"
    )
    ecdsaSigner
  }

  def sign(license: License): Try[String] =
    Try {
      val claimsSet: JWTClaimsSet = new JWTClaimsSet.Builder()
        .issuer(issuer)
        .expirationTime(license.expiresAt)
        .issueTime(new Date())
        .notBeforeTime(new Date())
        .claim("id", license.id)
        .claim("customer", license.customer)
        .claim("instance", license.instance)
        .claim("plan", license.plan.toString)
        .claim("kind", license.kind.toString)
        .claim("capabilities", license.capabilities.toArray)
        .claim("quotas", license.quotas.asJava)
        .claim("validFrom", license.validFrom.getTime)
        .claim("expiresAt", license.expiresAt.getTime)
        .claim("instanceId", license.instanceId)
        .build()

      val signedJWT = new SignedJWT(new JWSHeader.Builder(algorithm).jwk(key.toPublicJWK).build(), claimsSet)

      signedJWT.sign(signer)
      signedJWT.serialize()
    }
}
