package org.cyvetra.thehive.services

import org.apache.tinkerpop.gremlin.process.traversal.P
import org.cyvetra.scalligraph.EntityIdOrName
import org.cyvetra.scalligraph.auth.AuthContext
import org.cyvetra.scalligraph.traversal.Traversal
import org.cyvetra.thehive.models.{Function, FunctionMode}

/** Operations on traversals of the functions (the JavaScript functions of the organisations) */
trait FunctionOpsNoDeps extends TheHiveOpsNoDeps {

  implicit class FunctionOpsDefs(traversal: Traversal.V[Function]) {
    def get(idOrName: EntityIdOrName): Traversal.V[Function] = idOrName.fold(traversal.getByIds(_), getByName)
    def getByName(name: String): Traversal.V[Function]       = traversal.has(_.name, name)

    /** The functions of the organisation of the request */
    def visible(implicit authContext: AuthContext): Traversal.V[Function] =
      currentOrganisationId(traversal).fold(traversal.empty)(id => traversal.hasEq(_.organisationId, id))

    /** The functions that may run (every mode but Disabled) */
    def enabled: Traversal.V[Function] = traversal.has(_.mode, P.neq[FunctionMode](FunctionMode.Disabled))
  }
}
