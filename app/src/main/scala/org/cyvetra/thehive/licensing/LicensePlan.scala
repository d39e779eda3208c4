/*
 * Defines a closed set of license plans, each fixing four integer quotas, with case-insensitive
 * lookup by name and JSON conversion. Every name comes from the case object's toString, so "gold"
 * or "GOLD" both read as Gold, which is written back as "Gold".
 */
package org.cyvetra.thehive.licensing

import play.api.libs.json.{JsString, Reads, Writes}

sealed trait LicensePlan {
  val mispQuota: Int
  val cortexQuota: Int
  val passwordAuthQuota: Int
  val oAuth2Quota: Int
}

object LicensePlan {
  /**
   * Any plan missing from this set cannot be found by name or read from JSON.
   */
  def values: Set[LicensePlan] = Set(No, Community, Gold, Platinum, One)
  /**
   * Compares lowercased names and gives None when nothing matches.
   */
  def withNameOption(name: String): Option[LicensePlan] =
    values.find(_.toString.toLowerCase == name.toLowerCase)

  def withName(name: String): LicensePlan =
    withNameOption(name).getOrElse(throw new IllegalArgumentException(s"No LicensePlan matching name '$name'"))

  /**
   * An unknown name such as "silver" yields a JSON error carrying that name instead of throwing.
   */
  implicit val reads: Reads[LicensePlan] = Reads
    .StringReads
    .flatMap(name => withNameOption(name).fold[Reads[LicensePlan]](Reads.failed(s"No LicensePlan matching name '$name'"))(v => Reads.pure(v)))

  implicit val licensePlanWrites: Writes[LicensePlan] = Writes[LicensePlan](l => JsString(l.toString))

  case object No extends LicensePlan {
    override val mispQuota: Int           = 0
    override val cortexQuota: Int         = 0
    override val passwordAuthQuota: Int   = 0
    override val oAuth2Quota: Int         = 0
  }

  case object Community extends LicensePlan {
    override val mispQuota: Int           = 1
    override val cortexQuota: Int         = 1
    override val passwordAuthQuota: Int   = 0
    override val oAuth2Quota: Int         = 0
  }

  /**
   * Gold matches Platinum and One on three quotas but keeps oAuth2Quota at 0.
   */
  case object Gold extends LicensePlan {
    override val mispQuota: Int           = -1
    override val cortexQuota: Int         = -1
    override val passwordAuthQuota: Int   = -1
    override val oAuth2Quota: Int         = 0
  }

  case object Platinum extends LicensePlan {
    override val mispQuota: Int           = -1
    override val cortexQuota: Int         = -1
    override val passwordAuthQuota: Int   = -1
    override val oAuth2Quota: Int         = -1
  }

  case object One extends LicensePlan {
    override val mispQuota: Int           = -1
    override val cortexQuota: Int         = -1
    override val passwordAuthQuota: Int   = -1
    override val oAuth2Quota: Int         = -1
  }

}
