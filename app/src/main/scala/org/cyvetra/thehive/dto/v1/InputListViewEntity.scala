/*
 * Defines a closed set of named entity kinds as case objects and gives them codecs for Play JSON,
 * Tapir endpoint parameters and a scalligraph String mapping. Each codec derives from the same
 * `values` list, so JSON, endpoints and storage all see the same set of entries. Adding an entry
 * needs only a new case object inside the companion.
 */
package org.cyvetra.thehive.dto.v1

import enumeratum._
import org.cyvetra.scalligraph.models.{SingleMapping, UMapping}
import sttp.tapir.codec.enumeratum.TapirCodecEnumeratum

sealed trait InputListViewEntity extends EnumEntry
object InputListViewEntity extends Enum[InputListViewEntity] with PlayInsensitiveJsonEnum[InputListViewEntity] with TapirCodecEnumeratum {
  /**
   * `findValues` collects every case object in this companion at compile time, in declaration
   * order. Each entry's default `entryName` is its object name, for example
   * `"CaseSimilarLinkedAlerts"`, so renaming an object changes the text it is encoded as and
   * matched by.
   */
  override def values: IndexedSeq[InputListViewEntity] = findValues

  case object Alert                    extends InputListViewEntity
  case object AlertObservable          extends InputListViewEntity
  case object AlertTTP                 extends InputListViewEntity
  case object AlertHistory             extends InputListViewEntity
  case object AlertSimilarCases        extends InputListViewEntity
  case object AlertSimilarAlerts       extends InputListViewEntity
  case object Case                     extends InputListViewEntity
  case object CaseTask                 extends InputListViewEntity
  case object CaseObservable           extends InputListViewEntity
  case object CaseTTP                  extends InputListViewEntity
  case object CaseHistory              extends InputListViewEntity
  case object CaseSimilarCases         extends InputListViewEntity
  case object CaseSimilarAlerts        extends InputListViewEntity
  case object CaseSimilarLinkedAlerts  extends InputListViewEntity
  case object Dashboard                extends InputListViewEntity
  case object Organisation             extends InputListViewEntity
  case object OrganisationUsers        extends InputListViewEntity
  case object OrganisationTemplateCase extends InputListViewEntity
  case object OrganisationTemplateReport extends InputListViewEntity
  case object OrganisationTemplatePages  extends InputListViewEntity
  case object OrganisationCustomTags     extends InputListViewEntity
  case object OrganisationFunctions      extends InputListViewEntity
  case object User                     extends InputListViewEntity
  case object Profiles                 extends InputListViewEntity
  case object CustomFields             extends InputListViewEntity
  case object ObservableTypes          extends InputListViewEntity
  case object Taxonomies               extends InputListViewEntity
  case object Task                     extends InputListViewEntity
  case object AttackPatterns           extends InputListViewEntity

  /**
   * Declared implicit so any model field of this type finds its String mapping without passing it
   * explicitly.
   */
  implicit val mapping: SingleMapping[InputListViewEntity, String] = UMapping.enumeratum(InputListViewEntity)
}
