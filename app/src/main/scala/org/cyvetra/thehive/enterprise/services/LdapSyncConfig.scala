package org.cyvetra.thehive.enterprise.services

import org.cyvetra.scalligraph.utils.FunctionalCondition._
import play.api.libs.json.{Json, OFormat}

case class LdapSyncConfig(
    name: String, // Identifier of the LDAP mapping configuration
    hosts: Seq[String], // List of LDAP servers
    useSSL: Boolean = false, // Use SSL when connecting to the LDAP server
    bindDN: String, // DN to bind with
    bindPW: String, // Password to bind with
    baseDN: String, // Base DN to search users
    filter: String = "(objectClass=*)", // Filter to apply when looking for user
    searchScope: String = "subtree", // LDAP search scope
    pageSize: Int = 100, // Maximum result size (used for paged results)
    fieldMap: Map[String, String], // A map of LDAP attributes and user fields
    memberMap: Map[String, OrganisationProfile] = Map.empty, // A map of group and pair of organisation and profile
    groupMappings: Seq[GroupMapping] = Nil, // A sequence of group mappings
    enabled: Boolean = true // Is this particular sync enabled
) {
  /**
   * Returns every groupMappings match for the group in order, then the memberMap entry if present;
   * an unknown group yields an empty Seq.
   */
  def getOrganisationProfile(group: String): Seq[OrganisationProfile] =
    groupMappings
      .collect { case GroupMapping(`group`, organisation, profile) => OrganisationProfile(organisation, profile) }
      .merge(memberMap.get(group))(_ :+ _)
}

object LdapSyncConfig {
  /**
   * WithDefaultValues lets the JSON omit defaulted fields such as useSSL, filter or pageSize.
   */
  implicit val format: OFormat[LdapSyncConfig] = Json.using[Json.WithDefaultValues].format[LdapSyncConfig]
}
