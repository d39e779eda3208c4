/*
 * Closed set of three license kinds, looked up by name ignoring case and written to JSON as the
 * object's name.
 */
package org.cyvetra.thehive.licensing

import play.api.libs.json.{JsString, Reads, Writes}

sealed trait LicenseKind

object LicenseKind {
  /**
   * Matches ignoring case, so "trial" gives Trial; unknown names give None.
   */
  def withNameOption(name: String): Option[LicenseKind] =
    values.find(_.toString.toLowerCase == name.toLowerCase)

  def withName(name: String): LicenseKind =
    withNameOption(name).getOrElse(throw new IllegalArgumentException(s"No LicenseKind matching name '$name'"))

  /**
   * Unknown names fail the JSON read rather than throw.
   */
  implicit val reads: Reads[LicenseKind] = Reads.StringReads.flatMap { name =>
    withNameOption(name)
      .fold(Reads.failed[LicenseKind](s"No LicenseKind matching name '$name'"))(k => Reads.pure(k))
  }

  implicit val licenseKindWrites: Writes[LicenseKind] = Writes(k => JsString(k.toString))

  case object Regular     extends LicenseKind
  case object Trial       extends LicenseKind
  case object Development extends LicenseKind

  /**
   * Lookup and JSON reading see only kinds listed here.
   */
  def values: Seq[LicenseKind] = Seq(Regular, Trial, Development)
}
