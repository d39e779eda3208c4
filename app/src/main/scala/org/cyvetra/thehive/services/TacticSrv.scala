/*
 * Manages Tactic vertices in the graph: it creates them with an edge to a pattern catalog, writes
 * back changed fields, links them to Patterns and finds them by tactic id or short names. Each
 * method works in the implicit Graph it is given.
 */
package org.cyvetra.thehive.services

import org.cyvetra.scalligraph.RichSeq
import org.cyvetra.scalligraph.auth.AuthContext
import org.cyvetra.scalligraph.models.Entity
import org.cyvetra.scalligraph.services.{EdgeSrv, NoVisibilityRestriction, VertexSrv}
import org.cyvetra.scalligraph.traversal.Graph
import org.cyvetra.scalligraph.traversal.Traversal.V
import org.cyvetra.scalligraph.utils.FunctionalCondition._
import org.cyvetra.thehive.models._
import scala.util.Try

class TacticSrv extends VertexSrv[Tactic] with NoVisibilityRestriction with TheHiveOpsNoDeps {
  val tacticCatalogSrv = new EdgeSrv[TacticCatalog, Tactic, CatalogOfPattern]
  val tacticPatternSrv = new EdgeSrv[TacticPattern, Tactic, Pattern]

  // Create a new Tactic
  def create(tactic: Tactic, catalog: CatalogOfPattern with Entity)(implicit authContext: AuthContext, graph: Graph): Try[Tactic with Entity] =
    for {
      created <- createEntity(tactic)
      // The catalog edge needs the created vertex, so it comes second; if createEntity fails, the
      // for-comprehension stops before any edge is made.
      _       <- tacticCatalogSrv.create(TacticCatalog(), created, catalog)
    } yield created
  // Update an existing Tactic
  def update(tactic: Tactic with Entity, input: Tactic)(implicit graph: Graph): Try[Tactic with Entity] =
    get(tactic)
      .when(tactic.tacticId != input.tacticId) {
        _.update(_.tacticId, input.tacticId)
      }
      .when(tactic.name != input.name) {
        _.update(_.name, input.name)
      }
      .when(tactic.description != input.description) {
        _.update(_.description, input.description)
      }
      .when(tactic.shortName != input.shortName) {
        _.update(_.shortName, input.shortName)
      }
      .when(tactic.url != input.url) {
        _.update(_.url, input.url)
      }
      .when(tactic.order != input.order) {
        _.update(_.order, input.order)
      }
      .getOrFail("Tactic")

  // Link a Pattern to Tactics
  def linkPattern(pattern: Pattern with Entity, tactics: Seq[Tactic with Entity])(implicit graph: Graph, authContext: AuthContext): Try[Unit] =
    // One TacticPattern edge is created per tactic, so an empty Seq creates none; the results are
    // then dropped to Unit.
    tactics.toTry { tactic =>
      tacticPatternSrv.create(TacticPattern(), tactic, pattern)
    }.map(_ => ())

  def getByTacticId(id: String)(implicit graph: Graph): V[Tactic] = startTraversal.hasEq(_.tacticId, id)

  def getByShortNames(names: Set[String])(implicit graph: Graph): V[Tactic] = startTraversal.getByShortNames(names)
}
