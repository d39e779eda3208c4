/*
 * Tests the login and authentication paths of the v1 API: a session cookie from login until
 * logout, refusal of bad credentials, Basic and API-key bearer access, a TOTP second factor, and
 * htpasswd and Basic providers in either order. AuthTestUtils builds the JSON, Basic and admin
 * headers and a login helper that returns the cookie's name=value pair; other test files reuse the
 * admin headers. The TOTP and provider tests change server-wide settings and restore them in
 * finally blocks, so a failing assert does not leave them changed for later tests.
 */
package org.cyvetra.thehive.controllers.v1

import org.apache.commons.codec.binary.Base32
import org.cyvetra.scalligraph.TestServer
import org.cyvetra.thehive.TheHiveModule
import org.cyvetra.thehive.capabilities.TheHiveCapabilitiesDefs
import org.cyvetra.thehive.services.LocalUserSrv
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import java.nio.ByteBuffer
import java.util.Base64
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

object AuthTestUtils {
  val json: Map[String, String]                  = Map("Content-Type" -> "application/json")
  def basic(login: String, password: String): Map[String, String] =
    // The header value is the Base64 of login:password encoded as UTF-8.
    Map("Authorization" -> s"Basic ${Base64.getEncoder.encodeToString(s"$login:$password".getBytes("UTF-8"))}")
  /** The administrator, in the administration organisation (it may also be in others, see V1Test) */
  val admin: Map[String, String] = basic("admin@security.local", "secret") + ("X-Organisation" -> "admin")

  /** The session cookie that the login gives */
  def login(user: String, password: String): Option[String] = {
    val response = TestServer.request("POST", "/api/v1/login", s"""{"user": "$user", "password": "$password"}""", json)
    // Keeps the cookie up to its first semicolon, dropping its attributes, so it can be sent back
    // as a Cookie header. Any non-200 login gives None.
    if (response.status == 200) response.header("Set-Cookie").map(_.takeWhile(_ != ';')) else None
  }
}

class AuthenticationCtrlTest {
  import AuthTestUtils._

  @Test
  def loginGivesASessionUntilLogout(): Unit = {
    val cookie = login("admin@security.local", "secret")
    assertTrue(cookie.isDefined)
    val session = Map("Cookie" -> cookie.get)
    val current = TestServer.request("GET", "/api/v1/user/current", headers = session)
    assertEquals(200, current.status, current.body)
    assertEquals("admin@security.local", (current.json \ "login").as[String])

    assertEquals(200, TestServer.request("POST", "/api/v1/logout", headers = session).status)
    // After logout the same cookie no longer authenticates and gets 401.
    assertEquals(401, TestServer.request("GET", "/api/v1/user/current", headers = session).status)
  }

  @Test
  def wrongPasswordOrNoCredentialsIsRefused(): Unit = {
    assertTrue(login("admin@security.local", "wrong").isEmpty)
    assertEquals(401, TestServer.request("GET", "/api/v1/user/current").status)
    assertEquals(401, TestServer.request("GET", "/api/v1/user/current", headers = basic("admin@security.local", "wrong")).status)
  }

  @Test
  def basicAuthAndApiKey(): Unit = {
    assertEquals(200, TestServer.request("GET", "/api/v1/user/current", headers = admin).status)
    // The renew response body is the new key itself, which the next line sends as the bearer
    // token.
    val renewed = TestServer.request("POST", "/api/v1/user/admin@security.local/key/renew", headers = admin)
    assertEquals(200, renewed.status, renewed.body)
    val bearer  = Map("Authorization" -> s"Bearer ${renewed.body}")
    val current = TestServer.request("GET", "/api/v1/user/current", headers = bearer)
    assertEquals(200, current.status, current.body)
    assertTrue((current.json \ "hasKey").as[Boolean])
    assertEquals(401, TestServer.request("GET", "/api/v1/user/current", headers = Map("Authorization" -> "Bearer nokey")).status)
  }

  /** The code of the secret now (RFC 6238: HMAC-SHA1, 30 seconds, 6 digits) */
  private def totpCode(secret: String): Int = {
    val mac = Mac.getInstance("HmacSHA1")
    mac.init(new SecretKeySpec(new Base32().decode(secret), "HmacSHA1"))
    // The counter is the number of 30-second steps since the epoch, written as an 8-byte
    // big-endian long.
    val hash   = mac.doFinal(ByteBuffer.allocate(8).putLong(System.currentTimeMillis() / 30000).array())
    // The low 4 bits of the last byte pick where 4 bytes are read. The sign bit is masked off and
    // the value is taken modulo 10^6; for example, 0x12345678 = 305419896 gives 419896.
    val offset = hash(hash.length - 1) & 0xf
    (ByteBuffer.wrap(hash, offset, 4).getInt & 0x7fffffff) % 1000000
  }

  @Test
  def secondFactorIsRequiredOnceSetUp(): Unit = {
    val module = TestServer.app.getModule[TheHiveModule]
    // Registers a quota on read-only users before the admin user below is created.
    module.capabilitySrv.registerQuota(_ => Map(TheHiveCapabilitiesDefs.readOnlyUsers -> -1), Map.empty)
    val created = TestServer.request(
      "POST",
      "/api/v1/user",
      """{"login": "totp@security.local", "name": "TOTP", "password": "secret", "profile": "admin", "organisation": "admin"}""",
      admin ++ json
    )
    assertEquals(201, created.status, created.body)
    val user = basic("totp@security.local", "secret")
    assertEquals(400, TestServer.request("GET", "/api/v1/auth/totp/get", headers = user).status) // not enabled
    // Turns on the second-factor setting as the system. The finally block turns it off again so
    // later tests log in without a code.
    LocalUserSrv.systemAuthContext(implicit authContext => module.authSrv.enabledConfig.set(true).get)
    try {
      val secret = (TestServer.request("GET", "/api/v1/auth/totp/get", headers = user).json \ "secret").as[String]
      // A code one off from the current one, wrapped to six digits, is refused with 401 before the
      // right code is accepted with 204.
      assertEquals(401, TestServer.request("POST", "/api/v1/auth/totp/set", s"""{"code": ${(totpCode(secret) + 1) % 1000000}, "secret": "$secret"}""", user ++ json).status)
      assertEquals(204, TestServer.request("POST", "/api/v1/auth/totp/set", s"""{"code": ${totpCode(secret)}, "secret": "$secret"}""", user ++ json).status)

      // Once the factor is set up, Basic credentials alone get 401, and login succeeds only with
      // the current code and reports hasMFA.
      assertEquals(401, TestServer.request("GET", "/api/v1/user/current", headers = user).status)
      val withCode = TestServer.request("POST", "/api/v1/login", s"""{"user": "totp@security.local", "password": "secret", "code": "${totpCode(secret)}"}""", json)
      assertEquals(200, withCode.status, withCode.body)
      assertTrue((withCode.json \ "hasMFA").as[Boolean])
    } finally LocalUserSrv.systemAuthContext(implicit authContext => module.authSrv.enabledConfig.set(false).get)
  }

  @Test
  def htpasswdAndBasicEachAuthenticateTheUsersTheyKnow(): Unit = {
    val login = s"file-${java.util.UUID.randomUUID()}@security.local"
    assertEquals(201, V1Test.call("POST", "/api/v1/user", s"""{"login": "$login", "name": "File", "profile": "analyst"}""").status)
    val file = java.nio.file.Files.createTempFile("htpasswd", "")
    // Uses the {SHA} htpasswd form: the Base64 of the SHA-1 digest of the password.
    val hash = Base64.getEncoder.encodeToString(java.security.MessageDigest.getInstance("SHA-1").digest("file-pass".getBytes("UTF-8")))
    java.nio.file.Files.writeString(file, s"$login:{SHA}$hash\n")
    def providers(names: String*) =
      // Replaces the provider list; every provider gets the file setting, and a 200 is asserted.
      assertEquals(200, TestServer.request("PUT", "/api/v1/config/auth.providers", s"""{"value": [${names.map(n => s"""{"name": "$n", "file": "$file"}""").mkString(",")}]}""", admin ++ json).status)
    def status(login: String, password: String) = TestServer.request("GET", "/api/v1/user/current", headers = basic(login, password)).status
    // The finally restores a provider list without htpasswd whether or not an order failed.
    try Seq(Seq("htpasswd", "basic"), Seq("basic", "htpasswd")).foreach { order =>
      // Session comes first, and local and key come last, while htpasswd and basic swap places. In
      // both orders the file user passes with its file password, the admin passes, and a wrong
      // password gives 401.
      providers("session" +: order :+ "local" :+ "key": _*)
      assertEquals(Seq(200, 200, 401), Seq(status(login, "file-pass"), status("admin@security.local", "secret"), status(login, "wrong")), order.toString)
    }
    finally providers("session", "basic", "local", "key")
  }
}
