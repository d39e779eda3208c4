/*
 * An organisation name paired with a profile name, with a Play JSON format.
 */
package org.cyvetra.thehive.enterprise.services

import play.api.libs.json.{Json, OFormat}

case class OrganisationProfile(organisation: String, profile: String)

object OrganisationProfile {
  implicit val format: OFormat[OrganisationProfile] = Json.format[OrganisationProfile]
}
