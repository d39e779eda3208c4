/*
 * Defines a closed set of entity kinds that Play JSON writes by name and reads back by name,
 * ignoring case. The companion collects its case objects as the enum's values and offers an
 * implicit String mapping for the scalligraph model layer.
 */
package org.cyvetra.thehive.models

import enumeratum.{Enum, EnumEntry, PlayInsensitiveJsonEnum}
import org.cyvetra.scalligraph.models.{SingleMapping, UMapping}

/**
 * Sealed so that findValues can see every case object at compile time. Product with Serializable
 * keeps the inferred type of mixed cases as ListViewEntity.
 */
sealed trait ListViewEntity extends EnumEntry with Product with Serializable

object ListViewEntity extends Enum[ListViewEntity] with PlayInsensitiveJsonEnum[ListViewEntity] {
  /**
   * Each object's name is its entry name, so renaming one changes its JSON text. A JSON input of
   * "alertttp" still reads as AlertTTP.
   */
  case object Alert                  extends ListViewEntity
  case object AlertObservable        extends ListViewEntity
  case object AlertTTP               extends ListViewEntity
  case object AlertHistory           extends ListViewEntity
  case object AlertSimilarCases      extends ListViewEntity
  case object AlertSimilarAlerts     extends ListViewEntity
  case object Case                   extends ListViewEntity
  case object CaseTask               extends ListViewEntity
  case object CaseObservable         extends ListViewEntity
  case object CaseTTP                extends ListViewEntity
  case object CaseHistory            extends ListViewEntity
  case object CaseSimilarCases       extends ListViewEntity
  case object CaseSimilarAlerts      extends ListViewEntity
  case object CaseSimilarLinkedAlerts extends ListViewEntity
  case object Dashboard              extends ListViewEntity
  case object Organisation           extends ListViewEntity
  case object OrganisationUsers      extends ListViewEntity
  case object OrganisationTemplateCase    extends ListViewEntity
  case object OrganisationTemplateReport  extends ListViewEntity
  case object OrganisationTemplatePages   extends ListViewEntity
  case object OrganisationCustomTags      extends ListViewEntity
  case object OrganisationFunctions       extends ListViewEntity
  case object User                   extends ListViewEntity
  case object Profiles               extends ListViewEntity
  case object CustomFields           extends ListViewEntity
  case object ObservableTypes        extends ListViewEntity
  case object Taxonomies             extends ListViewEntity
  case object Task                   extends ListViewEntity
  case object AttackPatterns         extends ListViewEntity

  /**
   * The findValues macro gathers the case objects in declaration order, so a newly added object is
   * picked up here without edits.
   */
  override def values: IndexedSeq[ListViewEntity] = findValues

  /**
   * Implicit, so it is found wherever a SingleMapping from ListViewEntity to String is required.
   */
  implicit val mapping: SingleMapping[ListViewEntity, String] = UMapping.enumeratum(ListViewEntity)
}
