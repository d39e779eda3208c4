/*
 * Calls LdapSync directly, with the services of CoreServicesTest, against an in-memory directory
 * that directory() fills with alice, bob, and a group team1 inside the analysts group. config
 * builds the sync settings, with optional extra hosts and bind password. One test checks that sync
 * creates users of the mapped group in ldap-org and locks a user removed from the directory; the
 * other checks how testConnection treats hosts and credentials. Each test starts its own server
 * and shuts it down in finally.
 */
package org.cyvetra.thehive.enterprise.services

import com.unboundid.ldap.listener.{InMemoryDirectoryServer, InMemoryDirectoryServerConfig, InMemoryListenerConfig}
import org.cyvetra.thehive.models.{Organisation, Profile}
import org.cyvetra.thehive.services.CoreServicesTest._
import org.cyvetra.thehive.services.TheHiveOpsNoDeps._
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import java.net.InetAddress
import scala.util.Success

/** The synchronisation of the users with an LDAP directory (UnboundID's in-memory server on this machine) */
class LdapSyncTest {
  private val people = "ou=people,dc=example,dc=com"
  private val groups = "ou=groups,dc=example,dc=com"

  private def directory(): InMemoryDirectoryServer = {
    val config = new InMemoryDirectoryServerConfig("dc=example,dc=com")
    config.addAdditionalBindCredentials("cn=admin", "secret")
    // With no schema, the server accepts memberOf on entries whose object classes do not declare
    // it.
    config.setSchema(null)
    config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress, 0, null))
    val server = new InMemoryDirectoryServer(config)
    server.startListening()
    server.add("dn: dc=example,dc=com", "objectClass: domain", "dc: example")
    server.add(s"dn: $people", "objectClass: organizationalUnit", "ou: people")
    server.add(s"dn: $groups", "objectClass: organizationalUnit", "ou: groups")
    // team1 is in the analysts group: its members are analysts too
    server.add(s"dn: cn=team1,$groups", "objectClass: groupOfNames", "cn: team1", s"memberOf: cn=analysts,$groups")
    // alice has a mail value for the email field, and her memberOf names only team1.
    server.add(s"dn: uid=alice,$people", "objectClass: inetOrgPerson", "uid: alice", "cn: Alice A", "sn: A", "mail: alice@example.com", s"memberOf: cn=team1,$groups")
    // bob has no memberOf at all.
    server.add(s"dn: uid=bob,$people", "objectClass: inetOrgPerson", "uid: bob", "cn: Bob B", "sn: B")
    server
  }

  private def config(server: InMemoryDirectoryServer, hosts: Seq[String] = Nil, bindPW: String = "secret") =
    LdapSyncConfig(
      name = "dir",
      hosts = hosts :+ s"127.0.0.1:${server.getListenPort}",
      bindDN = "cn=admin",
      bindPW = bindPW,
      baseDN = people,
      filter = "(objectClass=inetOrgPerson)",
      pageSize = 1,
      fieldMap = Map("login" -> "uid", "name" -> "cn", "email" -> "mail", "memberOf" -> "memberOf"),
      groupMappings = Seq(GroupMapping(s"cn=analysts,$groups", "ldap-org", Profile.analyst.name))
    )

  @Test def syncCreatesTheUsersOfTheMappedGroupsAndLocksTheRemovedOnes(): Unit = {
    val server   = directory()
    val ldapSync = new LdapSync(userSrv, organisationSrv, profileSrv)
    try {
      asAdmin { implicit graph => implicit authContext =>
        // ldap-org is created only when it is absent, since the database is shared; fold wraps an
        // organisation already there in Success.
        organisationSrv.getByName("ldap-org").headOption.fold(organisationSrv.create(Organisation("ldap-org", "ldap-org")))(Success(_))
      }
      asAdmin(implicit graph => implicit authContext => ldapSync.sync(config(server)))
      db.roTransaction { implicit graph =>
        // The login is the uid joined to the config name, alice@dir.
        def alice = userSrv.getByName("alice@dir")
        // Name, email and locked flag are projected as a tuple: Alice A, her mail, and not locked.
        assertEquals(Seq(("Alice A", Some("alice@example.com"), false)), alice.project(_.byValue(_.name).byValue(_.email).byValue(_.locked)).toSeq)
        assertEquals(Seq(Seq("ldap-org" -> Profile.analyst.name)), alice.organisationWithRole.toSeq.map(_.map(o => o._1.name -> o._2)))
        assertFalse(userSrv.getByName("bob@dir").exists) // in no mapped group
      }

      // After alice leaves the directory, the next sync keeps her user but sets locked to true.
      server.delete(s"uid=alice,$people")
      asAdmin(implicit graph => implicit authContext => ldapSync.sync(config(server)))
      assertEquals(Seq(true), db.roTransaction(implicit graph => userSrv.getByName("alice@dir").value(_.locked).toSeq))
    } finally server.shutDown(true)
  }

  @Test def connectionTriesTheNextHostOnlyWhenOneIsUnreachable(): Unit = {
    val server   = directory()
    val ldapSync = new LdapSync(userSrv, organisationSrv, profileSrv)
    try {
      assertTrue(ldapSync.testConnection(config(server, hosts = Seq("127.0.0.1:1"))).isSuccess)
      // A wrong bind password fails, though the host answers.
      assertTrue(ldapSync.testConnection(config(server, bindPW = "wrong")).isFailure)
      // With no host at all the connection fails.
      assertTrue(ldapSync.testConnection(config(server).copy(hosts = Nil)).isFailure)
    } finally server.shutDown(true)
  }
}
