/*
 * Wraps a Gremlin GraphTraversal (`raw`) with a Converter that turns each raw result into a domain
 * value, and chains steps lazily until a terminal operation iterates `raw`. Gremlin steps append
 * to the GraphTraversal in place and return it, so a step's result shares `raw` with the Traversal
 * it was called on; clone() gives an independent copy, which is how richPage counts and pages
 * separately. Closures passed to steps get `start`, an anonymous traversal that begins at the
 * current element. The builder classes at the end collect such sub-traversals for sort, group,
 * project and choose, and domainValues runs converters inside Gremlin wherever several results are
 * mixed into one.
 */
package org.cyvetra.scalligraph.traversal

import org.apache.tinkerpop.gremlin.process.traversal.dsl.graph.{GraphTraversal, __}
import org.apache.tinkerpop.gremlin.process.traversal.{Order, P, Pick, Traverser}
import org.apache.tinkerpop.gremlin.structure.{Edge, Element, Vertex, VertexProperty}
import org.cyvetra.scalligraph.auth.AuthContext
import org.cyvetra.scalligraph.controllers.Renderer
import org.cyvetra.scalligraph.models.{Entity, Mapping, Model, UMapping}
import org.cyvetra.scalligraph.utils.{FieldSelector, FieldSelectorBuilder}
import org.cyvetra.scalligraph.{EntityId, NotFoundError}
import play.api.libs.json.JsValue
import shapeless.ops.hlist.{Reverse, Tupler}
import shapeless.{::, HList, HNil}

import java.lang.{Long => JLong}
import java.util.function.{Function => JFunction}
import java.util.{Date, List => JList, Map => JMap}
import scala.jdk.CollectionConverters._
import scala.util.{Failure, Success, Try}

/**
 * A lazy walk of the graph: `raw` is the Gremlin traversal and `converter` turns each of its
 * results (G) into a domain value (D). Nothing runs until a terminal operation.
 */
class Traversal[D, G, C <: Converter[D, G]](val graph: Graph, val raw: GraphTraversal[_, G], val converter: C) {
  import Traversal._

  /**
   * Casts without any runtime check, so that Gremlin steps that need a given element type
   * (Element, Vertex, Edge) can be called on `raw`.
   */
  private def rawAs[X]: GraphTraversal[Any, X]                 = raw.asInstanceOf[GraphTraversal[Any, X]]
  /**
   * For steps that keep the result type: same graph, same converter, new raw.
   */
  private def same(r: GraphTraversal[_, _]): Traversal[D, G, C] = new Traversal[D, G, C](graph, r.asInstanceOf[GraphTraversal[_, G]], converter)
  /**
   * For steps whose raw results already are the domain values.
   */
  private def identityOf[A](r: GraphTraversal[_, _]): Traversal[A, A, Converter.Identity[A]] =
    new Traversal[A, A, Converter.Identity[A]](graph, r.asInstanceOf[GraphTraversal[_, A]], Converter.identity[A])
  /**
   * `f` becomes the converter, applied to each raw result when iterated.
   */
  private def mapped[A, GA](r: GraphTraversal[_, _], f: GA => A): Traversal[A, GA, Converter[A, GA]] =
    new Traversal[A, GA, Converter[A, GA]](graph, r.asInstanceOf[GraphTraversal[_, GA]], (g: GA) => f(g))

  /** A traversal that starts from what reaches it, for the sub-traversals of a step */
  def start: Traversal[D, G, C] = new Traversal[D, G, C](graph, __.start[G](), converter)

  /**
   * The closure receives `start` rather than this traversal, so the sub-traversal it builds begins
   * at each element reaching the step and carries this converter.
   */
  private def sub(f: Traversal[D, G, C] => Traversal[_, _, _]): GraphTraversal[_, _] = f(start).raw

  /* terminal operations */

  def toIterator: Iterator[D]               = raw.asScala.map(converter)
  /**
   * `raw` is consumed as it is iterated, so a second terminal call on the same Traversal does not
   * see the same results again; clone first to read twice.
   */
  def toSeq: Seq[D]                         = toIterator.toVector
  def toList: List[D]                       = toIterator.toList
  def toSet: Set[D]                         = toIterator.toSet
  def foreach[U](f: D => U): Unit           = toIterator.foreach(f)
  /**
   * Throws NotFoundError when there is no result.
   */
  def head: D                               = headOption().getOrElse(throw NotFoundError("No result"))
  /**
   * Adds limit(1) to `raw`, so at most one element is fetched and converted.
   */
  def headOption(): Option[D]               = { val i = raw.limit(1).asScala; if (i.hasNext) Some(converter(i.next())) else None }
  def getOrFail(name: String): Try[D]       = orFail(NotFoundError(s"$name not found"))
  /**
   * Success with the first result, or Failure with the given error when there is none.
   */
  def orFail(error: Throwable): Try[D]      = headOption().fold[Try[D]](Failure(error))(Success(_))
  def exists(): Boolean                     = raw.limit(1).hasNext
  /**
   * count() always yields one value, 0 on an empty traversal, so next() has a result.
   */
  def getCount(): Long                      = raw.count().next()
  def iterate(): Unit                       = { raw.iterate(); () }
  /**
   * Each element is dropped in a side effect and still counted, so the result is the number
   * removed: three matching vertices return 3.
   */
  def remove(): Long                        = rawAs[Any].sideEffect(__.drop()).count().next()
  /**
   * Requires `raw` to be a DefaultGraphTraversal; another class fails the cast with
   * ClassCastException.
   */
  override def clone(): Traversal[D, G, C]  = same(raw.asInstanceOf[org.apache.tinkerpop.gremlin.process.traversal.dsl.graph.DefaultGraphTraversal[_, G]].clone())

  def page(from: Long, to: Long, withTotal: Boolean)(implicit renderer: Renderer[D]): IteratorOutput =
    richPage(from, to, withTotal)(t => t)(renderer)

  /**
   * Rows are rendered lazily as the returned iterator is read.
   */
  def richPage[A](from: Long, to: Long, withTotal: Boolean)(f: Traversal[D, G, C] => Traversal[A, _, _])(renderer: Renderer[A]): IteratorOutput = {
    // The total is counted on its own clone, before the range, and only when the function is
    // called: with 57 results, from 10 and to 20, it gives 57.
    val total = if (withTotal) Some(() => clone().getCount()) else None
    // The range is added to a clone, so this traversal is left as it was; Gremlin ranges are
    // [from, to), so 10 to 20 yields at most 10 rows.
    IteratorOutput(f(clone().range(from, to)).toIterator.map(a => renderer.toOutput(a).content), total)
  }

  /* steps that keep the type */

  def onRaw(f: GraphTraversal[_, G] => GraphTraversal[_, G]): Traversal[D, G, C] = same(f(raw))
  def identity: Traversal[D, G, C]                                              = this
  /**
   * limit(0) passes nothing through while keeping the types.
   */
  def empty: Traversal[D, G, C]                                                 = same(raw.limit(0))
  def drop(): Traversal[D, G, C]                                                = same(raw.drop())
  def limit(max: Long): Traversal[D, G, C]                                      = same(raw.limit(max))
  /**
   * None leaves the traversal unlimited.
   */
  def limitOption(max: Option[Long]): Traversal[D, G, C]                        = max.fold(this)(limit)
  def range(from: Long, to: Long): Traversal[D, G, C]                           = same(raw.range(from, to))
  def dedup: Traversal[D, G, C]                                                 = same(raw.dedup())
  /**
   * An element is kept when the sub-traversal gives at least one result for it.
   */
  def filter(f: Traversal[D, G, C] => Traversal[_, _, _]): Traversal[D, G, C]   = same(rawAs[G].filter(sub(f)))
  def filterNot(f: Traversal[D, G, C] => Traversal[_, _, _]): Traversal[D, G, C] = same(rawAs[G].not(sub(f)))
  def not(f: Traversal[D, G, C] => Traversal[_, _, _]): Traversal[D, G, C]      = filterNot(f)
  def sideEffect(f: Traversal[D, G, C] => Traversal[_, _, _]): Traversal[D, G, C] = same(rawAs[G].sideEffect(sub(f)))
  /**
   * An element is kept when any branch gives a result; `and` needs every branch to give one.
   */
  def or(f: (Traversal[D, G, C] => Traversal[_, _, _])*): Traversal[D, G, C]    = same(rawAs[G].or(f.map(sub): _*))
  def and(f: (Traversal[D, G, C] => Traversal[_, _, _])*): Traversal[D, G, C]   = same(rawAs[G].and(f.map(sub): _*))
  /**
   * The converter is stored in the label so that select can later turn the raw value back into D;
   * the label's shared var is overwritten on each call.
   */
  def as(label: StepLabel[D, G, C]): Traversal[D, G, C]                         = { label.converter = converter; same(raw.as(label.name)) }

  /**
   * The sort keys are folded into a single order() step with one `by` per key, in the order they
   * were given, so the first key decides and later ones break ties: by("a", incr).by("b", decr)
   * gives order().by("a", incr).by("b", decr).
   */
  def sort(f: SortBySelector[D, G, C] => SortBySelector[D, G, C]): Traversal[D, G, C] =
    same(f(new SortBySelector[D, G, C](Nil)).orders.foldLeft(rawAs[G].order()) { case (t, (key, order)) => t.by(key, order) })

  /* steps that change the type */

  def domainMap[A](f: D => A): Traversal[A, G, Converter[A, G]] = new Traversal[A, G, Converter[A, G]](graph, raw, (g: G) => f(converter(g)))
  /**
   * Reinterprets both types without any check or conversion.
   */
  def cast[D2, G2]: Traversal[D2, G2, Converter[D2, G2]] =
    new Traversal[D2, G2, Converter[D2, G2]](graph, raw.asInstanceOf[GraphTraversal[_, G2]], converter.asInstanceOf[Converter[D2, G2]])
  /**
   * Drops the converter, so results are the raw graph values.
   */
  def unsetConverter: Traversal[G, G, Converter.Identity[G]] = identityOf[G](raw)
  /**
   * All results become one list; an empty traversal gives one empty Seq rather than nothing.
   */
  def fold: Traversal[Seq[D], JList[G], Converter[Seq[D], JList[G]]] =
    mapped[Seq[D], JList[G]](raw.fold(), _.asScala.map(converter).toSeq)
  def option: Traversal[Option[D], JList[G], Converter[Option[D], JList[G]]] =
    // At most one element is folded, so the result is None on no result and Some of the first
    // otherwise.
    mapped[Option[D], JList[G]](raw.limit(1).fold(), _.asScala.headOption.map(converter))
  def count: Traversal[Long, JLong, Converter[Long, JLong]] = mapped[Long, JLong](raw.count(), _.longValue())
  /**
   * Wraps each element's native id in an EntityId.
   */
  def _id: Traversal[EntityId, AnyRef, Converter[EntityId, AnyRef]] = mapped[EntityId, AnyRef](rawAs[Element].id(), EntityId(_))
  def label(): Traversal[String, String, Converter.Identity[String]] = identityOf[String](rawAs[Element].label())
  def constant2[A](value: A): Traversal[A, A, Converter.Identity[A]] = identityOf[A](rawAs[Any].constant(value))
  /**
   * Starts a new traversal from the graph, so none of this traversal's steps apply to the injected
   * values.
   */
  def inject[A](values: Seq[A]): Traversal[A, A, Converter.Identity[A]] = identityOf[A](graph.traversal().inject(values: _*))

  /** Each collection that the traversal gives, flattened (a map gives its key-value pairs) */
  def unfold[A](implicit ev: D <:< IterableOnce[A]): Traversal[A, Any, Converter[A, Any]] =
    // The converter runs inside Gremlin before the flatMap, so the collections unfolded are domain
    // values and the result needs only the identity converter.
    new Traversal[A, Any, Converter[A, Any]](
      graph,
      domainValues(this).flatMap(new JFunction[Traverser[Any], java.util.Iterator[Any]] {
        // Each element of the collection becomes one result: a Seq of 3 gives 3 results.
        override def apply(t: Traverser[Any]): java.util.Iterator[Any] = ev(t.get().asInstanceOf[D]).iterator.asInstanceOf[Iterator[Any]].asJava
      }),
      Converter.identity[Any].asInstanceOf[Converter[A, Any]]
    )

  /**
   * One result per element, made of the values stored under the two labels.
   */
  def select[D1, G1, C1 <: Converter[D1, G1], D2, G2, C2 <: Converter[D2, G2]](
      labels: (StepLabel[D1, G1, C1], StepLabel[D2, G2, C2])
  ): Traversal[(D1, D2), JMap[String, Any], Converter[(D1, D2), JMap[String, Any]]] =
    // Each value is converted with the converter its label got from `as`.
    mapped[(D1, D2), JMap[String, Any]](
      rawAs[Any].select[Any](labels._1.name, labels._2.name),
      m => (labels._1.convert(m.get(labels._1.name)), labels._2.convert(m.get(labels._2.name)))
    )

  def select[D1, G1, C1 <: Converter[D1, G1]](label: StepLabel[D1, G1, C1]): Traversal[D1, G1, C1] =
    // Uses the converter stored by `as`, which is the identity converter if `as` was never called
    // with this label.
    new Traversal[D1, G1, C1](graph, rawAs[Any].select[G1](label.name), label.converter.asInstanceOf[C1])

  /** One tuple per element, each value from a `by` of the builder */
  def project[E <: HList, R <: HList, T](f: ProjectionBuilder[HNil, D, G, C] => ProjectionBuilder[E, D, G, C])(implicit
      reverse: Reverse.Aux[E, R],
      tupler: Tupler.Aux[R, T]
  ): Traversal[T, JMap[String, Any], Converter[T, JMap[String, Any]]] = {
    // Steps are in the order of the `by` calls; E lists their types in reverse, hence the Reverse
    // before Tupler.
    val steps  = f(new ProjectionBuilder[HNil, D, G, C](this, Vector.empty)).steps
    // Keys are p0, p1, ...; at least one `by` is needed, as labels.head throws on none.
    val labels = steps.indices.map(i => s"p$i")
    // Each sub-traversal becomes one `by` of the project step, in the same order as the keys.
    val projection = steps.foldLeft(rawAs[Any].project[Any](labels.head, labels.tail: _*)) {
      case (t, (subTraversal, _)) => t.by(subTraversal)
    }
    // The values are read back by key in step order and built into a tuple: two `by`s give a
    // Tuple2 of (p0, p1).
    mapped[T, JMap[String, Any]](projection, m => tuple[T](labels.zip(steps).map { case (l, (_, c)) => c(m.get(l)) }))
  }

  /** The elements grouped by the key of the builder */
  def group[K](key: GroupBySelector[D, G, C] => ByResult[K]): Traversal[Map[K, Seq[D]], JMap[Any, Any], Converter[Map[K, Seq[D]], JMap[Any, Any]]] =
    // By default, the elements of each group are folded into a Seq of domain values.
    group(key, _.by(_.fold))

  def group[K, V](key: GroupBySelector[D, G, C] => ByResult[K], value: GroupBySelector[D, G, C] => ByResult[V])
      : Traversal[Map[K, V], JMap[Any, Any], Converter[Map[K, V], JMap[Any, Any]]] = {
    // One selector serves both key and value, so both sub-traversals start at the grouped element.
    val selector = new GroupBySelector[D, G, C](this)
    val k        = key(selector)
    val v        = value(selector)
    // Keys and values are already domain values through domainRaw, so they are only cast here.
    mapped[Map[K, V], JMap[Any, Any]](
      rawAs[Any].group[Any, Any]().by(k.domainRaw).by(v.domainRaw),
      _.asScala.map { case (a, b) => a.asInstanceOf[K] -> b.asInstanceOf[V] }.toMap
    )
  }

  /**
   * Counts the elements per key; Gremlin's JLong counts become Long.
   */
  def groupCount[K](key: GroupBySelector[D, G, C] => ByResult[K]): Traversal[Map[K, Long], JMap[Any, JLong], Converter[Map[K, Long], JMap[Any, JLong]]] =
    mapped[Map[K, Long], JMap[Any, JLong]](
      rawAs[Any].groupCount[Any]().by(key(new GroupBySelector[D, G, C](this)).domainRaw),
      _.asScala.map { case (a, b) => a.asInstanceOf[K] -> b.longValue() }.toMap
    )

  def choose[A](condition: Traversal[D, G, C] => Traversal[_, _, _], onTrue: A, onFalse: A): Traversal[A, A, Converter.Identity[A]] =
    // An element with any result from the condition gives onTrue, otherwise onFalse.
    identityOf[A](rawAs[Any].choose(sub(condition), __.constant[Any](onTrue), __.constant[Any](onFalse)))

  /**
   * The options are added in order after the choose on the `on` value, and the default, if set,
   * becomes the Pick.none option.
   */
  def chooseValue[R](f: ChooseBuilder[D, G, C] => ChooseResult[_, R, D, G, C]): Traversal[R, Any, Converter[R, Any]] = {
    val result = f(new ChooseBuilder[D, G, C](this))
    val chosen = result.options.foldLeft(rawAs[Any].choose[Any, Any](result.on.asInstanceOf[GraphTraversal[Any, Any]])) {
      case (t, (value, branch)) => t.option(value, branch)
    }
    new Traversal[R, Any, Converter[R, Any]](graph, result.default.fold(chosen)(d => chosen.option(Pick.none, d)), Converter.identity[Any].asInstanceOf[Converter[R, Any]])
  }

  /** The results of the first branch that gives some */
  def coalesceMulti[A, G2](f: (Traversal[D, G, C] => Traversal[A, G2, Converter[A, G2]])*): Traversal[A, G2, Converter[A, G2]] =
    new Traversal[A, G2, Converter[A, G2]](
      graph,
      rawAs[Any].coalesce[G2](f.map(b => domainValues(b(start)).asInstanceOf[GraphTraversal[Any, G2]]): _*),
      Converter.identity[Any].asInstanceOf[Converter[A, G2]]
    )

  /** The results of every branch */
  def unionFlat[A, G2](f: (Traversal[D, G, C] => Traversal[A, G2, Converter[A, G2]])*): Traversal[A, G2, Converter[A, G2]] =
    // Every branch is turned into domain values before the union, so one identity converter fits
    // all of them.
    new Traversal[A, G2, Converter[A, G2]](
      graph,
      rawAs[Any].union[G2](f.map(b => domainValues(b(start)).asInstanceOf[GraphTraversal[Any, G2]]): _*),
      Converter.identity[Any].asInstanceOf[Converter[A, G2]]
    )

  /* navigation */

  def in(label: String): Traversal.Identity[Vertex]                                  = identityOf[Vertex](rawAs[Vertex].in(label))
  def out(label: String): Traversal.Identity[Vertex]                                 = identityOf[Vertex](rawAs[Vertex].out(label))
  def in[E <: Product](implicit model: Model.Edge[E]): Traversal.Identity[Vertex]    = in(model.label)
  def out[E <: Product](implicit model: Model.Edge[E]): Traversal.Identity[Vertex]   = out(model.label)
  /**
   * Edges are read with the model's converter, while in/out return plain vertices.
   */
  def inE[E <: Product](implicit model: Model.Edge[E]): Traversal.E[E]               = new Traversal(graph, rawAs[Vertex].inE(model.label), model.converter)
  def outE[E <: Product](implicit model: Model.Edge[E]): Traversal.E[E]              = new Traversal(graph, rawAs[Vertex].outE(model.label), model.converter)
  def inV: Traversal.Identity[Vertex]                                                = identityOf[Vertex](rawAs[Edge].inV())
  def outV(): Traversal.Identity[Vertex]                                             = identityOf[Vertex](rawAs[Edge].outV())
  /**
   * Only attaches the model's converter: no step is added and the label is not checked.
   */
  def v[E <: Product](implicit model: Model.Vertex[E]): Traversal.V[E]               = new Traversal(graph, rawAs[Vertex], model.converter)
  def e[E <: Product](implicit model: Model.Edge[E]): Traversal.E[E]                 = new Traversal(graph, rawAs[Edge], model.converter)

  /** The entities, each read with the model of its label */
  def entity: Traversal[Product with Entity, Vertex, Converter[Product with Entity, Vertex]] =
    // The model is looked up for each vertex by its label, so one traversal can give entities of
    // several models.
    new Traversal(graph, rawAs[Vertex], (v: Vertex) => graph.db.model(v.label()).converter.asInstanceOf[Converter[Product with Entity, Vertex]](v))

  /* properties */

  def getByIds(ids: EntityId*): Traversal[D, G, C] = hasId(ids: _*)
  def hasId(ids: EntityId*): Traversal[D, G, C] =
    // An empty id list gives an empty traversal, not every element; ids are turned into the
    // database's native form.
    if (ids.isEmpty) empty else same(rawAs[Element].hasId(graph.db.toNativeId(ids.head), ids.tail.map(graph.db.toNativeId): _*))

  def unsafeHas(key: String): Traversal[D, G, C]             = same(rawAs[Element].has(key))
  def unsafeHas(key: String, predicate: P[_]): Traversal[D, G, C] = same(rawAs[Element].has(key, predicate))
  def unsafeHas(key: String, value: Any): Traversal[D, G, C] = same(rawAs[Element].has(key, value))
  def unsafeHasNot(key: String): Traversal[D, G, C]          = same(rawAs[Element].hasNot(key))
  def property[A](key: String): Traversal[A, A, Converter.Identity[A]] = identityOf[A](rawAs[Element].values[A](key))
  /**
   * The properties are dropped in a side effect, so the elements themselves still pass through.
   */
  def removeProperty(key: String): Traversal[D, G, C]        = same(rawAs[Element].sideEffect(__.properties[Element, Any](key).drop()))

  /**
   * The field name comes from running the selector on a FieldSelectorBuilder.
   */
  def has[A](selector: FieldSelectorBuilder[D] => FieldSelector[A]): Traversal[D, G, C]    = unsafeHas(fieldName(selector))
  def hasNot[A](selector: FieldSelectorBuilder[D] => FieldSelector[A]): Traversal[D, G, C] = unsafeHasNot(fieldName(selector))

  def has[A](selector: FieldSelectorBuilder[D] => FieldSelector[A], predicate: P[_])(implicit mapping: UMapping[A]): Traversal[D, G, C] =
    // The predicate's domain values are turned into graph values before the has step.
    unsafeHas(fieldName(selector), graphPredicate(mapping, predicate))

  def has[A](selector: FieldSelectorBuilder[D] => FieldSelector[A], value: A)(implicit mapping: UMapping[A]): Traversal[D, G, C] =
    hasEq(selector, value)

  /** Elements whose field holds value (or, for a field of several values, each of its values) */
  def hasEq[A](selector: FieldSelectorBuilder[D] => FieldSelector[A], value: Any)(implicit mapping: UMapping[A]): Traversal[D, G, C] = {
    // The field name and the graph values of `value`.
    val key    = fieldName(selector)
    val values = graphValues(mapping, value)
    // None or an empty collection matches elements without the field; otherwise one has step is
    // added per value, so each value must be present: Set("a", "b") gives has(key, "a").has(key,
    // "b").
    if (values.isEmpty) unsafeHasNot(key)
    else values.foldLeft(this)((t, v) => t.unsafeHas(key, v))
  }

  /** Sets the field on every element; None and empty collections remove it */
  def update[A](selector: FieldSelectorBuilder[D] => FieldSelector[A], value: A)(implicit mapping: UMapping[A]): Traversal[D, G, C] =
    // The mapping writes the property; the traversal is cast to a vertex traversal for it and
    // back.
    mapping
      .asInstanceOf[Mapping[A, Any, Any]]
      .setProperty(this.asInstanceOf[Traversal[Any, Vertex, Converter[Any, Vertex]]], fieldName(selector), value)
      .asInstanceOf[Traversal[D, G, C]]

  def addValueToSet[A](selector: FieldSelectorBuilder[D] => FieldSelector[Set[A]], value: A)(implicit mapping: UMapping[Set[A]]): Traversal[D, G, C] =
    // Set cardinality adds the value next to existing ones; applies to vertices only.
    same(rawAs[Vertex].property(VertexProperty.Cardinality.set, fieldName(selector), toGraph(mapping, value)))

  def removeValueFromSet[A](selector: FieldSelectorBuilder[D] => FieldSelector[Set[A]], value: A)(implicit
      mapping: UMapping[Set[A]]
  ): Traversal[D, G, C] =
    // Only the property values equal to the graph form of `value` are dropped, in a side effect.
    same(rawAs[Vertex].sideEffect(__.properties[Element, Any](fieldName(selector)).hasValue(toGraph(mapping, value)).drop()))

  /** The values of the field, one result per value */
  def value[A, DD, GG](selector: FieldSelectorBuilder[D] => FieldSelector[A])(implicit mapping: Mapping[A, DD, GG]): Traversal[DD, GG, Converter[DD, GG]] =
    mapped[DD, GG](rawAs[Element].values[GG](fieldName(selector)), mapping.toDomain)

  /** Sets when and by whom the elements were last updated */
  def markUpdated(implicit authContext: AuthContext): Traversal[D, G, C] =
    // The Date is created when the step is built, not when the traversal runs, so every element
    // gets that same time.
    same(rawAs[Element].property("_updatedAt", new Date).property("_updatedBy", authContext.userId))
}

/**
 * Aliases for traversals of model entities on vertices or edges, of values with no converter, and
 * of any traversal.
 */
object Traversal {
  type V[E]        = Traversal[E with Entity, Vertex, Converter[E with Entity, Vertex]]
  type E[E]        = Traversal[E with Entity, Edge, Converter[E with Entity, Edge]]
  type Identity[T] = Traversal[T, T, Converter.Identity[T]]
  type Unk         = Traversal[_, _, _]

  /**
   * Allows markUpdated() with parentheses.
   */
  implicit class MarkUpdatedOps[D, G, C <: Converter[D, G]](traversal: Traversal[D, G, C]) {
    def markUpdated()(implicit authContext: AuthContext): Traversal[D, G, C] = traversal.markUpdated(authContext)
  }

  private[traversal] def fieldName[D](selector: FieldSelectorBuilder[D] => FieldSelector[_]): String = selector(FieldSelectorBuilder[D]).name

  /** The raw traversal whose results are already the domain values */
  private[traversal] def domainValues(t: Traversal[_, _, _]): GraphTraversal[Any, Any] = {
    // The raw traversal as is; returned unchanged when no conversion is needed.
    val raw = t.raw.asInstanceOf[GraphTraversal[Any, Any]]
    // The identity converter is recognised by reference, so no map step is added for it.
    if (Converter.isIdentity(t.converter.asInstanceOf[Converter[_, _]])) raw
    else {
      val converter = t.converter.asInstanceOf[Converter[Any, Any]]
      // Runs the converter inside Gremlin, so later steps see domain values.
      raw.map[Any](new JFunction[Traverser[Any], Any] { override def apply(tr: Traverser[Any]): Any = converter(tr.get()) })
    }
  }

  /**
   * Builds scala.TupleN by reflection, N being the number of values: three values give a Tuple3.
   */
  private[traversal] def tuple[T](values: Seq[Any]): T =
    Class
      .forName(s"scala.Tuple${values.size}")
      .getConstructors
      .head
      .newInstance(values.map(_.asInstanceOf[AnyRef]): _*)
      .asInstanceOf[T]

  private[traversal] def toGraph(mapping: Mapping[_, _, _], value: Any): Any =
    value match {
      // Some is unwrapped, also when nested, before conversion.
      case Some(v) => toGraph(mapping, v)
      case v =>
        // A value whose type the mapping cannot take is passed on unchanged.
        try mapping.asInstanceOf[Mapping[Any, Any, Any]].toGraph(v)
        catch { case _: ClassCastException => v }
    }

  private[traversal] def graphValues(mapping: Mapping[_, _, _], value: Any): Seq[Any] =
    value match {
      // None gives no values, which hasEq turns into hasNot.
      case None                  => Nil
      // Scala and Java collections give one graph value per element; any other value gives one.
      case c: Iterable[_]        => c.toSeq.map(toGraph(mapping, _))
      case c: java.util.Collection[_] => c.asScala.toSeq.map(toGraph(mapping, _))
      case v                     => Seq(toGraph(mapping, v))
    }

  /** The predicate with its domain values turned into graph values */
  private[traversal] def graphPredicate(mapping: Mapping[_, _, _], predicate: P[_]): P[_] =
    predicate match {
      // A connective (and/or) predicate is cloned, and its list of child predicates is replaced by
      // their converted forms.
      case c: org.apache.tinkerpop.gremlin.process.traversal.util.ConnectiveP[_] =>
        val p = c.clone().asInstanceOf[org.apache.tinkerpop.gremlin.process.traversal.util.ConnectiveP[Any]]
        val mappedPredicates = p.getPredicates.asScala.map(sp => graphPredicate(mapping, sp).asInstanceOf[P[Any]])
        p.getPredicates.clear()
        p.getPredicates.addAll(mappedPredicates.asJava)
        p
      // Only P itself, not a subclass, is rebuilt: a collection value, as in P.within("a", "b"),
      // is converted element by element, any other value on its own.
      case p if p.getClass == classOf[P[_]] =>
        val mapped = p.getValue match {
          case c: java.util.Collection[_] => c.asScala.map(toGraph(mapping, _)).asJava
          case v                          => toGraph(mapping, v)
        }
        new P(p.getBiPredicate.asInstanceOf[org.apache.tinkerpop.gremlin.process.traversal.PBiPredicate[Any, Any]], mapped)
      // Other predicates are kept as they are.
      case p => p
    }
}

/** The `by` of a sort: keys and orders */
class SortBySelector[D, G, C <: Converter[D, G]](val orders: List[(String, Order)]) {
  /**
   * Each call appends, so the first key given stays the primary sort key.
   */
  def by(key: String, order: Order): SortBySelector[D, G, C] = new SortBySelector[D, G, C](orders :+ (key -> order))
  def by[A](selector: FieldSelectorBuilder[D] => FieldSelector[A], order: Order): SortBySelector[D, G, C] =
    by(Traversal.fieldName(selector), order)
}

/** A value of a `by` modulator: the sub-traversal that gives it, already turned into the domain value */
class ByResult[+A](val domainRaw: GraphTraversal[_, _], val convert: Any => A)

/**
 * Builds `by` values from sub-traversals that start at origin's elements.
 */
class GroupBySelector[D, G, C <: Converter[D, G]](origin: Traversal[D, G, C]) {
  def by[A](f: Traversal[D, G, C] => Traversal[A, _, _]): ByResult[A] =
    // The sub-traversal yields domain values, so the convert function is only a cast.
    new ByResult[A](Traversal.domainValues(f(origin.start)), _.asInstanceOf[A])

  /**
   * The field's values are folded into a list and wrapped by the mapping, so an element without
   * the field still gives a value: the wrap of an empty Seq.
   */
  def byValue[A](selector: FieldSelectorBuilder[D] => FieldSelector[A])(implicit mapping: UMapping[A]): ByResult[A] = {
    val m = mapping.asInstanceOf[Mapping[A, Any, Any]]
    val f = (l: Any) => m.wrap(l.asInstanceOf[JList[Any]].asScala.map(m.toDomain).toSeq)
    new ByResult[A](
      __.values[Element, Any](Traversal.fieldName(selector)).fold().map[Any](new JFunction[Traverser[JList[Any]], Any] {
        override def apply(t: Traverser[JList[Any]]): Any = f(t.get())
      }),
      _.asInstanceOf[A]
    )
  }
}

/** The values of a projection, one `by` after the other */
class ProjectionBuilder[E <: HList, D, G, C <: Converter[D, G]](origin: Traversal[D, G, C], val steps: Vector[(GraphTraversal[_, _], Any => Any)]) {
  /**
   * Appends the step and puts its type at the head of E, so E lists the types last-first.
   */
  private def add[A](result: ByResult[A]): ProjectionBuilder[A :: E, D, G, C] =
    new ProjectionBuilder[A :: E, D, G, C](origin, steps :+ (result.domainRaw -> result.convert))

  /**
   * The element itself, converted to D.
   */
  def by: ProjectionBuilder[D :: E, D, G, C]                                             = add(new GroupBySelector(origin).by(identity))
  def by[A](f: Traversal[D, G, C] => Traversal[A, _, _]): ProjectionBuilder[A :: E, D, G, C] = add(new GroupBySelector(origin).by(f))
  def byValue[A](selector: FieldSelectorBuilder[D] => FieldSelector[A])(implicit mapping: UMapping[A]): ProjectionBuilder[A :: E, D, G, C] =
    add(new GroupBySelector(origin).byValue(selector))
  /**
   * The element's id as an EntityId.
   */
  def byId: ProjectionBuilder[EntityId :: E, D, G, C] = add(new GroupBySelector(origin).by(_._id))
}

/** The branches of a choice on the value that `on` gives */
class ChooseBuilder[D, G, C <: Converter[D, G]](origin: Traversal[D, G, C]) {
  /**
   * The sub-traversal whose domain value decides the branch.
   */
  def on[A](f: Traversal[D, G, C] => Traversal[A, _, _]): ChooseOn[A, D, G, C] = new ChooseOn[A, D, G, C](origin, Traversal.domainValues(f(origin.start)))
}

class ChooseOn[A, D, G, C <: Converter[D, G]](origin: Traversal[D, G, C], on: GraphTraversal[_, _]) {
  def option[R](value: A, f: Traversal[D, G, C] => Traversal[R, _, _]): ChooseResult[A, R, D, G, C] =
    // Starts the branch list with its first option.
    new ChooseResult[A, R, D, G, C](origin, on, Vector(value -> Traversal.domainValues(f(origin.start))), None)
}

class ChooseResult[A, R, D, G, C <: Converter[D, G]](
    origin: Traversal[D, G, C],
    val on: GraphTraversal[_, _],
    val options: Vector[(Any, GraphTraversal[Any, Any])],
    val default: Option[GraphTraversal[Any, Any]]
) {
  /**
   * Appends a branch; options are added to choose in this order.
   */
  def option(value: A, f: Traversal[D, G, C] => Traversal[R, _, _]): ChooseResult[A, R, D, G, C] =
    new ChooseResult[A, R, D, G, C](origin, on, options :+ (value -> Traversal.domainValues(f(origin.start))), default)
  /**
   * Sets the default branch for values that match no option; a later call replaces an earlier one.
   */
  def none(f: Traversal[D, G, C] => Traversal[R, _, _]): ChooseResult[A, R, D, G, C] =
    new ChooseResult[A, R, D, G, C](origin, on, options, Some(Traversal.domainValues(f(origin.start))))
}

/** A page of results rendered as JSON, with the total number of results when asked */
case class IteratorOutput(result: Iterator[JsValue], totalSize: Option[() => Long])

/** Operations on traversals; they are methods of Traversal, and this is kept for the code that mixes it in. */
trait TraversalOps

object TraversalOps extends TraversalOps
