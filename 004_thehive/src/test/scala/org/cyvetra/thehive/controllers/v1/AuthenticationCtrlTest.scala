package org.cyvetra.thehive.controllers.v1

import org.cyvetra.scalligraph.TestServer
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import java.util.Base64

object AuthTestUtils {
  val json: Map[String, String]                  = Map("Content-Type" -> "application/json")
  def basic(login: String, password: String): Map[String, String] =
    Map("Authorization" -> s"Basic ${Base64.getEncoder.encodeToString(s"$login:$password".getBytes("UTF-8"))}")
  /** The administrator, in the administration organisation (it may also be in others, see V1Test) */
  val admin: Map[String, String] = basic("admin@security.local", "secret") + ("X-Organisation" -> "admin")

  /** The session cookie that the login gives */
  def login(user: String, password: String): Option[String] = {
    val response = TestServer.request("POST", "/api/v1/login", s"""{"user": "$user", "password": "$password"}""", json)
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
    val renewed = TestServer.request("POST", "/api/v1/user/admin@security.local/key/renew", headers = admin)
    assertEquals(200, renewed.status, renewed.body)
    val bearer  = Map("Authorization" -> s"Bearer ${renewed.body}")
    val current = TestServer.request("GET", "/api/v1/user/current", headers = bearer)
    assertEquals(200, current.status, current.body)
    assertTrue((current.json \ "hasKey").as[Boolean])
    assertEquals(401, TestServer.request("GET", "/api/v1/user/current", headers = Map("Authorization" -> "Bearer nokey")).status)
  }
}
