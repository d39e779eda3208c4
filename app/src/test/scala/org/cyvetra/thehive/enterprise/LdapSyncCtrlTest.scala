/*
 * Drives the LDAP user sync over HTTP: the syncUser.ldap.servers setting gets one directory served
 * by an in-memory UnboundID server, then the connection is tested and sync is run twice. Users
 * come back under the login uid@directory name, and userName polls for them because they are read
 * back by polling. The finally block puts back an empty server list, the state the connection test
 * expects.
 */
package org.cyvetra.thehive.enterprise

import com.unboundid.ldap.listener.{InMemoryDirectoryServer, InMemoryDirectoryServerConfig, InMemoryListenerConfig}
import com.unboundid.ldap.sdk.{Modification, ModificationType}
import org.cyvetra.scalligraph.TestServer
import org.cyvetra.thehive.controllers.v1.V1Test
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import play.api.libs.json.Json

import java.net.InetAddress
import java.util.{Base64, UUID}

/** The LDAP user sync over HTTP, against UnboundID's in-memory directory */
class LdapSyncCtrlTest {
  /**
   * A Basic credential built from the admin login and password, with X-Organisation admin.
   */
  private val admin = Map("Authorization" -> s"Basic ${Base64.getEncoder.encodeToString("admin@security.local:secret".getBytes)}", "X-Organisation" -> "admin")
  private def asAdmin(method: String, path: String, body: String = ""): TestServer.Response =
    TestServer.request(method, path, body, admin + ("Content-Type" -> "application/json"))

  /** The name of the user, once a sync has given it the expected one (or after 20 s) */
  private def userName(login: String, expected: String): String =
    (1 to 100).iterator
      .map { _ => Thread.sleep(200); asAdmin("GET", s"/api/v1/user/$login") }
      .map(r => if (r.status == 200) (r.json \ "name").asOpt[String].getOrElse("") else "")
      .find(_ == expected)
      .getOrElse("")

  @Test def syncCreatesTheUsersOfTheDirectoryAndTheNextOneUpdatesAChangedName(): Unit = {
    val base   = "dc=example,dc=com"
    val config = new InMemoryDirectoryServerConfig(base)
    config.addAdditionalBindCredentials("cn=admin", "secret")
    // With no schema, the server skips schema checks, so entries can carry memberOf whatever their
    // object classes.
    config.setSchema(null)
    // Port 0 lets the listener choose a free port, which getListenPort reads back.
    config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress, 0, null))
    val server = new InMemoryDirectoryServer(config)
    server.startListening()
    // The login is uid@directory, so a random directory name keeps the users of each run apart.
    val directory = s"dir${UUID.randomUUID().toString.take(8)}"
    try {
      server.add(s"dn: $base", "objectClass: domain", "dc: example")
      server.add(s"dn: cn=soc,$base", "objectClass: groupOfNames", "cn: soc")
      // carol and dave are both members of cn=soc, which the group mapping puts in
      // V1Test.organisation with the analyst profile.
      Seq("carol", "dave").foreach(uid => server.add(s"dn: uid=$uid,$base", "objectClass: inetOrgPerson", s"uid: $uid", s"cn: $uid", "sn: x", s"memberOf: cn=soc,$base"))
      val servers = Json.arr(
        Json.obj(
          "name"          -> directory,
          "hosts"         -> Seq(s"127.0.0.1:${server.getListenPort}"),
          "bindDN"        -> "cn=admin",
          "bindPW"        -> "secret",
          "baseDN"        -> base,
          "filter"        -> "(objectClass=inetOrgPerson)",
          "fieldMap"      -> Json.obj("login" -> "uid", "name" -> "cn", "memberOf" -> "memberOf"),
          "groupMappings" -> Json.arr(Json.obj("group" -> s"cn=soc,$base", "organisation" -> V1Test.organisation, "profile" -> "analyst"))
        )
      )
      // The generic config endpoint answers 200.
      assertEquals(200, asAdmin("PUT", "/api/v1/config/syncUser.ldap.servers", Json.obj("value" -> servers).toString).status)
      val tested = asAdmin("POST", "/api/v1/userSync/ldap/test")
      assertEquals(200, tested.status, tested.body)

      // The sync call answers 204, and the users are then awaited through userName.
      assertEquals(204, asAdmin("POST", "/api/v1/userSync/ldap/sync").status)
      assertEquals("carol", userName(s"carol@$directory", "carol"))
      assertEquals("dave", userName(s"dave@$directory", "dave"))

      // Only carol's cn changes, so the next sync must update her name.
      server.modify(s"uid=carol,$base", new Modification(ModificationType.REPLACE, "cn", "Carol Renamed"))
      assertEquals(204, asAdmin("POST", "/api/v1/userSync/ldap/sync").status)
      assertEquals("Carol Renamed", userName(s"carol@$directory", "Carol Renamed"))
    } finally {
      asAdmin("PUT", "/api/v1/config/syncUser.ldap.servers", """{"value": []}""")
      server.shutDown(true)
    }
  }

  @Test def connectionTestFailsWithoutAnEnabledDirectory(): Unit =
    // With no directory configured, the connection test gets 400.
    assertEquals(400, asAdmin("POST", "/api/v1/userSync/ldap/test").status)
}
