/*
 * Manages tag, taxonomy and case template vertices and the edges between them, all in the graph of
 * the caller's transaction. Each service creates its vertices with createEntity and links them
 * through its own EdgeSrv fields, so a failed step in a for-comprehension stops every step after
 * it. TagSrv adds the free tags an organisation lacks, TaxonomySrv links tags that already exist
 * to a taxonomy and taxonomies to organisations, and CaseTemplateSrv ties each template to the
 * current organisation and its tasks, auditing create, update and delete.
 */
package org.cyvetra.thehive.services

import org.cyvetra.scalligraph.auth.AuthContext
import org.cyvetra.scalligraph.models.Entity
import org.cyvetra.scalligraph.query.PropertyUpdater
import org.cyvetra.scalligraph.services.{EdgeSrv, VertexSrv}
import org.cyvetra.scalligraph.traversal.{Graph, Traversal}
import org.cyvetra.scalligraph.{CreateError, EntityId, RichSeq}
import org.cyvetra.thehive.models._
import org.cyvetra.thehive.services.audits.AuditSrv
import play.api.libs.json.Json

import scala.util.{Failure, Success, Try}

/** The tags of the taxonomies, and the free tags of the organisations */
class TagSrv extends VertexSrv[Tag] with TheHiveOpsNoDeps {

  /** The colour of the tags that have none */
  val freeTagColour: String = "#000000"

  def create(tag: Tag)(implicit graph: Graph, authContext: AuthContext): Try[Tag with Entity] = createEntity(tag)

  /** Creates, as free tags of the organisation, the tags that are neither its free tags nor tags of its taxonomies */
  def createFreeTags(organisationId: EntityId, tags: Seq[String])(implicit graph: Graph, authContext: AuthContext): Try[Unit] = {
    // Lazy so the traversal runs only when a tag must be checked: filterNot on an empty list never
    // calls known.contains. The set holds the string form of the organisation's free tags and the
    // tags of every taxonomy it has enabled.
    lazy val known = startTraversal.filter(_.or(_.freetags(organisationId), _.taxonomy.organisations.hasId(organisationId))).toSeq.map(_.toString).toSet
    // Duplicates are dropped first, so a tag given twice is created once. Each new tag uses the
    // given text as predicate, the namespace _freetags_ followed by the organisation id, no value
    // or description, and freeTagColour.
    tags.distinct.filterNot(known.contains).toTry(tag => create(Tag(s"_freetags_${organisationId.value}", tag, None, None, freeTagColour, isFreeTag = true))).map(_ => ())
  }
}

/** The taxonomies, with their tags, enabled in organisations */
class TaxonomySrv(organisationSrv: OrganisationSrv) extends VertexSrv[Taxonomy] with TheHiveOpsNoDeps {
  val taxonomyTagSrv          = new EdgeSrv[TaxonomyTag, Taxonomy, Tag]
  val organisationTaxonomySrv = new EdgeSrv[OrganisationTaxonomy, Organisation, Taxonomy]

  /**
   * Taxonomies are looked up by namespace rather than by a name property.
   */
  override def getByName(name: String)(implicit graph: Graph): Traversal.V[Taxonomy] = startTraversal.getByNamespace(name)

  def create(taxonomy: Taxonomy, tags: Seq[Tag with Entity])(implicit graph: Graph, authContext: AuthContext): Try[RichTaxonomy] =
    // The namespace check runs before any write, so a refused import leaves no vertex behind.
    if (startTraversal.alreadyImported(taxonomy.namespace)) Failure(CreateError(s"Taxonomy ${taxonomy.namespace} already exists"))
    else
      for {
        created <- createEntity(taxonomy)
        // Only the edges are made here; the tags must already exist as vertices.
        _       <- tags.toTry(taxonomyTagSrv.create(TaxonomyTag(), created, _))
      } yield RichTaxonomy(created, tags)

  def update(taxonomy: Taxonomy with Entity, input: Taxonomy)(implicit graph: Graph, authContext: AuthContext): Try[RichTaxonomy] =
    for {
      // Only description and version come from input, and the namespace stays as it was. The
      // returned tags are read again from the graph.
      updated <- get(taxonomy).update(_.description, input.description).update(_.version, input.version).markUpdated.getOrFail("Taxonomy")
    } yield RichTaxonomy(updated, get(updated).tags.toSeq)

  /** Replaces the tag of the same predicate and value, or adds the tag */
  def updateOrCreateTag(taxonomy: Taxonomy with Entity, tag: Tag)(implicit graph: Graph, authContext: AuthContext): Try[Tag with Entity] =
    // A stored tag matches when its predicate is equal and its value is equal; when the new tag
    // has no value, the stored tag must have none either. For example, a new tag with predicate p
    // and no value does not replace a stored p tag whose value is v. Only the first match is used.
    get(taxonomy).tags.has(_.predicate, tag.predicate).filter(t => tag.value.fold(t.hasNot(_.value))(v => t.hasEq(_.value, v))).headOption() match {
      case Some(existing) =>
        // Only description and colour change, since predicate and value are what matched.
        graph
          .V[Tag](existing._id)
          .update(_.description, tag.description)
          .update(_.colour, tag.colour)
          .markUpdated
          .getOrFail("Tag")
      case None =>
        for {
          // The vertex is created first so the taxonomy edge has both of its ends.
          created <- createTag(tag)
          _       <- taxonomyTagSrv.create(TaxonomyTag(), taxonomy, created)
        } yield created
    }

  private def createTag(tag: Tag)(implicit graph: Graph, authContext: AuthContext): Try[Tag with Entity] =
    Try(graph.db.createVertex[Tag](graph, authContext, Tag.model, tag))

  /** Enables the taxonomy in the organisation */
  def activate(taxonomy: Taxonomy with Entity, organisation: Organisation with Entity)(implicit graph: Graph, authContext: AuthContext): Try[Unit] =
    // Enabling twice does nothing: when the edge to the organisation exists, no second edge is
    // made.
    if (get(taxonomy).organisations.hasId(organisation._id).exists()) Success(())
    else organisationTaxonomySrv.create(OrganisationTaxonomy(), organisation, taxonomy).map(_ => ())
}

/** The templates of the cases of an organisation, with their tasks */
class CaseTemplateSrv(auditSrv: AuditSrv, organisationSrv: OrganisationSrv) extends VertexSrv[CaseTemplate] with TheHiveOpsNoDeps {
  val caseTemplateOrganisationSrv = new EdgeSrv[CaseTemplateOrganisation, CaseTemplate, Organisation]
  val caseTemplateTaskSrv         = new EdgeSrv[CaseTemplateTask, CaseTemplate, Task]

  override def getByName(name: String)(implicit graph: Graph): Traversal.V[CaseTemplate] = startTraversal.getByName(name)

  /** Creates the template in the current organisation; its name is unique there */
  def create(caseTemplate: CaseTemplate, tasks: Seq[Task])(implicit graph: Graph, authContext: AuthContext): Try[RichCaseTemplate] =
    for {
      // The template belongs to the caller's organisation, and a missing current organisation
      // fails before any check or write.
      organisation <- organisationSrv.current.getOrFail("Organisation")
      // Names are unique only within one organisation.
      _ <-
        if (organisationSrv.get(organisation).caseTemplates.getByName(caseTemplate.name).exists())
          Failure(CreateError(s"Case template ${caseTemplate.name} already exists in organisation ${organisation.name}"))
        else Success(())
      // organisationIds is replaced by the owning organisation alone, whatever the input held.
      created      <- createEntity(caseTemplate.copy(organisationIds = Set(organisation._id)))
      _            <- caseTemplateOrganisationSrv.create(CaseTemplateOrganisation(), created, organisation)
      // Tasks come after the template because each one stores the template id as relatedId and is
      // linked to it.
      createdTasks <- tasks.toTry(createTask(created, _))
      _            <- auditSrv.caseTemplate.create(created, Json.obj("name" -> created.name, "tasks" -> createdTasks.map(_.title)))
    } yield RichCaseTemplate(created, createdTasks)

  private def createTask(caseTemplate: CaseTemplate with Entity, task: Task)(implicit graph: Graph, authContext: AuthContext): Try[Task with Entity] =
    for {
      created <- Try(graph.db.createVertex[Task](graph, authContext, Task.model, task.copy(relatedId = caseTemplate._id)))
      _       <- caseTemplateTaskSrv.create(CaseTemplateTask(), caseTemplate, created)
    } yield created

  def update(caseTemplate: CaseTemplate with Entity, propertyUpdaters: Seq[PropertyUpdater])(implicit
      graph: Graph,
      authContext: AuthContext
  ): Try[CaseTemplate with Entity] =
    // The generic update returns the changed traversal and the change details, and the audit
    // reuses those details.
    for {
      (traversal, details) <- update(get(caseTemplate), propertyUpdaters)
      updated              <- traversal.getOrFail("CaseTemplate")
      _                    <- auditSrv.caseTemplate.update(updated, details)
    } yield updated

  override def delete(caseTemplate: CaseTemplate with Entity)(implicit graph: Graph, authContext: AuthContext): Try[Boolean] =
    for {
      organisation <- organisationSrv.current.getOrFail("Organisation")
      // The audit is written while the template can still be read.
      _            <- auditSrv.caseTemplate.delete(caseTemplate, organisation)
    } yield {
      // Tasks are reached through the template, so they must go first; removing the template first
      // would leave them unreachable here.
      get(caseTemplate).tasks.remove()
      // True when the template vertex was removed, false when it was already gone.
      get(caseTemplate).remove() > 0
    }
}
