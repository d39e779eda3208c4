/*
 * Tests user administration over HTTP. It covers creating a service user, and creating an
 * organisation, a profile and a user and then acting as that user. It also sets a user's
 * organisations with either one as the default. Requests use the admin, JSON, login and basic
 * helpers of AuthTestUtils, except where V1Test.call acts in the shared case organisation.
 */
package org.cyvetra.thehive.controllers.v1

import org.cyvetra.scalligraph.TestServer
import org.cyvetra.thehive.TheHiveModule
import org.cyvetra.thehive.capabilities.TheHiveCapabilitiesDefs
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class UserCtrlTest {
  import AuthTestUtils._

  @Test
  def serviceUserIsCreatedOnce(): Unit = {
    // A random login, so reruns don't meet an existing user.
    val login = s"service-${java.util.UUID.randomUUID()}@security.local"
    def create(profile: String) = TestServer.request(
      "POST",
      "/api/v1/user",
      s"""{"login": "$login", "name": "Service", "profile": "$profile", "organisation": "admin", "type": "Service"}""",
      admin ++ json
    )
    // Any error status is accepted for an unknown profile, so only >= 400 is checked.
    assertTrue(create("no-such-profile").status >= 400, "an unknown profile")
    val created = create("admin")
    assertEquals(201, created.status, created.body)
    // The created user reports the Service type it was given.
    assertEquals("Service", (created.json \ "type").as[String])
  }

  @Test
  def newUserOfANewOrganisationLogsIn(): Unit = {
    val module = TestServer.app.getModule[TheHiveModule]
    // Registers quotas of -1 for organisations, normal users and read-only users, as V1Test does
    // for its own organisation; the function ignores its argument.
    module.capabilitySrv.registerQuota(
      _ => Seq(TheHiveCapabilitiesDefs.organisations, TheHiveCapabilitiesDefs.normalUsers, TheHiveCapabilitiesDefs.readOnlyUsers).map(_ -> -1).toMap,
      Map.empty
    )

    val organisation = TestServer.request("POST", "/api/v1/organisation", """{"name": "users-org", "description": "users test"}""", admin ++ json)
    assertEquals(201, organisation.status, organisation.body)
    val profile = TestServer.request("POST", "/api/v1/profile", """{"name": "case-creator", "permissions": ["manageCase/create"]}""", admin ++ json)
    assertEquals(201, profile.status, profile.body)
    val user = TestServer.request(
      "POST",
      "/api/v1/user",
      """{"login": "analyst@users-org.local", "name": "Analyst", "password": "Pa55word", "profile": "case-creator", "organisation": "users-org"}""",
      admin ++ json
    )
    assertEquals(201, user.status, user.body)
    assertEquals("users-org", (user.json \ "organisation").as[String])

    // Logs in by password and keeps the session cookie for the next request.
    val cookie = login("analyst@users-org.local", "Pa55word")
    assertTrue(cookie.isDefined)
    val current = TestServer.request("GET", "/api/v1/user/current", headers = Map("Cookie" -> cookie.get))
    // The current user's permissions are exactly those of the profile.
    assertEquals(Seq("manageCase/create"), (current.json \ "permissions").as[Seq[String]])

    // manageUser is not in the profile of the user
    val refused = TestServer.request(
      "POST",
      "/api/v1/user",
      """{"login": "other@users-org.local", "name": "Other", "profile": "case-creator"}""",
      basic("analyst@users-org.local", "Pa55word") ++ json
    )
    // The profile lacks manageUser, so creating another user is forbidden.
    assertEquals(403, refused.status, refused.body)

    val listed = TestServer.request(
      "POST",
      "/api/v1/query",
      """{"query": [{"_name": "listUser"}, {"_name": "filter", "_field": "login", "_value": "analyst@users-org.local"}, {"_name": "page", "from": 0, "to": 10, "extraData": ["organisations"]}]}""",
      admin ++ json
    ).json
    // The organisations extra data of the listed user gives the profile the user has there.
    assertEquals("case-creator", (listed \ 0 \ "extraData" \ "organisations" \ 0 \ "profile").as[String], listed.toString)
  }

  @Test
  def organisationsAreSetInEitherOrderWithTheirDefault(): Unit = {
    val login = s"two-${java.util.UUID.randomUUID()}@security.local"
    assertEquals(201, V1Test.call("POST", "/api/v1/user", s"""{"login": "$login", "name": "Two", "profile": "analyst"}""").status)
    // Sets both organisations with the second as default, then reads back the user's default
    // organisation; admin gets the admin profile and any other organisation gets analyst.
    def set(first: String, second: String) = {
      val profile = (o: String) => if (o == "admin") "admin" else "analyst"
      val body    = s"""{"organisations": [{"organisation": "$first", "profile": "${profile(first)}"}, {"organisation": "$second", "profile": "${profile(second)}", "default": true}]}"""
      val set     = TestServer.request("PUT", s"/api/v1/user/$login/organisations", body, admin ++ json)
      assertEquals(200, set.status, set.body)
      (TestServer.request("GET", s"/api/v1/user/$login", headers = admin).json \ "defaultOrganisation").as[String]
    }
    // Both orders are tried: the default follows the organisation flagged default, not its
    // position in the list.
    assertEquals(Seq("admin", V1Test.organisation), Seq(set(V1Test.organisation, "admin"), set("admin", V1Test.organisation)))
  }
}
