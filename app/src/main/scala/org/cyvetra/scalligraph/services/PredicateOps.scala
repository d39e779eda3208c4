/*
 * Rewrites the values held by a TinkerPop predicate, recursing into connective predicates (and,
 * or) and mapping each element of a collection value such as the one of within. mapValue is the
 * plain case; mapPred also lets a partial function replace each rebuilt predicate.
 */
package org.cyvetra.scalligraph.services

import org.apache.tinkerpop.gremlin.process.traversal.P
import org.apache.tinkerpop.gremlin.process.traversal.util.ConnectiveP

import scala.jdk.CollectionConverters._

/** Changes the values of a predicate, through its connectives (and, or) and collections (within). */
trait PredicateOps {
  implicit class PredicateOpsDefs[A](predicate: P[A]) {

    def mapValue[B](f: A => Any): P[B] = mapPred[B](f.asInstanceOf[A => B], { case p => p })

    /** Maps the values with f, then gives each predicate to g */
    def mapPred[B](f: A => B, g: PartialFunction[P[_], P[_]]): P[B] = {
      val mapped = predicate match {
        case c: ConnectiveP[_] =>
          val copy     = c.clone().asInstanceOf[ConnectiveP[Any]]
          // g is applied inside each recursive call and again to the rebuilt connective, so it
          // sees the predicate tree bottom-up.
          val children = copy.getPredicates.asScala.map(p => new PredicateOpsDefs(p.asInstanceOf[P[A]]).mapPred(f, g).asInstanceOf[P[Any]])
          copy.getPredicates.clear()
          copy.getPredicates.addAll(children.asJava)
          copy
        case p =>
          val value = p.getValue match {
            // A collection value such as the one of within(1, 2) has f applied to each element and
            // becomes a Java list.
            case c: java.util.Collection[_] => c.asScala.map(v => f(v.asInstanceOf[A])).toList.asJava
            case v                          => f(v)
          }
          new P[Any](p.getBiPredicate.asInstanceOf[org.apache.tinkerpop.gremlin.process.traversal.PBiPredicate[Any, Any]], value)
      }
      // A predicate that g does not cover passes through unchanged.
      g.applyOrElse(mapped, (p: P[_]) => p).asInstanceOf[P[B]]
    }
  }
}

object PredicateOps extends PredicateOps
