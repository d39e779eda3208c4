/*
 * Decrypts and verifies tokens made by ChallengeEncrypter and maps their claims back to a
 * Challenge. Each read builds a fresh processor that selects keys matching the shared algorithm
 * and encryption method, checks issuer and required claims, then converts the claims through JSON.
 */
package org.cyvetra.thehive.licensing

import com.nimbusds.jose.jwk.source.{ImmutableJWKSet, JWKSource}
import com.nimbusds.jose.jwk.{JWK, JWKSet}
import com.nimbusds.jose.proc.{JWEDecryptionKeySelector, SecurityContext}
import com.nimbusds.jwt.proc.{DefaultJWTClaimsVerifier, DefaultJWTProcessor}
import com.nimbusds.jwt.{JWTClaimsSet, JWTClaimsSetTransformer}
import play.api.libs.json.Json

import scala.jdk.CollectionConverters._
import scala.util.Try

class ChallengeReader(keySource: JWKSource[SecurityContext]) extends ChallengeSecurityParameters {
  def this(keySet: JWKSet) = this(new ImmutableJWKSet[SecurityContext](keySet))
  def this(keys: JWK*)     = this(new JWKSet(keys.asJava))

  // Converts the decrypted claims back into a Challenge through its JSON representation
  val claimsTransformer: JWTClaimsSetTransformer[Challenge] = (claims: JWTClaimsSet) => Json.parse(claims.toString).as[Challenge]

  def read(token: String): Try[Challenge] =
    Try {
      val jwtProcessor = new DefaultJWTProcessor[SecurityContext]
      jwtProcessor.setJWEKeySelector(new JWEDecryptionKeySelector[SecurityContext](algorithm, encryptionMethod, keySource))
      // Issuer must equal "acme-licensing" exactly and instanceId, version and data must be
      // present; the verifier also rejects tokens past exp or before nbf.
      jwtProcessor.setJWTClaimsSetVerifier(
        new DefaultJWTClaimsVerifier[SecurityContext](
          new JWTClaimsSet.Builder().issuer("acme-licensing").build(),
          Set("instanceId", "version", "data").asJava
        )
      )
      val claims = jwtProcessor.process(token, null)
      // Claims missing another Challenge field, such as instanceName, fail here; every failure
      // inside read surfaces as a Failure.
      claims.toType(claimsTransformer)
    }
}
