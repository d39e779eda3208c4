/*
 * Adds traversal steps on Action vertices. One follows the ActionContext edge to the entity a
 * responder ran on. Another keeps only the actions whose entity the user may see. A third pairs
 * each action and its entity with a value chosen by the caller.
 */
package org.cyvetra.thehive.connector.cortex.services

import org.cyvetra.scalligraph.auth.AuthContext
import org.cyvetra.scalligraph.models.Entity
import org.cyvetra.scalligraph.traversal.{Converter, Traversal}
import org.cyvetra.thehive.connector.cortex.models.{Action, ActionContext, RichAction}
import org.cyvetra.thehive.models.{Alert, Case, Log, Observable, Task}
import org.cyvetra.thehive.services.TheHiveOpsNoDeps

import java.util.{Map => JMap}

trait ActionOpsNoDeps extends TheHiveOpsNoDeps {

  implicit class ActionOpsNoDepsDefs(traversal: Traversal.V[Action]) {

    /** The entity the responder ran on */
    def context: Traversal[Product with Entity, org.apache.tinkerpop.gremlin.structure.Vertex, Converter[Product with Entity, org.apache.tinkerpop.gremlin.structure.Vertex]] =
      traversal.out[ActionContext].entity
  }
}

trait ActionOps extends ActionOpsNoDeps {

  implicit class ActionOpsDefs(traversal: Traversal.V[Action]) {

    /** The actions whose entity the user sees */
    def visible(implicit authContext: AuthContext): Traversal.V[Action] =
      // Only Case, Alert, Task, Log and Observable contexts are checked, so an action whose
      // context has any other label never passes the filter.
      traversal.filter(
        _.out[ActionContext]
          .or(
            _.v[Case].visible,
            _.v[Alert].visible,
            _.v[Task].visible,
            _.v[Log].visible,
            _.v[Observable].visible
          )
      )

    def richActionWithCustomRenderer[D, G, C <: Converter[D, G]](
        f: Traversal.V[Action] => Traversal[D, G, C]
    ): Traversal[(RichAction, D), JMap[String, Any], Converter[(RichAction, D), JMap[String, Any]]] =
      // Each action is projected into three values: the action, its context entity and the result
      // of f on that same action. The first two are then folded into a RichAction.
      traversal
        .project(_.by.by(_.context).by(f))
        .domainMap { case (action, context, d) => RichAction(action, context) -> d }
  }
}
