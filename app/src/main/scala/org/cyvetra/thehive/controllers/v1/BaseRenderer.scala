/*
 * Renders a page's extra data as one JSON object per entity, built with a Gremlin project step.
 * Each addData rebuilds the whole projection from the entity traversal, with the fields already
 * present plus one new field. The field list lives in JsObjectConverter, so each following call
 * reads it back from the converter.
 */
package org.cyvetra.thehive.controllers.v1

import org.apache.tinkerpop.gremlin.process.traversal.Traverser
import org.apache.tinkerpop.gremlin.process.traversal.dsl.graph.{DefaultGraphTraversal, GraphTraversal}
import org.cyvetra.scalligraph.traversal.{Converter, Traversal, TraversalOps}
import play.api.libs.json.{JsNull, JsObject, JsValue}

import java.util.function.{Function => JFunction}
import java.util.{Collections, List => JList, Map => JMap}

/**
 * The extra data of the page queries: each name of `extraData` that the renderer knows adds a
 * field to one JSON object per entity, computed in the graph by a projection.
 */
trait BaseRenderer[E <: Product] extends TraversalOps {
  type JsTraversal = Traversal[JsObject, JMap[String, Any], Converter[JsObject, JMap[String, Any]]]

  def baseRenderer(extraData: Set[String], traversal: Traversal.V[E], pf: PartialFunction[(JsTraversal, String), JsTraversal]): JsTraversal =
    // Starts from a projection with no fields, a constant empty map. A name that pf does not
    // handle leaves the traversal unchanged.
    extraData.foldLeft(BaseRenderer.project(traversal, Vector.empty))((f, name) => pf.applyOrElse((f, name), (_: (JsTraversal, String)) => f))

  /** f with the field `name`, the value that c gives from the entity (null if none) */
  def addData[D <: JsValue, G, C <: Converter[D, G]](name: String, f: JsTraversal)(c: Traversal.V[E] => Traversal[D, G, C])(implicit
      traversal: Traversal.V[E]
  ): JsTraversal = {
    val value = c(traversal.start)
    val raw = value.raw
      .asInstanceOf[GraphTraversal[Any, G]]
      .map[Any](new JFunction[Traverser[G], Any] { override def apply(t: Traverser[G]): Any = value.converter(t.get) })
      .fold()
      .map[Any](new JFunction[Traverser[JList[Any]], Any] {
        // All values are folded into a list and only the first is kept: values [3, 5] give 3, and
        // no value gives JsNull.
        override def apply(t: Traverser[JList[Any]]): Any = if (t.get.isEmpty) JsNull else t.get.get(0)
      })
    // Earlier fields are recovered only when f's converter is a JsObjectConverter; otherwise they
    // are dropped.
    BaseRenderer.project(traversal, BaseRenderer.fields(f) :+ (name -> raw))
  }
}

object BaseRenderer {
  private class JsObjectConverter(val fields: Vector[(String, GraphTraversal[_, _])]) extends Converter[JsObject, JMap[String, Any]] {
    override def apply(m: JMap[String, Any]): JsObject = JsObject(fields.map { case (name, _) => name -> m.get(name).asInstanceOf[JsValue] })
  }

  private def fields(f: Traversal[_, _, _]): Vector[(String, GraphTraversal[_, _])] =
    f.converter match {
      case c: JsObjectConverter => c.fields
      case _                    => Vector.empty
    }

  private def project[E](traversal: Traversal.V[E], fields: Vector[(String, GraphTraversal[_, _])]): Traversal[JsObject, JMap[String, Any], Converter[JsObject, JMap[String, Any]]] = {
    // Cloned, so the traversal passed in is left untouched.
    val origin = traversal.clone().raw.asInstanceOf[GraphTraversal[Any, Any]]
    val raw = fields match {
      case (first, _) +: others =>
        // project takes the names in order, and each by() supplies the traversal of the next name
        // in that same order. Each traversal is cloned before it is used.
        fields.foldLeft(origin.project[Any](first, others.map(_._1): _*))((t, field) => t.by(field._2.asInstanceOf[DefaultGraphTraversal[_, _]].clone()))
      case _ => origin.constant[JMap[String, Any]](Collections.emptyMap[String, Any]())
    }
    new Traversal(traversal.graph, raw.asInstanceOf[GraphTraversal[_, JMap[String, Any]]], new JsObjectConverter(fields))
  }
}
