/*
 * Models a license record with a date-window check, a multi-instance flag taken from the instance
 * id suffix, Play JSON codecs and a fallback no-license value.
 */
package org.cyvetra.thehive.licensing

import java.net.InetAddress
import java.util.Date

import play.api.libs.json.{Json, OWrites, Reads}

import scala.util.{Failure, Success, Try}

case class License(
    id: String,
    customer: String,
    instance: String,
    plan: LicensePlan,
    kind: LicenseKind,
    validFrom: Date,
    expiresAt: Date,
    capabilities: Set[String] = Set.empty,
    quotas: Map[String, Int] = Map.empty,
    instanceId: String
) {
  def isValid: Try[Unit] = {
    val now = new Date
    // Both bounds are exclusive; noLicense sets both dates at creation, so its check fails.
    if (validFrom.before(now) && now.before(expiresAt)) Success(())
    else Failure(LicenseExpired(validFrom, expiresAt))
  }
  /**
   * For example, instanceId "a1-multi" sets this to true.
   */
  val multiInstanceEnabled: Boolean = instanceId.endsWith(License.multiInstanceSuffixKey)
}

object License {
  val multiInstanceSuffixKey = "-multi"
  /**
   * Both codecs are macro-derived from the case class fields.
   */
  implicit val reads: Reads[License] = Json.reads[License]
  implicit val writes: OWrites[License] = Json.writes[License]

  def noLicense: License =
    License(
      "no-license",
      "no-license",
      InetAddress.getLocalHost.getHostName,
      LicensePlan.No,
      LicenseKind.Regular,
      new Date,
      new Date,
      instanceId = ""
    )
}
