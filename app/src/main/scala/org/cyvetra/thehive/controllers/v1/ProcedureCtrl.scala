/*
 * Creates, updates and deletes procedures, which tie a case or an alert to an attack pattern with
 * an optional tactic, and exposes them to the query API filtered by the caller's visibility.
 * Single and bulk creation share inCase and inAlert, so both follow one path: a manageProcedure
 * check on the parent, then getWithTactic for each input, then a create linked to the parent,
 * pattern and tactic. The single endpoints only wrap their one input in a Seq. Update keeps the
 * procedure's stored patternId and its ProcedurePattern edge in step. Each delete first checks
 * manageProcedure on the procedure.
 */
package org.cyvetra.thehive.controllers.v1

import org.cyvetra.scalligraph.auth.AuthContext
import org.cyvetra.scalligraph.controllers.{ActionWrapper, AuthCallableAction, BaseCtrl}
import org.cyvetra.scalligraph.models.Database
import org.cyvetra.scalligraph.query.{ParamQuery, PublicProperties, Query, RangeQuery}
import org.cyvetra.scalligraph.traversal.{Graph, Traversal}
import org.cyvetra.scalligraph.{EntityIdOrName, EntityIdOrNameQueryParam, RichSeq}
import org.cyvetra.thehive.CapabilityEndpoint
import org.cyvetra.thehive.controllers.v1.Conversion._
import org.cyvetra.thehive.dto.Permissions
import org.cyvetra.thehive.dto.v1.{InputBulkProcedure, InputProcedure, InputUpdateProcedure, OutputProcedure}
import org.cyvetra.thehive.endpoints.v1.{ProcedureEndpoints, WithIds}
import org.cyvetra.thehive.models._
import org.cyvetra.thehive.services.{AlertSrv, CaseSrv, PatternSrv, ProcedureSrv, TheHiveOpsNoDeps}

import scala.util.{Success, Try}

/** The attack patterns seen in the cases and the alerts (their TTPs) */
class ProcedureCtrl(
    withEndpoint: CapabilityEndpoint,
    properties: Properties,
    db: Database,
    procedureSrv: ProcedureSrv,
    patternSrv: PatternSrv,
    caseSrv: CaseSrv,
    alertSrv: AlertSrv
) extends BaseCtrl
    with QueryableCtrl
    with TheHiveOpsNoDeps {

  /**
   * Lazy so that the action vals declared below exist when the Seq is built.
   */
  override lazy val actions: Seq[ActionWrapper[_, _]] =
    Seq(createInCase, bulkCreateInCase, createInAlert, bulkCreateInAlert, update, delete, bulkDelete)

  override val entityName: String = "procedure"
  /**
   * visible(authContext) limits listing to procedures the caller may see; getQuery applies the
   * same filter.
   */
  override val initialQuery: Query =
    Query.init[Traversal.V[Procedure]]("listProcedure", (graph, authContext) => procedureSrv.startTraversal(graph).visible(authContext))
  override def pageQuery: ParamQuery[_] =
    Query.page[OutputParam, Traversal.V[Procedure]] {
      case OutputParam(from, to, extraData) => RangeQuery(from, to, extraData.contains("total"))((traversal, _) => traversal.richProcedure)
    }
  override val outputQuery: Query = Query.output[RichProcedure, Traversal.V[Procedure]](_.richProcedure)
  override val getQuery: ParamQuery[EntityIdOrNameQueryParam] = Query.initWithParam[EntityIdOrNameQueryParam, Traversal.V[Procedure]](
    "getProcedure",
    (idOrNameParam, graph, authContext) => procedureSrv.get(idOrNameParam.idOrName)(graph).visible(authContext)
  )
  override val publicProperties: PublicProperties = properties.procedure

  /**
   * can(Permissions.manageProcedure) drops the case when the caller lacks that permission on it,
   * so getOrFail reports it as a missing "Case". The inputs are created in turn and collected into
   * one Try by toTry.
   */
  private def inCase(caseId: EntityIdOrName, inputs: Seq[InputProcedure])(implicit graph: Graph, authContext: AuthContext): Try[Seq[RichProcedure]] =
    caseSrv.get(caseId).can(Permissions.manageProcedure).getOrFail("Case").flatMap { caze =>
      inputs.toTry { input =>
        // The procedure stores the short name of the resolved tactic, not the raw tactic value
        // from the input.
        patternSrv
          .getWithTactic(input.patternId, input.tactic.map(_.value))
          .flatMap { case (pattern, tactic) => procedureSrv.createInCase(input.toProcedure(tactic.map(_.shortName)), caze, pattern, tactic) }
      }
    }

  /**
   * Same steps as inCase, with the permission checked on the alert and the procedures created in
   * the alert.
   */
  private def inAlert(alertId: EntityIdOrName, inputs: Seq[InputProcedure])(implicit graph: Graph, authContext: AuthContext): Try[Seq[RichProcedure]] =
    alertSrv.get(alertId).can(Permissions.manageProcedure).getOrFail("Alert").flatMap { alert =>
      inputs.toTry { input =>
        patternSrv
          .getWithTactic(input.patternId, input.tactic.map(_.value))
          .flatMap { case (pattern, tactic) => procedureSrv.createInAlert(input.toProcedure(tactic.map(_.shortName)), alert, pattern, tactic) }
      }
    }

  val createInCase: AuthCallableAction[(EntityIdOrName, InputProcedure), OutputProcedure] =
    withEndpoint(ProcedureEndpoints.createInCase)
      .authTransaction(db) { implicit request => implicit graph =>
        // The single input gives a one-element result, from which head takes the created
        // procedure.
        inCase(request.body._1, Seq(request.body._2)).map(_.head.toOutput)
      }

  val bulkCreateInCase: AuthCallableAction[(EntityIdOrName, InputBulkProcedure), Seq[OutputProcedure]] =
    withEndpoint(ProcedureEndpoints.bulkCreateInCase)
      .authTransaction(db) { implicit request => implicit graph =>
        // The whole bulk list goes to inCase inside one transaction.
        inCase(request.body._1, request.body._2.procedures).map(_.map(_.toOutput))
      }

  val createInAlert: AuthCallableAction[(EntityIdOrName, InputProcedure), OutputProcedure] =
    withEndpoint(ProcedureEndpoints.createInAlert)
      .authTransaction(db) { implicit request => implicit graph =>
        inAlert(request.body._1, Seq(request.body._2)).map(_.head.toOutput)
      }

  val bulkCreateInAlert: AuthCallableAction[(EntityIdOrName, InputBulkProcedure), Seq[OutputProcedure]] =
    withEndpoint(ProcedureEndpoints.bulkCreateInAlert)
      .authTransaction(db) { implicit request => implicit graph =>
        inAlert(request.body._1, request.body._2.procedures).map(_.map(_.toOutput))
      }

  /** A new pattern drops the tactic, unless the patch gives one of the new pattern */
  val update: AuthCallableAction[(EntityIdOrName, InputUpdateProcedure), Unit] =
    withEndpoint(ProcedureEndpoints.update)
      .authTransaction(db) { implicit request => implicit graph =>
        val (procedureId, patch) = request.body
        for {
          procedure <- procedureSrv.get(procedureId).can(Permissions.manageProcedure).getOrFail("Procedure")
          // An absent patternId in the patch keeps the current pattern.
          patternId = patch.patternId.fold(procedure.patternId)(_.value)
          // Without a tactic in the patch, the current tactic survives only if the pattern is
          // unchanged. Example: a procedure on pattern A with tactic x, patched to pattern B, gets
          // no tactic; patched to A again or with no patternId, it keeps x.
          tacticName =
            patch.tactic.map(_.value).orElse(if (patternId == procedure.patternId) procedure.tactic else None)
          (pattern, tactic) <- patternSrv.getWithTactic(patternId, tacticName)
          _ <-
            if (patternId == procedure.patternId) Success(())
            else {
              // Every outgoing ProcedurePattern edge is removed before the new one is created, so
              // the procedure stays linked to exactly one pattern.
              procedureSrv.get(procedure).outE[ProcedurePattern].remove()
              procedureSrv.procedurePatternSrv.create(ProcedurePattern(), procedure, pattern)
            }
          // An absent description keeps the current one, so this patch can't clear it. markUpdated
          // refreshes the update metadata even when nothing else changed.
          _ <- procedureSrv
            .get(procedure)
            .update(_.patternId, pattern.patternId)
            .update(_.tactic, tactic.map(_.shortName))
            .update(_.description, patch.description.map(_.value).orElse(procedure.description))
            .markUpdated
            .getOrFail("Procedure")
        } yield ()
      }

  val delete: AuthCallableAction[EntityIdOrName, Unit] =
    withEndpoint(ProcedureEndpoints.delete)
      .authTransaction(db) { implicit request => implicit graph =>
        // A procedure the caller can't manage is reported as missing.
        procedureSrv.get(request.body).can(Permissions.manageProcedure).getOrFail("Procedure").flatMap(procedureSrv.delete).map(_ => ())
      }

  val bulkDelete: AuthCallableAction[WithIds[Unit], Unit] =
    withEndpoint(ProcedureEndpoints.bulkDelete)
      .authTransaction(db) { implicit request => implicit graph =>
        // Each id is permission-checked and deleted in turn in the same transaction, and toTry
        // collects the results into one Try.
        request
          .body
          .ids
          .toTry(id => procedureSrv.get(id).can(Permissions.manageProcedure).getOrFail("Procedure").flatMap(procedureSrv.delete))
          .map(_ => ())
      }
}
