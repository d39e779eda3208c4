package org.cyvetra.thehive.services.GDPR

import enumeratum.{Enum, EnumEntry, PlayInsensitiveJsonEnum}
import org.apache.pekko.NotUsed
import org.apache.pekko.stream.Materializer
import org.apache.pekko.stream.scaladsl.{Flow, Source}
import org.apache.tinkerpop.gremlin.process.traversal.P
import org.cyvetra.scalligraph.EntityId
import org.cyvetra.scalligraph.auth.AuthContext
import org.cyvetra.scalligraph.controllers.Capability
import org.cyvetra.scalligraph.models.Database
import org.cyvetra.scalligraph.traversal.{Graph, Traversal}
import org.cyvetra.thehive.capabilities.TheHiveCapabilitiesDefs
import org.cyvetra.thehive.models.Observable
import org.cyvetra.thehive.services.GDPR.GDPRCleanupSrv.Strategy
import org.cyvetra.thehive.services.{AlertSrv, AttachmentSrv, CapabilitySrv, CaseSrv, LocalUserSrv, TheHiveOpsNoDeps}
import org.cyvetra.thehive.services.audits.{AuditSrv, AuditStorageJanusgraph}
import org.cyvetra.thehive.utils.GdprCleanupExecutionContext
import play.api.Logger

import scala.concurrent.duration.FiniteDuration
import scala.concurrent.Future
import scala.util.{Failure, Success, Try}

class GDPRCleanupSrv(
    db: Database,
    alertSrv: AlertSrv,
    caseSrv: CaseSrv,
    attachmentSrv: AttachmentSrv,
    auditSrv: AuditSrv,
    capabilitySrv: CapabilitySrv,
    mat: Materializer
) extends TheHiveOpsNoDeps {

  private val logger                              = Logger(getClass)
  implicit private val _mat: Materializer         = mat
  implicit private val ec: GdprCleanupExecutionContext  = GdprCleanupExecutionContext.create

  def run(config: GDPRConfig): Future[Unit] = {
    // Without the cleanGDPR capability nothing is cleaned, yet the returned future still succeeds,
    // so callers cannot tell a skipped run from a finished one.
    if (!capabilitySrv.currentCapabilities().contains(new Capability(TheHiveCapabilitiesDefs.cleanGDPR))) {
      logger.warn(s"Your license does not contain the capability ${new Capability(TheHiveCapabilitiesDefs.cleanGDPR)}, aborting ...")
      Future.successful(())
    } else {
      val start = System.currentTimeMillis()
      logger.info(s"Starting GDPR cleanup with config $config")

      // Cases, alerts and audits are cleaned one after another: each stream starts only when the
      // previous one has completed.
      for {
        _ <- cleanupCase(config).runForeach(total => logger.info(s"Finished cleaning up cases - total=$total"))
        _ <- cleanupAlerts(config).runForeach(total => logger.info(s"Finished cleaning up alerts - total=$total"))
        _ <- cleanupAudits(config).runForeach(total => logger.info(s"Finished cleaning up audits - total=$total"))
        end      = System.currentTimeMillis()
        // Integer division truncates to whole seconds, e.g. 2999 ms is logged as 2 seconds.
        duration = FiniteDuration((end - start) / 1000, "s")
      } yield logger.info(s"Cleanup job finished in $duration (strategy=${config.strategy})")
    }
  }

  private def cleanupCase(config: GDPRConfig) = {
    // The ids come in pages of 100 and are flattened, then regrouped into batches of
    // batchSizeCase, so page size and transaction size are independent.
    val caseSource = Source
      .fromIterator { () =>
        logger.info("Cleaning up cases")
        caseSrv
          .pagedTraversalIds(db)(
            100,
            pagedTraversal = filterEntity(config, _) // filter based on the strategy.
          )((entities, _, _) => Some(entities.toSeq)) // map into a Seq to hand over to further steps
      }
      .mapConcat(identity)

    caseSource
      .grouped(config.batchSizeCase)
      .mapAsync(1) { casesToClean =>
        onJobThread {
          // Case removal needs an AuthContext, which alert and audit cleanup do not.
          LocalUserSrv.systemAuthContext { implicit authContext =>
            db.tryTransaction { implicit graph =>
              val result = config.strategy match {
                case Strategy.Delete => casesToClean.map(caseId => removeCaseData(caseId))
                case Strategy.Redact => casesToClean.map(id => redactCaseData(id, config.dataTypesToDelete))
              }
              Success(result)
            }
          }

        }
      }
      .via(logProgress("cases", _.size))
  }

  private def cleanupAlerts(config: GDPRConfig) = {
    val alertSource = Source
      .fromIterator { () =>
        logger.info("Cleaning up alerts")
        alertSrv
          .pagedTraversalIds(db)(
            100,
            pagedTraversal = filterEntity(config, _) // filter based on the strategy.
          )((entities, _, _) => Some(entities.toSeq)) // map into a Seq to hand over to further steps
      }
      .mapConcat(identity)

    alertSource
      .grouped(config.batchSizeAlert)
      .mapAsync(1) { alertsToClean =>
        onJobThread {
          db.tryTransaction { implicit graph =>
            val result = config.strategy match {
              case Strategy.Delete => alertsToClean.map(alertId => removeAlertData(alertId))
              case Strategy.Redact => alertsToClean.map(id => redactAlertData(id, config.dataTypesToDelete))
            }
            Success(result)
          }
        }
      }
      .via(logProgress("alerts", _.size))
  }

  /**
   * Audits are cleaned only when stored in JanusGraph; otherwise the source is empty and no audit
   * total is logged.
   */
  private def cleanupAudits(config: GDPRConfig) =
    auditSrv.auditStorage match {
      case auditsInJanusgraph: AuditStorageJanusgraph =>
        // Each page of batchSizeAudit ids is one transaction, with no regrouping as for cases and
        // alerts.
        Source
          .fromIterator { () =>
            logger.info("Cleaning up audits")
            auditsInJanusgraph.pagedTraversalIds(db)(
              config.batchSizeAudit,
              pagedTraversal = filterEntity(config, _)
            )((entities, _, _) => Some(entities.toSeq))
          }
          .mapAsync(1) { auditsToClean =>
            onJobThread {
              db.tryTransaction { implicit graph =>
                config.strategy match {
                  case Strategy.Delete => removeAudits(auditsToClean, auditsInJanusgraph)
                  case Strategy.Redact => redactAuditData(auditsToClean, auditsInJanusgraph)
                }
                Success(auditsToClean.size)
              }
            }
          }
          .via(logProgress("audit", identity[Int], infoLogModulo = 2000))
      case _ => Source.empty
    }

  /**
    * Log the outcome of each cleanup batch and keep track of the current total.
    *
    * @param name Name to use for logging (should be plural).
    * @param getCount Number of cleaned elements in a successful batch.
    * @param infoLogModulo The total is logged at info level when it is a multiple of this value, else at debug level.
    * @tparam T Type of elements for which deletions are tried.
    * @return A flow emitting the total number of cleaned elements
    */
  private def logProgress[T](
      name: String,
      getCount: T => Int,
      infoLogModulo: Int = 200
  ): Flow[Try[T], Int, NotUsed] =
    // The fold emits a single value when the stream completes, so the caller sees only the final
    // total. Failed batches add nothing to it.
    Flow[Try[T]].fold(0) {
      case (counter, Failure(exception)) =>
        logger.error(s"Could not delete some $name due to error", exception)
        counter
      case (counter, Success(deletions)) =>
        val newCount = counter + getCount(deletions)
        // Info is logged only when the running total lands exactly on a multiple, e.g. with
        // batches of 30 and a modulo of 200, only at 600, 1200, ...
        if (newCount % infoLogModulo == 0) {
          logger.info(s"Cleaned up $newCount $name so far")
        } else {
          logger.debug(s"Cleaned up $newCount $name so far")
        }
        newCount
    }

  /**
   * Runs the blocking database work on the dedicated GDPR cleanup execution context.
   */
  private def onJobThread[T](body: => T): Future[T] = Future(body)(ec)

  private def removeCaseData(caseId: EntityId)(implicit graph: Graph, authContext: AuthContext): Unit = {
    // Attachments are reached through the task logs, so they are collected and deleted before the
    // logs are removed.
    val attachments     = caseSrv.get(caseId).shares.tasks.dedup.logs.attachments.toIterator
    val caseAttachments = caseSrv.get(caseId).attachments.toIterator

    (attachments ++ caseAttachments).foreach(attachment => attachmentSrv.delete(attachment))

    // Logs are reached through tasks, so they must go before the tasks. The dedup keeps a task
    // shared with several organisations from being visited once per share.
    caseSrv.get(caseId).shares.tasks.dedup.logs.remove()

    caseSrv.get(caseId).shares.tasks.dedup.remove()

    caseSrv.get(caseId).procedure.remove()

    caseSrv.get(caseId).comments.remove()

    caseSrv.get(caseId).pages.remove()

    caseSrv.get(caseId).customEvents.remove()

    // Remove the observables of the case together with their shares; they are reached through the
    // case's shares, which are removed after them
    fastObservableRemove(caseSrv.get(caseId).shares.observables.dedup)

    caseSrv.get(caseId).shares.remove()

    caseSrv.get(caseId).remove()
  }

  private def removeAlertData(alertId: EntityId)(implicit graph: Graph): Unit = {
    fastObservableRemove(alertSrv.get(alertId).observables)
    alertSrv.get(alertId).procedures.remove()
    alertSrv.get(alertId).comments.remove()
    alertSrv.get(alertId).remove()
  }

  private def removeAudits(auditIds: Seq[EntityId], auditsInJanusgraph: AuditStorageJanusgraph)(implicit
      graph: Graph
  ): Unit =
    auditsInJanusgraph
      .getByIds(auditIds: _*)
      .remove()

  /**
    * Remove observables by dropping their shares and then the observable vertices.
    *
    * @param observables Traversal of observable reachable from the starter entity (case, alert, task log, ...)
    */
  private def fastObservableRemove(observables: Traversal.V[Observable]): Unit =
    // The shares are dropped first, then the observable vertices themselves.
    observables
      .sideEffect(_.shares.onRaw(_.drop()))
      .remove()

  /**
    * Keep the entities last updated (or, if never updated, created) before the limit date.
    * With the redact strategy, already redacted entities are skipped.
    *
    * @param config GDPR configuration
    * @param traversal Traversal of audit, case or alert
    * @tparam E Entity type of the given traversal
    * @return Filtered traversal according to the given configuration
    */
  private def filterEntity[E](config: GDPRConfig, traversal: Traversal.V[E]): Traversal.V[E] = {

    val limitDate = config.limitDate

    // Entities never updated fall back on their creation date; the comparison is strict, so an
    // entity dated exactly at the limit is kept.
    val filter = traversal.or(
      _.unsafeHas("_updatedAt", P.lt(limitDate)),
      _.unsafeHasNot("_updatedAt").unsafeHas("_createdAt", P.lt(limitDate))
    )

    config.strategy match {
      // Already redacted entities are skipped so a rerun does not process them again. Deleted
      // entities disappear anyway.
      case Strategy.Redact => filter.unsafeHasNot("_redacted")
      case _               => filter
    }
  }

  private val redactedValue = "<redacted>"

  /**
    * Redact textual data in the case and delete its observables of the given data types.
    *
    * @param caseId Id of the case
    * @param dataTypesToDelete Data types of the observables to delete
    * @param graph  DB graph
    */
  private def redactCaseData(caseId: EntityId, dataTypesToDelete: Seq[String])(implicit graph: Graph): Unit =
    caseSrv
      .get(caseId)
      .sideEffect(_.comments.update(_.message, redactedValue))
      .sideEffect(_.shares.tasks.dedup.logs.update(_.message, redactedValue))
      .sideEffect(_.shares.observables.has(_.dataType, P.within(dataTypesToDelete: _*)).onRaw(_.drop()))
      .sideEffect(_.shares.observables.has(_.message).not(_.has(_.dataType, P.within(dataTypesToDelete: _*))).update(_.message, Some(redactedValue)))
      .sideEffect(_.pages.update(_.content, redactedValue))
      .sideEffect(_.procedure.has(_.description).update(_.description, Some(redactedValue)))
      .sideEffect(_.has(_.summary).update(_.summary, Some(redactedValue)))
      .update(_.description, redactedValue)
      .markRedacted
      .iterate()

  /**
    * Redact textual data in the alert and delete its observables of the given data types.
    *
    * @param alertId Id of the alert
    * @param dataTypesToDelete Data types of the observables to delete
    * @param graph   DB graph
    */
  private def redactAlertData(alertId: EntityId, dataTypesToDelete: Seq[String])(implicit graph: Graph): Unit =
    alertSrv
      .get(alertId)
      .sideEffect(_.comments.update(_.message, redactedValue))
      .sideEffect(_.observables.has(_.dataType, P.within(dataTypesToDelete: _*)).onRaw(_.drop()))
      .sideEffect(_.observables.has(_.message).not(_.has(_.dataType, P.within(dataTypesToDelete: _*))).update(_.message, Some(redactedValue)))
      .sideEffect(_.procedures.has(_.description).update(_.description, Some(redactedValue)))
      .update(_.description, redactedValue)
      .markRedacted
      .iterate()

  /**
    * Redact the details of audits
    *
    * @param auditIds  ids of the audit to redact
    * @param graph     DB graph
    */
  private def redactAuditData(auditIds: Seq[EntityId], auditsInJanusgraph: AuditStorageJanusgraph)(implicit
      graph: Graph
  ): Unit =
    auditsInJanusgraph
      .getByIds(auditIds: _*)
      .update(_.details, Some(redactedValue))
      .markRedacted
      .iterate()

  private implicit class TraversalOps[E](traversal: Traversal.V[E]) {

    /**
      * Mark entities as redacted.
      *
      * @return The input traversal, but the current entity (vertex) `E` has been marked as redacted.
      */
    def markRedacted: Traversal.V[E] = traversal.onRaw(_.property("_redacted", true))
  }
}

/**
  * Companion object of GDPRCleanupSrv regrouping related classes.
  */
object GDPRCleanupSrv {

  sealed trait Strategy extends EnumEntry

  /**
   * Strategy names are read from JSON case-insensitively; findValues collects the case objects
   * below.
   */
  object Strategy extends Enum[Strategy] with PlayInsensitiveJsonEnum[Strategy] {
    override def values: IndexedSeq[Strategy] = findValues

    case object Delete extends Strategy
    case object Redact extends Strategy
  }
}
