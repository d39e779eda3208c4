/*
 * Holds the fields of a licensing challenge and decodes it from JSON, as ChallengeReader does with
 * decrypted claims.
 */
package org.cyvetra.thehive.licensing

import play.api.libs.functional.syntax._
import play.api.libs.json._

import java.util.Date

case class Challenge(
    instanceName: String,
    instanceId: String,
    previousLicenseId: String,
    version: String,
    expiresAt: Date,
    data: JsObject
)

object Challenge {
  implicit val reads: Reads[Challenge] = (
    (JsPath \ "instanceName").read[String] and
      (JsPath \ "instanceId").read[String] and
      (JsPath \ "previousLicenseId").read[String] and
      (JsPath \ "version").read[String] and
      (JsPath \ "expiresAt").read[Date] and
      (JsPath \ "data").read[String].map(s => Json.parse(s).as[JsObject])
  )(Challenge.apply _)
}
