/*
 * Implements Database on JanusGraph; every transaction it opens gets NoSubqueryCache as its index
 * cache before any query runs, and tryTransaction commits or rolls back and then notifies the
 * listeners of its JanusGraphTx. updateSchema must run before model can resolve labels. It records
 * the models and creates their labels, property keys and indexes in one management transaction. It
 * then brings each schema up to date by running its pending operations and storing the version
 * reached in a graph variable.
 */
package org.cyvetra.scalligraph.janus

import org.apache.pekko.NotUsed
import org.apache.pekko.stream.scaladsl.Source
import org.apache.tinkerpop.gremlin.process.traversal.dsl.graph.GraphTraversalSource
import org.apache.tinkerpop.gremlin.structure.{Transaction, Vertex, Graph => TinkerPopGraph}
import org.cyvetra.scalligraph.models._
import org.cyvetra.scalligraph.query.{ElasticsearchQueryContext, QueryContext}
import org.cyvetra.scalligraph.traversal.Graph
import org.cyvetra.scalligraph.{EntityId, InternalError, RichSeq}
import org.janusgraph.core.schema.{JanusGraphManagement, Mapping => IndexMapping}
import org.janusgraph.core.{JanusGraph, JanusGraphFactory, JanusGraphTransaction, PropertyKey}
import org.janusgraph.graphdb.query.graph.JointIndexQuery
import org.janusgraph.graphdb.relations.RelationIdentifier
import org.janusgraph.graphdb.transaction.StandardJanusGraphTx
import org.janusgraph.graphdb.transaction.subquerycache.SubqueryCache
import play.api.{Configuration, Logger}

import java.util.Date
import scala.collection.mutable
import scala.jdk.CollectionConverters._
import scala.jdk.OptionConverters._
import scala.util.{Failure, Success, Try}

/**
 * The database on JanusGraph, opened from the `db.janusgraph` section of the configuration (storage
 * backend and directory, index backend and directory).
 */
class JanusDatabase(val janusGraph: JanusGraph) extends Database {
  lazy val logger: Logger = Logger(getClass)

  /**
   * Filled by updateSchema from the schemas' model lists; a later model with the same label
   * replaces an earlier one, and model throws InternalError for a label never registered.
   */
  private val models: mutable.Map[String, Model] = mutable.Map.empty

  override def model(label: String): Model = models.getOrElse(label, throw InternalError(s"No model has the label $label"))

  private class JanusGraphTx(tx: JanusGraphTransaction) extends Graph {
    /**
     * Callbacks given through addTransactionListener; only tryTransaction calls fire, so callbacks
     * added in roTransaction or source never run.
     */
    val listeners: mutable.Buffer[Transaction.Status => Unit]                     = mutable.Buffer.empty
    override def db: Database                                                     = JanusDatabase.this
    override def traversal(): GraphTraversalSource                                = tx.traversal()
    override def addVertex(label: String): Vertex                                 = tx.addVertex(org.apache.tinkerpop.gremlin.structure.T.label, label)
    override def variables(): TinkerPopGraph.Variables                            = janusGraph.variables()
    override def addTransactionListener(listener: Transaction.Status => Unit): Unit = listeners += listener
    override def getQueryContext(): Try[QueryContext[_]]                         = ElasticsearchQueryContext(this)
    def fire(status: Transaction.Status): Unit =
      listeners.foreach(listener => Try(listener(status)).failed.foreach(logger.warn("Transaction listener failed", _)))
  }

  override def tryTransaction[A](body: Graph => Try[A]): Try[A] = {
    val tx    = JanusDatabase.withoutIndexCache(janusGraph.newTransaction())
    val graph = new JanusGraphTx(tx)
    val result =
      try body(graph)
      catch { case error: Throwable => Failure(error) }
    result match {
      case Success(_) =>
        // Listeners hear COMMIT only after the commit succeeds; if commit throws, a rollback is
        // attempted with its own error ignored, listeners hear ROLLBACK and the commit error is
        // returned.
        Try(tx.commit()) match {
          case Success(_) =>
            graph.fire(Transaction.Status.COMMIT)
            result
          case Failure(error) =>
            Try(tx.rollback())
            graph.fire(Transaction.Status.ROLLBACK)
            Failure(error)
        }
      case Failure(_) =>
        Try(tx.rollback())
        graph.fire(Transaction.Status.ROLLBACK)
        result
    }
  }

  override def roTransaction[A](body: Graph => A): A = {
    val tx = JanusDatabase.withoutIndexCache(janusGraph.buildTransaction().readOnly().start())
    // A read-only transaction has nothing to commit, so it is rolled back whether body returns or
    // throws.
    try body(new JanusGraphTx(tx))
    finally tx.rollback()
  }

  override def source[A](body: Graph => Iterator[A]): Source[A, NotUsed] =
    // The transaction opens when the stream is materialized, each pull takes the next element of
    // the iterator, the stream ends when the iterator is exhausted, and the transaction is rolled
    // back when the stream completes, fails or is cancelled.
    Source
      .unfoldResource[A, (JanusGraphTransaction, Iterator[A])](
        () => {
          val tx = JanusDatabase.withoutIndexCache(janusGraph.buildTransaction().readOnly().start())
          tx -> body(new JanusGraphTx(tx))
        },
        { case (_, iterator) => if (iterator.hasNext) Some(iterator.next()) else None },
        { case (tx, _) => tx.rollback() }
      )

  override def close(): Unit = janusGraph.close()

  /**
   * A numeric value becomes a java.lang.Long: "4096" gives 4096L, while "abc" stays the string.
   */
  override def toVertexId(id: EntityId): AnyRef = id.value.toLongOption.fold[AnyRef](id.value)(java.lang.Long.valueOf)
  override def toEdgeId(id: EntityId): AnyRef   = Try(RelationIdentifier.parse(id.value)).getOrElse(id.value)
  override def toNativeId(id: EntityId): AnyRef = if (id.value.forall(_.isDigit)) toVertexId(id) else toEdgeId(id)

  private def versionKey(schema: UpdatableSchema) = s"${schema.name}.version"

  /**
   * The version is the graph variable "<schema name>.version"; an absent variable counts as 0, and
   * a stored value that is not a Number is parsed from its string form.
   */
  def version(schema: UpdatableSchema): Int =
    janusGraph.variables().get[Any](versionKey(schema)).toScala.fold(0) {
      case n: Number => n.intValue()
      case other     => other.toString.toInt
    }

  /**
   * Creates what the models of the schemas need (labels, properties, indexes), the initial values
   * of a new schema, then runs the operations that the database has not run yet.
   */
  def updateSchema(schemas: Seq[UpdatableSchema]): Try[Unit] = {
    // The models are registered before the schema work, so model resolves their labels even if
    // that work fails.
    schemas.flatMap(_.modelList).foreach(m => models += m.label -> m)
    for {
      _ <- createSchema(schemas.flatMap(_.modelList))
      _ <- schemas.toTry(updateSchema)
    } yield ()
  }

  private def updateSchema(schema: UpdatableSchema): Try[Unit] = {
    val current = version(schema)
    val initial =
      // Initial values are created only when the version variable is absent, that is, the first
      // time this schema meets the database, in one transaction under the schema's auth context.
      if (janusGraph.variables().get[Any](versionKey(schema)).toScala.isEmpty)
        schema.withAuthContext { authContext =>
          tryTransaction { graph =>
            Try(schema.modelList.collect { case m: VertexModel => m }.foreach { m =>
              m.initialValues.foreach(v => createVertex(graph, authContext, m.asInstanceOf[Model.Vertex[Product]], v))
            })
          }
        }
      else Success(())
    initial.flatMap { _ =>
      // Only operations past the stored version run: with 5 operations and version 3, those at
      // index 3 and 4 run, and the version is stored as 4, then 5, after each one succeeds, so a
      // failure leaves it at the last operation done.
      schema.operations.operations.zipWithIndex.drop(current).toTry {
        case (operation, index) =>
          logger.info(s"Update of ${schema.name} to version ${index + 1}: ${operation.comment}")
          schema.operations.execute(this, operation).map(_ => janusGraph.variables().set(versionKey(schema), index + 1))
      }.map { _ =>
        // A schema without operations stores version 0, so the variable exists and its initial
        // values are not created again at the next start.
        if (current == 0 && schema.operations.operations.isEmpty) janusGraph.variables().set(versionKey(schema), 0)
      }
    }
  }

  /**
   * (name, data type, indexed) of the meta properties that every model shares; only _label and
   * _createdAt get a composite index.
   */
  private val metaProperties: Seq[(String, Class[_], Boolean)] =
    Seq(("_label", classOf[String], true), ("_createdAt", classOf[Date], true), ("_createdBy", classOf[String], false), ("_updatedAt", classOf[Date], false), ("_updatedBy", classOf[String], false))

  private def createSchema(modelList: Seq[Model]): Try[Unit] =
    Try {
      val mgmt = janusGraph.openManagement()
      try {
        modelList.foreach {
          case m: VertexModel => if (!mgmt.containsVertexLabel(m.label)) mgmt.makeVertexLabel(m.label).make()
          case m: EdgeModel   => if (!mgmt.containsEdgeLabel(m.label)) mgmt.makeEdgeLabel(m.label).make()
          case _              =>
        }
        metaProperties.foreach {
          case (name, tpe, indexed) =>
            if (!mgmt.containsPropertyKey(name)) {
              val key = mgmt.makePropertyKey(name).dataType(tpe).cardinality(org.janusgraph.core.Cardinality.SINGLE).make()
              if (indexed) mgmt.buildIndex(name, classOf[Vertex]).addKey(key).buildCompositeIndex()
            }
        }
        // Each field with its mapping and index type (standard when the model declares none);
        // fields are grouped by name because one property key serves every model that uses that
        // name, and an existing key is left as it is.
        val fields = modelList.flatMap(m => m.fields.map { case (name, mapping) => (name, mapping, m.indexes.getOrElse(name, IndexType.standard)) })
        fields.groupBy(_._1).foreach {
          case (name, definitions) if !mgmt.containsPropertyKey(name) =>
            // After boxing, fields of the same name that agree on a class keep it; Integer in one
            // model and Long in another give Object, which createIndex does not index.
            val classes     = definitions.map(d => boxed(d._2.graphTypeClass)).distinct
            val dataType    = if (classes.size == 1) classes.head else classOf[Object]
            val cardinality = definitions.map(_._2.cardinality.janusCardinality).maxBy(_.ordinal())
            val key         = mgmt.makePropertyKey(name).dataType(dataType).cardinality(cardinality).make()
            createIndex(mgmt, name, key, definitions.map(_._3).distinct, dataType)
          case _ =>
        }
        mgmt.commit()
      } catch {
        case error: Throwable =>
          Try(mgmt.rollback())
          throw error
      }
    }

  private val indexableTypes: Set[Class[_]] =
    Set(classOf[String], classOf[java.lang.Integer], classOf[java.lang.Long], classOf[java.lang.Boolean], classOf[java.lang.Double], classOf[java.lang.Float], classOf[Date])

  private def createIndex(mgmt: JanusGraphManagement, name: String, key: PropertyKey, indexTypes: Seq[IndexType], dataType: Class[_]): Unit =
    // Only the listed types are indexed; full text takes precedence over standard and applies only
    // to Strings, so a full-text field of another type gets no index at all.
    if (!indexableTypes.contains(dataType)) ()
    else if (indexTypes.contains(IndexType.fullText) || indexTypes.contains(IndexType.fullTextOnly)) {
      if (dataType == classOf[String]) {
        val mapping = if (indexTypes.contains(IndexType.fullText)) IndexMapping.TEXTSTRING else IndexMapping.TEXT
        // The mixed index name keeps only letters and digits, so "data.value" gives
        // "datavalueSearch", on the index backend named "search".
        mgmt.buildIndex(name.filter(_.isLetterOrDigit) + "Search", classOf[Vertex]).addKey(key, mapping.asParameter()).buildMixedIndex("search")
      }
    } else if (indexTypes.contains(IndexType.standard))
      mgmt.buildIndex(s"${name}_index", classOf[Vertex]).addKey(key).buildCompositeIndex()

  /**
   * Maps primitive classes to their boxed ones, so int and Integer count as one class in the
   * distinct check and the key's data type is a wrapper class, as indexableTypes lists them.
   */
  private def boxed(c: Class[_]): Class[_] =
    c match {
      case java.lang.Integer.TYPE => classOf[java.lang.Integer]
      case java.lang.Long.TYPE    => classOf[java.lang.Long]
      case java.lang.Boolean.TYPE => classOf[java.lang.Boolean]
      case java.lang.Double.TYPE  => classOf[java.lang.Double]
      case java.lang.Float.TYPE   => classOf[java.lang.Float]
      case other                  => other
    }
}

object JanusDatabase {

  /**
   * JanusGraph 1.1 keeps, in a transaction's index cache, the ids that an intersected index query read until its limit
   * stopped it, as if they were all the index holds: a later query of the same transaction then misses elements (a
   * pattern looked up by its patternId after another one). The transactions here run without that cache.
   */
  private object NoSubqueryCache extends SubqueryCache {
    type Ids = java.util.List[Object]
    /**
     * null tells the transaction that nothing is cached, put keeps nothing, and get always runs
     * the loader, so every index subquery reads the index anew.
     */
    override def getIfPresent(query: JointIndexQuery.Subquery): Ids                                           = null
    override def put(query: JointIndexQuery.Subquery, values: Ids): Unit                                      = ()
    override def get(query: JointIndexQuery.Subquery, loader: java.util.concurrent.Callable[_ <: Ids]): Ids = loader.call()
    override def close(): Unit                                                                                = ()
  }
  private lazy val indexCacheField = {
    val field = classOf[StandardJanusGraphTx].getDeclaredField("indexCache")
    field.setAccessible(true)
    field
  }
  private def withoutIndexCache(tx: JanusGraphTransaction): JanusGraphTransaction = {
    // Every transaction of this class passes through here before use; Field.set throws if tx is
    // not a StandardJanusGraphTx.
    indexCacheField.set(tx, NoSubqueryCache)
    tx
  }

  /** Opens JanusGraph with the settings of `db.janusgraph` (as JanusGraph names them) */
  def openGraph(configuration: Configuration): JanusGraph = {
    // Each entry under db.janusgraph is passed by its path relative to that section, so
    // db.janusgraph.storage.backend is set as storage.backend.
    val builder = JanusGraphFactory.build()
    configuration
      .get[Configuration]("db.janusgraph")
      .entrySet
      .foreach { case (key, value) => builder.set(key, value.unwrapped()) }
    builder.open()
  }

  def apply(configuration: Configuration): JanusDatabase = new JanusDatabase(openGraph(configuration))
}
