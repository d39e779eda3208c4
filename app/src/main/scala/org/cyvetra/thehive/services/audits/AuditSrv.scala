package org.cyvetra.thehive.services.audits

import org.apache.tinkerpop.gremlin.process.traversal.{Order, P}
import org.apache.tinkerpop.gremlin.structure.Transaction
import org.cyvetra.scalligraph.auth.AuthContext
import org.cyvetra.scalligraph.models.Entity
import org.cyvetra.scalligraph.query.{AndFilter, BasicFilter, InputFilter, InputSort, RangeQuery}
import org.cyvetra.scalligraph.services.EventSrv
import org.cyvetra.scalligraph.services.config.ApplicationConfig
import org.cyvetra.scalligraph.traversal.{Graph, Traversal}
import org.cyvetra.scalligraph.{EntityId, EntityIdOrName, EntityName, InternalError}
import org.cyvetra.thehive.models._
import org.cyvetra.thehive.services.{OrganisationSrv, UserSrv}
import play.api.Logger
import play.api.libs.json.{JsObject, JsString, JsValue}

import java.util.Date
import scala.collection.concurrent.TrieMap
import scala.collection.mutable
import scala.util.{Success, Try}

/** An audit that waits for the end of its transaction to be stored */
case class PendingAudit(
    audit: Audit,
    context: Product with Entity,
    `object`: Product with Entity,
    root: (EntityId, String),
    visibility: AuditVisibility,
    userId: EntityIdOrName
)

/** The topic of the stream of the stored audits */
object StreamTopic {
  def apply(streamId: String = ""): String = if (streamId.isEmpty) "stream" else s"stream-$streamId"
}

/** The audits of a transaction, once stored */
case class AuditStreamMessage(audits: Seq[AuditWithContext])

object AuditSrv {

  /** For each type of object, the number of each action of a request */
  type Summary = Map[String, Map[String, Int]]

  /** The types of the objects whose audits the live flow shows */
  val entitiesInFlow: Set[String] =
    Set("Case", "Alert", "Task", "Log", "Observable", "Comment", "Procedure", "Page", "CaseTemplate", "Organisation", "User", "CustomEvent")
}

/**
 * Records the changes of the entities. The audits of a transaction are kept until it ends: when it
 * is committed, the first one is marked as the main action, they are stored with the summary of the
 * request, and published to the stream; when it is rolled back, they are dropped.
 */
class AuditSrv(
    appConfig: ApplicationConfig,
    auditStorageProviders: => Seq[AuditStorageProvider],
    organisationSrv: => OrganisationSrv,
    userSrv: => UserSrv,
    eventSrv: EventSrv
) {
  import AuditSrv._

  lazy val logger: Logger = Logger(getClass)

  private val storageName: String = appConfig.item[String]("audit.storage", "Where the audits are stored (janusgraph, elasticsearch or none)").get

  /** The storage of the audits, chosen in the configuration */
  lazy val auditStorage: AuditStorage =
    if (storageName == AuditStorageNone.name) AuditStorageNone
    else
      auditStorageProviders
        .find(_.name == storageName)
        .getOrElse(throw InternalError(s"No audit storage is named $storageName"))
        .apply()
        .get

  lazy val visibilityProviders: AuditVisibilityProviders = new AuditVisibilityProviders(organisationSrv, userSrv)
  import visibilityProviders._

  private val pending: TrieMap[Graph, mutable.Buffer[PendingAudit]] = TrieMap.empty
  private val disabled: ThreadLocal[Boolean]                        = ThreadLocal.withInitial(() => false)

  /** Runs body without recording its audits */
  def disableAudits[T](body: () => Try[T]): Try[T] = {
    val previous = disabled.get()
    disabled.set(true)
    try body()
    finally disabled.set(previous)
  }

  /** Records the audit of obj in context, with the visibility of the context */
  def create(audit: Audit, context: Product with Entity, obj: Product with Entity, visibility: AuditVisibility)(implicit
      graph: Graph,
      authContext: AuthContext
  ): Try[Unit] =
    if (disabled.get()) Success(())
    else
      Try {
        val pendingAudit = PendingAudit(
          audit.copy(
            requestId = authContext.requestId,
            objectId = audit.objectId.orElse(Some(obj._id)),
            objectType = audit.objectType.orElse(Some(obj._label)),
            contextId = Some(context._id),
            contextType = Some(context._label),
            organisationIds = visibility.organisationIds,
            access = Some(visibility.access),
            accessUsers = visibility.accessUsers
          ),
          context,
          obj,
          context._id -> context._label,
          visibility,
          EntityName(authContext.userId)
        )
        pending.get(graph) match {
          case Some(audits) => audits += pendingAudit
          case None =>
            pending.put(graph, mutable.Buffer(pendingAudit))
            graph.addTransactionListener {
              case Transaction.Status.COMMIT => pending.remove(graph).foreach(audits => flush(audits.toSeq))
              case _                         => pending.remove(graph)
            }
        }
        ()
      }

  private def summary(audits: Seq[PendingAudit]): Summary =
    audits
      .groupBy(_.audit.objectType.getOrElse(""))
      .view
      .mapValues(_.groupBy(_.audit.action).view.mapValues(_.size).toMap)
      .toMap

  private def flush(audits: Seq[PendingAudit])(implicit authContext: AuthContext): Unit =
    if (audits.nonEmpty) {
      val marked = audits.head.copy(audit = audits.head.audit.copy(mainAction = true)) +: audits.tail
      auditStorage
        .store(marked, summary(marked))
        .fold(
          error => logger.error(s"Audits of request ${authContext.requestId} can't be stored", error),
          stored => if (stored.nonEmpty) eventSrv.publish(StreamTopic())(AuditStreamMessage(stored))
        )
    }

  private def storeNow(audit: Audit, context: Product with Entity, obj: Product with Entity, visibility: AuditVisibility)(implicit
      authContext: AuthContext
  ): Try[Unit] = {
    val pendingAudit = PendingAudit(
      audit.copy(mainAction = true, contextId = Some(context._id), contextType = Some(context._label), organisationIds = visibility.organisationIds),
      context,
      obj,
      context._id -> context._label,
      visibility,
      EntityName(authContext.userId)
    )
    auditStorage.store(Seq(pendingAudit), summary(Seq(pendingAudit))).map(stored => if (stored.nonEmpty) eventSrv.publish(StreamTopic())(AuditStreamMessage(stored)))
  }

  /** The audits of an object */
  def findFromObject(objectId: EntityId, limit: Int, order: Order, filter: Option[InputFilter])(implicit
      authContext: AuthContext
  ): Try[Seq[AuditWithContext]] = auditStorage.findFromObject(objectId, limit, order, filter)

  /** The latest main audits, of the current organisation or of a case */
  def flowAudits(caseId: Option[EntityId], from: Date, limit: Int)(implicit authContext: AuthContext): Try[Seq[AuditWithContext]] =
    caseId.fold(auditStorage.findLatest(from, limit, mainAction = true, Order.desc))(id =>
      auditStorage.findLatestFromCase(id, from, limit, mainAction = true, Order.desc)
    )

  /** Runs f on the result of an update, and gives that result */
  def mergeAudits[T](op: Try[(Traversal.V[T], JsObject)])(f: ((Traversal.V[T], JsObject)) => Try[Unit]): Try[(Traversal.V[T], JsObject)] =
    op.flatMap(result => f(result).map(_ => result))

  private def functionExecutionFilter(rootId: EntityId, filter: Option[InputFilter]): InputFilter =
    AndFilter(
      filter.toSeq ++ Seq(
        BasicFilter("action", P.within(JsString("invokeSuccess"), JsString("invokeFailure"), JsString("alertFeederFailed")), assertScalar = true),
        BasicFilter("rootId", P.eq(JsString(rootId.value)), assertScalar = true)
      )
    )

  /** The executions of the functions of a root (a function, an alert...) */
  def listFunctionExecutions(rootId: EntityId, filter: Option[InputFilter], sort: Option[InputSort], range: Option[RangeQuery])(implicit
      graph: Graph,
      authContext: AuthContext
  ): Try[Seq[AuditWithContext]] = auditStorage.list(functionExecutionFilter(rootId, filter), sort, range)

  def countFunctionExecutions(rootId: EntityId, filter: Option[InputFilter])(implicit graph: Graph, authContext: AuthContext): Try[Int] =
    auditStorage.count(functionExecutionFilter(rootId, filter))

  /** A failure of the function that feeds the alerts; stored at once, whatever happens to the transaction */
  def alertFeederFailed(function: Function with Entity)(implicit graph: Graph, authContext: AuthContext): Try[Unit] =
    storeNow(
      Audit("alertFeederFailed", function, None).copy(relatedId = Some(function._id)),
      function,
      function,
      functionVisibility.getVisibility(function)
    )

  /** The audits of an entity (E) in its context (C), visible as the context is */
  class ObjectAudit[E <: Product, C <: Product](implicit contextVisibility: AuditVisibilityProvider[C]) {
    def create(entity: E with Entity, context: C with Entity, details: JsObject)(implicit graph: Graph, authContext: AuthContext): Try[Unit] =
      AuditSrv.this.create(Audit(Audit.create, entity, Some(details.toString)), context, entity, contextVisibility.getVisibility(context))

    def update(entity: E with Entity, context: C with Entity, details: JsObject)(implicit graph: Graph, authContext: AuthContext): Try[Unit] =
      if (details == JsObject.empty) Success(())
      else AuditSrv.this.create(Audit(Audit.update, entity, Some(details.toString)), context, entity, contextVisibility.getVisibility(context))

    def delete(entity: E with Entity, context: C with Entity, details: Option[JsObject] = None)(implicit
        graph: Graph,
        authContext: AuthContext
    ): Try[Unit] =
      AuditSrv.this.create(Audit(Audit.delete, entity, details.map(_.toString)), context, entity, contextVisibility.getVisibility(context))
  }

  /** The audits of an entity that is its own context; once deleted, its audit goes to another context */
  class SelfContextObjectAudit[E <: Product](implicit visibility: AuditVisibilityProvider[E]) {
    def create(entity: E with Entity, details: JsValue)(implicit graph: Graph, authContext: AuthContext): Try[Unit] =
      AuditSrv.this.create(Audit(Audit.create, entity, Some(details.toString)), entity, entity, visibility.getVisibility(entity))

    def update(entity: E with Entity, details: JsObject)(implicit graph: Graph, authContext: AuthContext): Try[Unit] =
      if (details == JsObject.empty) Success(())
      else AuditSrv.this.create(Audit(Audit.update, entity, Some(details.toString)), entity, entity, visibility.getVisibility(entity))

    def delete(entity: E with Entity, context: Product with Entity, details: Option[JsObject] = None)(implicit
        graph: Graph,
        authContext: AuthContext
    ): Try[Unit] =
      AuditSrv.this.create(Audit(Audit.delete, entity, details.map(_.toString)), context, entity, visibility.getVisibility(entity))
  }

  class FunctionAudit extends SelfContextObjectAudit[Function] {

    /**
     * An execution of the function on an object (or on nothing: the function itself). The function is its object and
     * context (FunctionCtrl filters executions by objectId and names them from contextId); the object is its root.
     */
    def invoked(function: Function with Entity, success: Boolean, obj: Product with Entity, alertFeederContext: Option[JsObject])(implicit
        graph: Graph,
        authContext: AuthContext
    ): Try[Unit] =
      AuditSrv.this.create(
        Audit(if (success) "invokeSuccess" else "invokeFailure", function, alertFeederContext.map(_.toString)).copy(relatedId = Some(obj._id)),
        function,
        function,
        functionVisibility.getVisibility(function)
      )
  }

  val `case`           = new SelfContextObjectAudit[Case]
  val task             = new ObjectAudit[Task, Case]
  val observable       = new ObjectAudit[Observable, Case]
  val observableInAlert = new ObjectAudit[Observable, Alert]
  val log              = new ObjectAudit[Log, Case]
  val caseComment      = new ObjectAudit[Comment, Case]
  val alertComment     = new ObjectAudit[Comment, Alert]
  val caseEvent        = new ObjectAudit[CustomEvent, Case]
  val page             = new ObjectAudit[Page, Case]
  val procedure        = new ObjectAudit[Procedure, Case]
  val alertProcedure   = new ObjectAudit[Procedure, Alert]
  val share            = new ObjectAudit[Share, Case]
  val alert            = new SelfContextObjectAudit[Alert]
  val caseTemplate     = new SelfContextObjectAudit[CaseTemplate]
  val taskInTemplate   = new ObjectAudit[Task, CaseTemplate]
  val customField      = new SelfContextObjectAudit[CustomField]
  val organisation     = new SelfContextObjectAudit[Organisation]
  val profile          = new SelfContextObjectAudit[Profile]
  val user             = new SelfContextObjectAudit[User]
  val dashboard        = new SelfContextObjectAudit[Dashboard]
  val pattern          = new SelfContextObjectAudit[Pattern]
  val catalogOfPattern = new SelfContextObjectAudit[CatalogOfPattern]
  val pageTemplate     = new SelfContextObjectAudit[PageTemplate]
  val slaRule          = new SelfContextObjectAudit[SlaRule]
  val knowledgeBase    = new SelfContextObjectAudit[Page]
  val function         = new FunctionAudit
}
