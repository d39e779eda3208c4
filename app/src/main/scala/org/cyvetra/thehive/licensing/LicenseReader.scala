/*
 * Verifies a signed license token and turns its claims into a License. The extra constructors wrap
 * keys or a key set into a key source. Each read call builds a new processor that selects keys for
 * the shared algorithm, checks the shared issuer and the required claims, and then parses the
 * claims into a License.
 */
package org.cyvetra.thehive.licensing

import com.nimbusds.jose.jwk.{JWK, JWKSet, source}
import com.nimbusds.jose.proc.{JWSVerificationKeySelector, SecurityContext}
import com.nimbusds.jwt.proc.{DefaultJWTClaimsVerifier, DefaultJWTProcessor}
import com.nimbusds.jwt.{JWTClaimsSet, JWTClaimsSetTransformer}
import play.api.libs.json.Json

import scala.jdk.CollectionConverters._
import scala.util.Try

class LicenseReader(keySource: source.JWKSource[SecurityContext]) extends LicenseSecurityParameters {
  def this(keySet: JWKSet) = this(new source.ImmutableJWKSet[SecurityContext](keySet))
  def this(keys: JWK*)     = this(new JWKSet(keys.asJava))

  /**
   * Round-trips the claims through their JSON text so that the License JSON reader decides the
   * field mapping. Any mismatch throws, and read's Try catches it as a Failure.
   */
  val claimsTransformer: JWTClaimsSetTransformer[License] = (claims: JWTClaimsSet) => Json.parse(claims.toString).as[License]

  def read(token: String): Try[License] =
    Try {
      val processor = new DefaultJWTProcessor[SecurityContext]()
      processor.setJWSKeySelector(new JWSVerificationKeySelector(algorithm, keySource))
      // The issuer must match exactly and all listed claims must be present
      processor.setJWTClaimsSetVerifier(
        new DefaultJWTClaimsVerifier(
          new JWTClaimsSet.Builder().issuer(issuer).build(),
          Set("id", "customer", "instance", "plan", "kind", "capabilities", "quotas", "expiresAt", "instanceId").asJava
        )
      )
      val claims = processor.process(token, null)
      claims.toType(claimsTransformer)
    }
}
