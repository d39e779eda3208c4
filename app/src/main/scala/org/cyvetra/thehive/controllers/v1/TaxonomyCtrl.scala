/*
 * Serves the taxonomy endpoints and adds taxonomies to the query API. Creation and zip import are
 * handed to the TaxonomyImporter. Activation calls taxonomySrv.activate once for each organisation
 * other than the administration one. Deactivation removes every OrganisationTaxonomy edge of the
 * taxonomy at once. Deletion runs in a fixed order: it strips the taxonomy's tags from cases, case
 * templates, alerts and observables, then removes the tag vertices, then removes the taxonomy
 * itself. Every action except importZip runs inside a graph transaction opened by authTransaction
 * or authRoTransaction.
 */
package org.cyvetra.thehive.controllers.v1

import org.cyvetra.scalligraph.auth.AuthContext
import org.cyvetra.scalligraph.controllers._
import org.cyvetra.scalligraph.models.Database
import org.cyvetra.scalligraph.query.{ParamQuery, PublicProperties, Query, RangeQuery}
import org.cyvetra.scalligraph.traversal.{Graph, Traversal}
import org.cyvetra.scalligraph.{EntityIdOrName, EntityIdOrNameQueryParam, RichSeq}
import org.cyvetra.thehive.CapabilityEndpoint
import org.cyvetra.thehive.controllers.v1.Conversion._
import org.cyvetra.thehive.dto.v1.{InputTaxonomy, InputTaxonomyFile, OutputTaxonomy, OutputTaxonomyImport}
import org.cyvetra.thehive.endpoints.v1.TaxonomyEndpoints
import org.cyvetra.thehive.models._
import org.cyvetra.thehive.services._
import org.cyvetra.thehive.services.taxonomy.TaxonomyImporter

import scala.concurrent.ExecutionContext
import scala.util.{Failure, Success}

/** The taxonomies: created or imported (from MISP machine tag files), enabled in all the organisations or in none */
class TaxonomyCtrl(
    withEndpoint: CapabilityEndpoint,
    properties: Properties,
    taxonomyImporter: TaxonomyImporter,
    taxonomySrv: TaxonomySrv,
    tagSrv: TagSrv,
    db: Database,
    implicit val ec: ExecutionContext
) extends BaseCtrl
    with QueryableCtrl
    with TheHiveOpsNoDeps {

  /**
   * This must be lazy because the action vals are defined further down; a strict val here would
   * capture them while they are still null during construction.
   */
  override lazy val actions: Seq[ActionWrapper[_, _]] = Seq(create, importZip, activate, deactivate, get, delete)

  override val entityName: String                 = "taxonomy"
  override val publicProperties: PublicProperties = properties.taxonomy
  override val initialQuery: Query                = Query.init[Taxonomy](taxonomySrv)
  override val getQuery: ParamQuery[EntityIdOrNameQueryParam] =
    // getTaxonomy accepts either an id or a name and ignores the auth context.
    Query.initWithParam[EntityIdOrNameQueryParam, Traversal.V[Taxonomy]]("getTaxonomy", (param, graph, _) => taxonomySrv.get(param.idOrName)(graph))
  override def pageQuery: ParamQuery[_] =
    Query.page[OutputParam, Traversal.V[Taxonomy]] {
      // The total is counted only when extraData contains "total". Each item of the page is
      // rendered as a rich taxonomy.
      case OutputParam(from, to, extraData) => RangeQuery(from, to, extraData.contains("total"))((traversal, _) => traversal.richTaxonomy)
    }
  override val outputQuery: Query = Query.output[RichTaxonomy, Traversal.V[Taxonomy]](_.richTaxonomy)
  override def extraQueries: Seq[ParamQuery[_]] =
    // The tags query chains from a taxonomy traversal to the tag vertices it owns.
    Seq(Query[Traversal.V[Taxonomy], Traversal.V[Tag]]("tags", (taxonomies, _) => taxonomies.tags))

  val create: AuthCallableAction[InputTaxonomy, OutputTaxonomy] =
    withEndpoint(TaxonomyEndpoints.create)
      .authTransaction(db) { implicit request => implicit graph =>
        // The importer builds the taxonomy and its tags from the request body, using the graph of
        // this transaction.
        taxonomyImporter.createFromInput(request.body).map(_.toOutput)
      }

  /** Ok when every taxonomy of the archive is imported, OkWithErrors when some are, Ko when none is */
  val importZip: AuthAction[InputTaxonomyFile, OutputTaxonomyImport] =
    withEndpoint(TaxonomyEndpoints.importZip)
      .asyncAuth { implicit request =>
        // This action uses asyncAuth, not authTransaction, so no graph is opened here. The
        // importer's future yields one (file name, Try) pair per taxonomy found in the archive.
        taxonomyImporter.importFromZip(request.body.file).map { results =>
          // Example: for three files where two succeed and one fails, imported has two entries,
          // errors has one, and the answer is OkWithErrors. An archive with no taxonomy leaves
          // both lists empty, which gives Ok with nothing imported.
          val imported = results.collect { case (_, Success(t)) => OutputTaxonomyImport.Imported(t.namespace, t.tags.size) }
          // In the Ko case, the errors become a Map keyed by file, so two errors for the same file
          // name keep only the last one.
          val errors   = results.collect { case (name, Failure(e)) => OutputTaxonomyImport.Error(name, e.getMessage) }
          if (errors.isEmpty) OutputTaxonomyImport.Ok(imported)
          else if (imported.nonEmpty) OutputTaxonomyImport.OkWithErrors(imported, errors)
          else OutputTaxonomyImport.Ko(errors.map(e => e.file -> e.error).toMap)
        }
      }

  /**
   * notAdmin drops the administration organisation, so activation never links the taxonomy to it.
   */
  private def organisations(implicit graph: Graph): Traversal.V[Organisation] = graph.V[Organisation]().notAdmin

  val activate: AuthCallableAction[EntityIdOrName, Unit] =
    withEndpoint(TaxonomyEndpoints.activateTaxonomy)
      .authTransaction(db) { implicit request => implicit graph =>
        for {
          taxonomy <- taxonomySrv.getOrFail(request.body)
          // taxonomySrv.activate is called once per listed organisation, and the resulting Try
          // becomes the answer.
          _        <- organisations.toSeq.toTry(taxonomySrv.activate(taxonomy, _))
        } yield ()
      }

  val deactivate: AuthCallableAction[EntityIdOrName, Unit] =
    withEndpoint(TaxonomyEndpoints.deactivateTaxonomy)
      .authTransaction(db) { implicit request => implicit graph =>
        // Only the OrganisationTaxonomy edges are removed, for all organisations together. The
        // taxonomy and its tags stay in place.
        taxonomySrv.getOrFail(request.body).map(taxonomy => taxonomySrv.get(taxonomy).inE[OrganisationTaxonomy].remove()).map(_ => ())
      }

  val get: AuthCallableAction[EntityIdOrName, OutputTaxonomy] =
    withEndpoint(TaxonomyEndpoints.get)
      .authRoTransaction(db) { implicit request => implicit graph =>
        // This fails with a Taxonomy not-found error when neither id nor name matches.
        taxonomySrv.get(request.body).richTaxonomy.getOrFail("Taxonomy").map(_.toOutput)
      }

  /** Deletes the taxonomy with its tags, which the cases, the case templates, the alerts and the observables lose */
  val delete: AuthCallableAction[EntityIdOrName, Unit] =
    withEndpoint(TaxonomyEndpoints.delete)
      .authTransaction(db) { implicit request => implicit graph =>
        taxonomySrv.getOrFail(request.body).map { taxonomy =>
          // The tag strings must be read before the removal below; after it, this traversal would
          // find no tags.
          val tags = taxonomySrv.get(taxonomy).tags.toSeq.map(_.toString).toSet
          removeTags(tags)
          taxonomySrv.get(taxonomy).tags.remove()
          taxonomySrv.get(taxonomy).remove()
          ()
        }
      }

  /**
   * Loads every case, case template, alert and observable, keeps those whose tag list shares an
   * entry with tags, and writes back the list without those entries, marking each entity updated.
   * Example: a case tagged a, b, c with tags = {b} ends up with a, c.
   */
  private def removeTags(tags: Set[String])(implicit graph: Graph, authContext: AuthContext): Unit = {
    graph.V[Case]().toSeq.filter(_.tags.exists(tags.contains)).foreach { c =>
      graph.V[Case](c._id).update(_.tags, c.tags.filterNot(tags.contains)).markUpdated.iterate()
    }
    graph.V[CaseTemplate]().toSeq.filter(_.tags.exists(tags.contains)).foreach { t =>
      graph.V[CaseTemplate](t._id).update(_.tags, t.tags.filterNot(tags.contains)).markUpdated.iterate()
    }
    graph.V[Alert]().toSeq.filter(_.tags.exists(tags.contains)).foreach { a =>
      graph.V[Alert](a._id).update(_.tags, a.tags.filterNot(tags.contains)).markUpdated.iterate()
    }
    graph.V[Observable]().toSeq.filter(_.tags.exists(tags.contains)).foreach { o =>
      graph.V[Observable](o._id).update(_.tags, o.tags.filterNot(tags.contains)).markUpdated.iterate()
    }
  }

}
