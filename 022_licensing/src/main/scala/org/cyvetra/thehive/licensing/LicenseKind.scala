/*
 * Lists the license kinds and converts them to and from JSON strings by name; writes emit the
 * object's name, such as "Trial", which reads accept back in any letter case.
 */
package org.cyvetra.thehive.licensing

import play.api.libs.json.{JsString, Reads, Writes}

sealed trait LicenseKind

object LicenseKind {
  final case object Regular     extends LicenseKind
  final case object Trial       extends LicenseKind
  final case object Development extends LicenseKind

  def values: Seq[LicenseKind] = Seq(Regular, Trial, Development)

  def withNameOption(name: String): Option[LicenseKind] =
    // Both sides are lowercased, so "TRIAL" and "trial" both give Trial; an unknown name gives
    // None.
    values.find(_.toString.toLowerCase == name.toLowerCase)

  def withName(name: String): LicenseKind =
    withNameOption(name).getOrElse(throw new IllegalArgumentException(s"No LicenseKind matching name '$name'"))

  implicit val reads: Reads[LicenseKind] = Reads.StringReads.flatMap(
    name => withNameOption(name).fold[Reads[LicenseKind]](Reads.failed(s"No LicenseKind matching name '$name'"))(kind => Reads.pure(kind))
  )

  implicit val licenseKindWrites: Writes[LicenseKind] = Writes[LicenseKind] { kind =>
    JsString(kind.toString)
  }
}
