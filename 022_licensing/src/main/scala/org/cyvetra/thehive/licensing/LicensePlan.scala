/*
 * Lists the license plans, including No, with the same case-insensitive name lookup and JSON
 * string conversion as the license kinds.
 */
package org.cyvetra.thehive.licensing

import play.api.libs.json.{JsString, Reads, Writes}

sealed trait LicensePlan

object LicensePlan {
  final case object No        extends LicensePlan
  final case object Community extends LicensePlan
  final case object Gold      extends LicensePlan
  final case object Platinum  extends LicensePlan

  def values: Seq[LicensePlan] = Seq(No, Community, Gold, Platinum)

  /**
   * Scans values in order, comparing lowercased names, so "gold" or "GOLD" gives Gold and an
   * unknown name gives None.
   */
  def withNameOption(name: String): Option[LicensePlan] =
    values.find(_.toString.toLowerCase == name.toLowerCase)

  def withName(name: String): LicensePlan =
    withNameOption(name).getOrElse(throw new IllegalArgumentException(s"No LicensePlan matching name '$name'"))

  /**
   * An unknown string becomes a JSON read error instead of the exception that withName throws.
   */
  implicit val reads: Reads[LicensePlan] = Reads.StringReads.flatMap(
    name => withNameOption(name).fold[Reads[LicensePlan]](Reads.failed(s"No LicensePlan matching name '$name'"))(plan => Reads.pure(plan))
  )

  implicit val licensePlanWrites: Writes[LicensePlan] = Writes[LicensePlan] { plan =>
    JsString(plan.toString)
  }
}
