/*
 * Adds getProperty and setProperty to any TinkerPop Element, handing the read or write to a
 * mapping: either the implicit UMapping of the value type or one passed in explicitly. Each setter
 * returns the element itself, so calls can be chained.
 */
package org.cyvetra.scalligraph.services

import org.apache.tinkerpop.gremlin.structure.Element
import org.cyvetra.scalligraph.models.{Mapping, UMapping}

/** Reads and writes the properties of a vertex or an edge through their mapping. */
trait ElementOps {
  implicit class ElementOpsDefs[E <: Element](element: E) {
    def getProperty[A](key: String)(implicit mapping: UMapping[A]): A = mapping.getProperty(element, key)
    /**
     * DummyImplicit gives this overload a different erased signature from the implicit-mapping
     * one.
     */
    def getProperty[A](key: String, mapping: Mapping[A, _, _])(implicit d: DummyImplicit): A = mapping.getProperty(element, key)

    def setProperty[A](key: String, value: A)(implicit mapping: UMapping[A]): E = { mapping.setProperty(element, key, value); element }
    def setProperty[A](key: String, value: A, mapping: Mapping[A, _, _])(implicit d: DummyImplicit): E = { mapping.setProperty(element, key, value); element }
  }
}

object ElementOps extends ElementOps
