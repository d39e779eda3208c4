/*
 * Shows that licence and challenge readers built over an empty JWKSet refuse every input,
 * well-formed or not. It also shows that KeyProvider.fromFiles reports a key path it cannot read
 * as an error instead of loading a key.
 */
package org.cyvetra.thehive.licensing

import com.nimbusds.jose.jwk.JWKSet
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import java.nio.file.Paths
import java.util.Base64

class LicenseReaderTest {
  /**
   * URL-safe Base64 without padding is the encoding of each segment of a compact JWS.
   */
  private def b64(s: String) = Base64.getUrlEncoder.withoutPadding.encodeToString(s.getBytes("UTF-8"))

  // A well-formed ES256 token whose signature no key can verify
  private val token =
    Seq(
      b64("""{"alg":"ES256"}"""),
      b64("""{"iss":"example-vendor","id":"x","customer":"c","instance":"i","plan":"Platinum","kind":"Regular","capabilities":[],"quotas":{},"expiresAt":4102444800000,"instanceId":"i"}"""),
      b64("signature")
    ).mkString(".")

  @Test def withoutKeyEveryLicenceIsRefused(): Unit = {
    val reader = new LicenseReader(new JWKSet())
    assertTrue(reader.read(token).isFailure)
    assertTrue(reader.read("not a token").isFailure)
  }

  @Test def withoutKeyEveryChallengeIsRefused(): Unit = {
    val reader = new ChallengeReader(new JWKSet())
    assertTrue(reader.read(token).isFailure)
    // Five dot-separated segments instead of three must be refused too.
    assertTrue(reader.read("a.b.c.d.e").isFailure)
  }

  @Test def missingKeyFilesAreReportedNotLoaded(): Unit = {
    // The path is expected not to exist, which gives exactly one error and an empty key set.
    val (keys, errors) = KeyProvider.fromFiles(Paths.get("license/public-keys/none.pem"))
    assertTrue(keys.getKeys.isEmpty)
    assertEquals(1, errors.size)
  }
}
