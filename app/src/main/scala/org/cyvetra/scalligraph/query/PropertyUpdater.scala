package org.cyvetra.scalligraph.query

import org.apache.tinkerpop.gremlin.structure.Vertex
import org.cyvetra.scalligraph.auth.AuthContext
import org.cyvetra.scalligraph.traversal.Graph
import play.api.libs.json.JsObject

import scala.util.Try

/** One change of an entity: it sets `value` at `path` and gives the JSON of what changed. */
case class PropertyUpdater(path: Seq[String], value: Any)(val update: (Vertex, Graph, AuthContext) => Try[JsObject]) {
  def apply(vertex: Vertex, graph: Graph, authContext: AuthContext): Try[JsObject] = update(vertex, graph, authContext)
}
