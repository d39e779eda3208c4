/*
 * Serves the administration endpoints, each behind a capability endpoint and an authenticated
 * action. Integrity checks are driven only by messages sent to the integrity check actor. Their
 * statistics come back through an ask, which the stats endpoint joins with per-label vertex
 * counts. Reindexing lists the JanusGraph vertex indexes that touch the wanted properties, then
 * rebuilds them in a background Future. Schema operations are chosen by position and by category
 * or class name in selectedOperations, which the listing and the repair endpoint share.
 */
package org.cyvetra.thehive.controllers.v1

import ch.qos.logback.classic.{Level, Logger => LogbackLogger}
import org.apache.pekko.actor.ActorSystem
import org.apache.pekko.actor.typed.scaladsl.AskPattern._
import org.apache.pekko.actor.typed.scaladsl.adapter._
import org.apache.pekko.actor.typed.{ActorRef, Scheduler}
import org.apache.pekko.util.Timeout
import org.apache.tinkerpop.gremlin.structure.Vertex
import org.cyvetra.scalligraph.controllers.{ActionWrapper, AuthCallableAction, BaseCtrl}
import org.cyvetra.scalligraph.janus.JanusDatabase
import org.cyvetra.scalligraph.models._
import org.cyvetra.scalligraph.{BadRequestError, EntityId, NotFoundError, NotSupportedError, RichSeq}
import org.cyvetra.thehive.CapabilityEndpoint
import org.cyvetra.thehive.dto.v1.InputLogLevel
import org.cyvetra.thehive.endpoints.v1.AdminEndpoints
import org.cyvetra.thehive.services.IntegrityCheck
import org.janusgraph.core.schema.SchemaAction
import org.slf4j.LoggerFactory
import play.api.Logger
import play.api.libs.json.{JsObject, Json}

import scala.concurrent.duration.DurationInt
import scala.concurrent.{ExecutionContext, Future}
import scala.jdk.CollectionConverters._
import scala.util.{Failure, Success, Try}

/** The administration of the platform: log levels, integrity checks, indexes and schema operations */
class AdminCtrl(
    withEndpoint: CapabilityEndpoint,
    db: Database,
    schemas: => Seq[UpdatableSchema],
    integrityCheckActor: ActorRef[IntegrityCheck.Request],
    actorSystem: ActorSystem,
    implicit val ec: ExecutionContext
) extends BaseCtrl {
  private lazy val logger = Logger(getClass)

  // the fixed paths come before the paths with a parameter that also match them
  override lazy val actions: Seq[ActionWrapper[_, _]] = Seq(
    setLogLevel,
    triggerAllChecks,
    cancelCurrentCheck,
    checkStats,
    triggerCheck,
    triggerGlobalCheck,
    triggerDedup,
    stats,
    indexStatus,
    reindexVertex,
    reindex,
    rebuild,
    schemaRepair,
    schemaInfo
  )

  /**
   * The level changes only when the SLF4J logger of the package is a Logback logger. With any
   * other logging backend the request fails with NotSupportedError and nothing changes.
   */
  val setLogLevel: AuthCallableAction[(String, InputLogLevel), Unit] =
    withEndpoint(AdminEndpoints.setLogLevel).auth { request =>
      val (packageName, level) = request.body
      LoggerFactory.getLogger(packageName) match {
        case l: LogbackLogger =>
          logger.info(s"Log level of $packageName set to $level")
          Success(l.setLevel(Level.toLevel(level.entryName)))
        case _ => Failure(NotSupportedError("The logging backend doesn't support changes of level"))
      }
    }

  /**
   * This is a fire-and-forget tell, so the result is always Success. The endpoints built on it
   * never report whether a check started or failed.
   */
  private def send(message: IntegrityCheck.Request): Try[Unit] = Success(integrityCheckActor ! message)

  val triggerAllChecks: AuthCallableAction[Unit, Unit] =
    withEndpoint(AdminEndpoints.triggerAllChecks).auth(_ => send(IntegrityCheck.TriggerAllGlobalChecks))

  val triggerCheck: AuthCallableAction[String, Unit] =
    withEndpoint(AdminEndpoints.triggerCheck).auth(request => send(IntegrityCheck.TriggerGlobalCheck(request.body)))

  val triggerGlobalCheck: AuthCallableAction[String, Unit] =
    withEndpoint(AdminEndpoints.triggerGlobalCheck).auth(request => send(IntegrityCheck.TriggerGlobalCheck(request.body)))

  val triggerDedup: AuthCallableAction[String, Unit] =
    withEndpoint(AdminEndpoints.triggerDedupCheck).auth(request => send(IntegrityCheck.TriggerDedup(request.body)))

  val cancelCurrentCheck: AuthCallableAction[Unit, Unit] =
    withEndpoint(AdminEndpoints.cancelCurrentCheck).auth(_ => send(IntegrityCheck.CancelCurrentCheck))

  /**
   * The ask fails its Future if no reply comes within 10 seconds. The endpoints using it pass 15
   * seconds to asyncCallableAuth, which is more than this ask timeout.
   */
  private def checkStatistics: Future[JsObject] = {
    implicit val timeout: Timeout     = Timeout(10.seconds)
    implicit val scheduler: Scheduler = actorSystem.toTyped.scheduler
    integrityCheckActor.ask[IntegrityCheck.AllCheckStats](IntegrityCheck.GetAllCheckStats).map(s => Json.toJsObject(s.stats))
  }

  val checkStats: AuthCallableAction[Unit, JsObject] =
    withEndpoint(AdminEndpoints.checkStats).asyncCallableAuth(15.seconds)(_ => checkStatistics)

  /**
   * schemas is a by-name parameter, so it is evaluated again on each call. Models of several
   * schemas that share a label are kept once, so each label is counted once.
   */
  private def vertexModels: Seq[Model] = schemas.flatMap(_.modelList).collect { case m: VertexModel => m }.distinctBy(_.label)

  /** The number of vertices of each model */
  private def counts: Map[String, Long] =
    // All counting runs in one read-only transaction with one count traversal per label. count()
    // always yields one value, so next() gives 0 for a label with no vertices.
    db.roTransaction { graph =>
      vertexModels.map(m => m.label -> graph.traversal().V().hasLabel(m.label).count().next().longValue()).toMap
    }

  val indexStatus: AuthCallableAction[Unit, JsObject] =
    withEndpoint(AdminEndpoints.indexStatus).auth(_ => Try(Json.toJsObject(counts)))

  /**
   * Counts are joined with the check statistics by label: counts Case 3 and check stats {Case: {x:
   * 1}} give {Case: {count: 3, x: 1}}. A label whose check stats are missing or not an object gets
   * only its count. Check stats of labels with no count are dropped.
   */
  val stats: AuthCallableAction[Unit, JsObject] =
    withEndpoint(AdminEndpoints.stats).asyncCallableAuth(15.seconds) { _ =>
      checkStatistics.map { checks =>
        JsObject(counts.map { case (label, count) => label -> (Json.obj("count" -> count) ++ (checks \ label).asOpt[JsObject].getOrElse(Json.obj())) })
      }
    }

  /** Runs, in the background, the reindex of the indexes of those properties (all of them if None) */
  private def reindexProperties(properties: Option[Set[String]]): Try[Unit] =
    db match {
      case janus: JanusDatabase =>
        Try {
          val mgmt    = janus.janusGraph.openManagement()
          // With None, forall is true, so every vertex graph index is chosen. With Some(p), an
          // index is chosen when any of its field keys is in p, so an empty set chooses none and
          // succeeds. The listing management only reads and is rolled back.
          val indexes = mgmt.getGraphIndexes(classOf[Vertex]).asScala.filter(i => properties.forall(p => i.getFieldKeys.exists(k => p.contains(k.name())))).map(_.name()).toList
          mgmt.rollback()
          // The request returns Success once the names are listed. The indexes are then rebuilt
          // one at a time, each in its own management, and get() waits for each reindex before
          // commit.
          Future {
            indexes.foreach { name =>
              val m = janus.janusGraph.openManagement()
              try {
                m.updateIndex(m.getGraphIndex(name), SchemaAction.REINDEX).get()
                m.commit()
              } catch {
                // The rollback is wrapped in Try so that its own failure can't hide the reindex
                // error. Rethrowing stops the remaining indexes, and the failure reaches only the
                // error log.
                case error: Throwable =>
                  Try(m.rollback())
                  throw error
              }
            }
          }.failed.foreach(error => logger.error("Reindex failed", error))
        }
      case _ => Failure(NotSupportedError("The database doesn't support reindexing"))
    }

  private def modelProperties(name: String): Try[Set[String]] =
    vertexModels.find(_.label == name).fold[Try[Set[String]]](Failure(NotFoundError(s"Model $name not found")))(m => Success(m.fields.keySet))

  val reindex: AuthCallableAction[String, Unit] =
    withEndpoint(AdminEndpoints.reindex).auth(request => modelProperties(request.body).flatMap(p => reindexProperties(Some(p))))

  val rebuild: AuthCallableAction[String, Unit] =
    withEndpoint(AdminEndpoints.rebuild).auth { request =>
      // The body "all" rebuilds every vertex index. Any other body is taken as a model label and
      // fails with NotFoundError when no vertex model has it.
      if (request.body == "all") reindexProperties(None)
      else modelProperties(request.body).flatMap(p => reindexProperties(Some(p)))
    }

  /** Writes again the properties of the vertex, so that the indexes get them */
  val reindexVertex: AuthCallableAction[String, Unit] =
    withEndpoint(AdminEndpoints.reindexVertex).authTransaction(db) { request => graph =>
      // An unknown id gives an empty list and NotFoundError rather than an exception. Each present
      // property is then set again to its own value inside the write transaction.
      graph.traversal().V(db.toVertexId(EntityId(request.body))).toList.asScala.headOption match {
        case Some(vertex) =>
          Try(vertex.properties[Any]().asScala.toList.foreach(p => if (p.isPresent) vertex.property(p.key(), p.value())))
        case None => Failure(NotFoundError(s"Vertex ${request.body} not found"))
      }
    }

  private def category(operation: Operation): String =
    operation match {
      case _: UpdateGraphVertices => "data"
      case _                      => "schema"
    }

  /** The operations of the schema (numbered from 1) that select ("1,3-5") and filter ("data,!NoOperation") keep */
  private def selectedOperations(schemaName: String, select: Option[String], filter: Option[String]): Try[(UpdatableSchema, Seq[(Operation, Int)])] =
    for {
      schema <- schemas.find(_.name == schemaName).fold[Try[UpdatableSchema]](Failure(NotFoundError(s"Schema $schemaName not found")))(Success(_))
      // A blank or absent select keeps every index. Each comma part is a number or a range a-b:
      // "1,3-5" gives {1, 3, 4, 5}. "5-3" is an empty range and selects nothing, while "1-2-3" or
      // "x" fail with BadRequestError.
      indexes <- select.filter(_.trim.nonEmpty).fold[Try[Option[Set[Int]]]](Success(None)) { s =>
        s.split(',').toSeq.map(_.trim).toTry {
          case range if range.contains('-') =>
            Try(range.split('-') match { case Array(a, b) => (a.trim.toInt to b.trim.toInt).toSet }).orElse(Failure(BadRequestError(s"Invalid range $range")))
          case index => Try(Set(index.toInt)).orElse(Failure(BadRequestError(s"Invalid index $index")))
        }.map(sets => Some(sets.flatten.toSet))
      }
      // Without a filter, "all" keeps everything. Parts starting with ! are exclusions. With only
      // exclusions, every operation but the excluded ones is kept, and an empty filter string
      // keeps all.
      filters = filter.fold(Seq("all"))(_.split(',').toSeq.map(_.trim).filter(_.nonEmpty))
      (excluded, included) = filters.partition(_.startsWith("!"))
    } yield {
      def matches(op: Operation, f: String) = f == "all" || f == category(op) || f == op.getClass.getSimpleName
      // Numbers come from positions in the whole operation list before filtering. So an index
      // means the same operation in schemaInfo and schemaRepair for one schema.
      schema -> schema.operations.operations.zip(LazyList.from(1)).filter {
        case (op, index) =>
          indexes.forall(_.contains(index)) &&
            (included.isEmpty || included.exists(matches(op, _))) &&
            !excluded.exists(f => matches(op, f.drop(1)))
      }
    }

  private def operationJson(operation: Operation, index: Int): JsObject =
    Json.obj("index" -> index, "type" -> operation.getClass.getSimpleName, "category" -> category(operation), "comment" -> operation.comment)

  val schemaInfo: AuthCallableAction[(String, Option[String], Option[String]), JsObject] =
    // Lists the selected operations without running them. A select and filter can thus be checked
    // before the same ones go to schemaRepair.
    withEndpoint(AdminEndpoints.schemaInfo).auth { request =>
      val (schemaName, select, filter) = request.body
      selectedOperations(schemaName, select, filter).map {
        case (schema, operations) => Json.obj("schema" -> schema.name, "operations" -> operations.map((operationJson _).tupled))
      }
    }

  val schemaRepair: AuthCallableAction[(String, Option[String], Option[String]), JsObject] =
    withEndpoint(AdminEndpoints.schemaRepair).auth { request =>
      val (schemaName, select, filter) = request.body
      selectedOperations(schemaName, select, filter).map {
        case (schema, operations) =>
          // Runs the selected operations in order, each on its own. A failure is logged and
          // reported with its message, and the next operation still runs, so the request succeeds
          // even when some operations fail.
          val results = operations.map {
            case (operation, index) =>
              val result = schema.operations.execute(db, operation)
              result.failed.foreach(error => logger.error(s"Operation $index of ${schema.name} failed", error))
              operationJson(operation, index) + ("success" -> Json.toJson(result.isSuccess)) ++
                result.failed.toOption.fold(Json.obj())(e => Json.obj("error" -> e.getMessage))
          }
          Json.obj("schema" -> schema.name, "operations" -> results)
      }
    }
}
