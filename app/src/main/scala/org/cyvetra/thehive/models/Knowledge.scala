/*
 * Declares graph models for knowledge pages and their templates, attack-pattern catalogs with
 * their tactics and the procedures seen in cases or alerts, dashboards, taxonomies with their
 * tags, and functions. Each case class with fields is a vertex whose companion builds its model
 * with Model.vertex, while the empty case classes, and OrganisationDashboard with its writable
 * flag, are edges built with Model.edge. The Rich classes pair a stored vertex, carrying its
 * Entity metadata, with related vertices fetched beside it, and forward the vertex's fields so
 * callers read them as if from the vertex.
 */
package org.cyvetra.thehive.models

import enumeratum.{Enum, EnumEntry, PlayInsensitiveJsonEnum}
import org.cyvetra.scalligraph.EntityId
import org.cyvetra.scalligraph.models._
import org.cyvetra.thehive.services.HasAccess
import play.api.libs.json.JsObject

import java.util.Date

sealed trait PageEntityType extends EnumEntry

/**
 * PlayInsensitiveJsonEnum reads entry names from JSON regardless of case, so "case" and "CASE"
 * both give Case; values comes from findValues, so a new case object joins it without further
 * edits.
 */
object PageEntityType extends Enum[PageEntityType] with PlayInsensitiveJsonEnum[PageEntityType] {
  case object Case          extends PageEntityType
  case object KnowledgeBase extends PageEntityType

  val values: IndexedSeq[PageEntityType] = findValues

  implicit val mapping: SingleMapping[PageEntityType, String] = UMapping.enumeratum(PageEntityType, KnowledgeBase)
}

/**
 * entityId defaults to EntityId.empty, so a page built without it names no entity;
 * relatedEntityType is last and has no default, so it must be passed by name whenever any earlier
 * default is skipped.
 */
case class Page(
    @FullTextIndex title: String,
    @FullTextOnlyIndex content: String,
    order: Int,
    category: String,
    entityId: EntityId = EntityId.empty,
    access: Option[Access] = Some(HasAccess.defaultAccess),
    accessUsers: Set[String] = HasAccess.defaultAccessUsers,
    organisationIds: Set[EntityId] = Set.empty,
    relatedEntityType: PageEntityType
) extends HasAccess
    with HasOrganisationIds

object Page extends HasModel {
  val model: Model.Vertex[Page] = Model.vertex[Page]
}

case class PageTemplate(
    @FullTextIndex title: String,
    @FullTextOnlyIndex content: String,
    category: String,
    organisationIds: Set[EntityId] = Set.empty,
    order: Int = 0
)
    extends HasOrganisationIds

object PageTemplate extends HasModel {
  val model: Model.Vertex[PageTemplate] = Model.vertex[PageTemplate]
}

case class OrganisationPage()
object OrganisationPage extends HasModel { val model: Model.Edge[OrganisationPage] = Model.edge[OrganisationPage] }


/** An attack pattern of a catalog such as MITRE ATT&CK */
case class Pattern(
    patternId: String,
    @FullTextIndex name: String,
    @FullTextOnlyIndex description: Option[String],
    tactics: Set[String],
    url: String,
    patternType: String,
    capecId: Option[String],
    capecUrl: Option[String],
    revoked: Boolean,
    dataSources: Seq[String],
    defenseBypassed: Seq[String],
    @NoIndex detection: Option[String],
    permissionsRequired: Seq[String],
    platforms: Seq[String],
    remoteSupport: Boolean,
    systemRequirements: Seq[String],
    version: Option[String]
)

/**
 * Pattern has no parent field and its model sets no unique constraint; PatternPattern is the only
 * edge shown here that joins two patterns.
 */
object Pattern extends HasModel {
  val model: Model.Vertex[Pattern] = Model.vertex[Pattern]
}

/**
 * parent is None when no parent pattern was supplied; every other member forwards the same-named
 * field or Entity metadata of pattern.
 */
case class RichPattern(pattern: Pattern with Entity, parent: Option[Pattern with Entity]) {
  def _id: EntityId                  = pattern._id
  def _createdBy: String             = pattern._createdBy
  def _updatedBy: Option[String]     = pattern._updatedBy
  def _createdAt: Date               = pattern._createdAt
  def _updatedAt: Option[Date]       = pattern._updatedAt
  def patternId: String              = pattern.patternId
  def name: String                   = pattern.name
  def description: Option[String]    = pattern.description
  def tactics: Set[String]           = pattern.tactics
  def url: String                    = pattern.url
  def patternType: String            = pattern.patternType
  def capecId: Option[String]        = pattern.capecId
  def capecUrl: Option[String]       = pattern.capecUrl
  def revoked: Boolean               = pattern.revoked
  def dataSources: Seq[String]       = pattern.dataSources
  def defenseBypassed: Seq[String]   = pattern.defenseBypassed
  def detection: Option[String]      = pattern.detection
  def permissionsRequired: Seq[String] = pattern.permissionsRequired
  def platforms: Seq[String]         = pattern.platforms
  def remoteSupport: Boolean         = pattern.remoteSupport
  def systemRequirements: Seq[String] = pattern.systemRequirements
  def version: Option[String]        = pattern.version
}

case class PatternPattern()
object PatternPattern extends HasModel { val model: Model.Edge[PatternPattern] = Model.edge[PatternPattern] }

case class Tactic(tacticId: String, @FullTextIndex name: String, @FullTextOnlyIndex description: Option[String], shortName: String, url: String, order: Option[Int])

object Tactic extends HasModel {
  val model: Model.Vertex[Tactic] = Model.vertex[Tactic]
}

case class TacticPattern()
object TacticPattern extends HasModel { val model: Model.Edge[TacticPattern] = Model.edge[TacticPattern] }

case class TacticCatalog()
object TacticCatalog extends HasModel { val model: Model.Edge[TacticCatalog] = Model.edge[TacticCatalog] }

/** A catalog of attack patterns */
case class CatalogOfPattern(name: String, @FullTextOnlyIndex description: Option[String], variant: Option[String])

object CatalogOfPattern extends HasModel {
  val model: Model.Vertex[CatalogOfPattern] = Model.vertex[CatalogOfPattern]
}

case class PatternCatalog()
object PatternCatalog extends HasModel { val model: Model.Edge[PatternCatalog] = Model.edge[PatternCatalog] }

/** An attack pattern seen in a case or an alert */
case class Procedure(
    @FullTextOnlyIndex description: Option[String],
    occurDate: Date,
    tactic: Option[String],
    patternId: String,
    relatedId: EntityId = EntityId.empty,
    organisationIds: Set[EntityId] = Set.empty
) extends HasOrganisationIds

object Procedure extends HasModel {
  val model: Model.Vertex[Procedure] = Model.vertex[Procedure]
}

/**
 * patternName and tacticName are None when no pattern or tactic vertex was supplied, while
 * patternId still holds the id stored in the procedure itself.
 */
case class RichProcedure(procedure: Procedure with Entity, pattern: Option[Pattern with Entity], tactic: Option[Tactic with Entity]) {
  def _id: EntityId               = procedure._id
  def _createdBy: String          = procedure._createdBy
  def _updatedBy: Option[String]  = procedure._updatedBy
  def _createdAt: Date            = procedure._createdAt
  def _updatedAt: Option[Date]    = procedure._updatedAt
  def description: Option[String] = procedure.description
  def occurDate: Date             = procedure.occurDate
  def patternId: String           = procedure.patternId
  def patternName: Option[String] = pattern.map(_.name)
  def tacticName: Option[String]  = tactic.map(_.name)
}

case class ProcedurePattern()
object ProcedurePattern extends HasModel { val model: Model.Edge[ProcedurePattern] = Model.edge[ProcedurePattern] }

case class Dashboard(@FullTextIndex title: String, group: String, @FullTextOnlyIndex description: String, @NoIndex definition: JsObject, version: Int)

object Dashboard extends HasModel {
  val model: Model.Vertex[Dashboard] = Model.vertex[Dashboard]
}

/** A dashboard with the organisations it is shared with (and whether they may write it) */
case class RichDashboard(dashboard: Dashboard with Entity, organisationShares: Map[String, Boolean], createdBy: Option[String], writable: Boolean) {
  /**
   * Every member here forwards the dashboard vertex; writable is held apart from the
   * per-organisation flags in organisationShares, and neither is derived from the other.
   */
  def _id: EntityId              = dashboard._id
  def _createdBy: String         = dashboard._createdBy
  def _updatedBy: Option[String] = dashboard._updatedBy
  def _createdAt: Date           = dashboard._createdAt
  def _updatedAt: Option[Date]   = dashboard._updatedAt
  def title: String              = dashboard.title
  def group: String              = dashboard.group
  def description: String        = dashboard.description
  def definition: JsObject       = dashboard.definition
  def version: Int               = dashboard.version
}

/**
 * The only edge here with a property: the flag is per organisation link, so one dashboard can be
 * writable for one organisation and read-only for another.
 */
case class OrganisationDashboard(writable: Boolean)
object OrganisationDashboard extends HasModel { val model: Model.Edge[OrganisationDashboard] = Model.edge[OrganisationDashboard] }

case class DashboardUser()
object DashboardUser extends HasModel { val model: Model.Edge[DashboardUser] = Model.edge[DashboardUser] }

/** A tag of a taxonomy: `namespace:predicate="value"`; free tags have the namespace of their organisation */
case class Tag(namespace: String, predicate: String, value: Option[String], @FullTextOnlyIndex description: Option[String], colour: String, isFreeTag: Boolean = false) {
  /**
   * A free tag prints only its predicate; any other tag prints namespace:predicate, plus ="value"
   * when value is set: namespace "tlp", predicate "amber" and no value give tlp:amber, and value
   * Some("x") gives tlp:amber="x".
   */
  override def toString: String =
    if (isFreeTag) predicate
    else s"$namespace:$predicate${value.fold("")(v => s"=\"$v\"")}"
}

object Tag extends HasModel {
  val model: Model.Vertex[Tag] = Model.vertex[Tag]
}

case class Taxonomy(namespace: String, @FullTextOnlyIndex description: String, version: Int)

object Taxonomy extends HasModel {
  val model: Model.Vertex[Taxonomy] = Model.vertex[Taxonomy]
}

/**
 * tags are the tag vertices passed in with the taxonomy; the other members forward the taxonomy
 * vertex and its Entity metadata.
 */
case class RichTaxonomy(taxonomy: Taxonomy with Entity, tags: Seq[Tag with Entity]) {
  def _id: EntityId              = taxonomy._id
  def _createdBy: String         = taxonomy._createdBy
  def _updatedBy: Option[String] = taxonomy._updatedBy
  def _createdAt: Date           = taxonomy._createdAt
  def _updatedAt: Option[Date]   = taxonomy._updatedAt
  def namespace: String          = taxonomy.namespace
  def description: String       = taxonomy.description
  def version: Int               = taxonomy.version
}

case class TaxonomyTag()
object TaxonomyTag extends HasModel { val model: Model.Edge[TaxonomyTag] = Model.edge[TaxonomyTag] }

case class OrganisationTaxonomy()
object OrganisationTaxonomy extends HasModel { val model: Model.Edge[OrganisationTaxonomy] = Model.edge[OrganisationTaxonomy] }

/** A function that the platform runs: its JavaScript `definition` has a `handle` */
case class Function(
    name: String,
    mode: FunctionMode,
    types: Set[FunctionType],
    @NoIndex definition: String,
    @FullTextOnlyIndex description: Option[String] = None,
    @NoIndex config: JsObject = JsObject.empty,
    lastSuccessDate: Option[Date] = None,
    @NoIndex lastSuccessDetails: Option[JsObject] = None,
    lastErrorDate: Option[Date] = None,
    @NoIndex lastErrorDetails: Option[JsObject] = None,
    organisationId: EntityId = EntityId.empty
) {
  /** The function runs on the objects of this entity type ("case", "alert") */
  def isAction(entityType: String): Boolean = FunctionType.getActionFromEntityType(entityType).exists(types.contains)
}

/**
 * Function.isAction is false when FunctionType.getActionFromEntityType gives None for the entity
 * type; otherwise it is true only if the resulting type is in types.
 */
object Function extends HasModel {
  val model: Model.Vertex[Function] = Model.vertex[Function]
}

case class FunctionOrganisation()
object FunctionOrganisation extends HasModel { val model: Model.Edge[FunctionOrganisation] = Model.edge[FunctionOrganisation] }
