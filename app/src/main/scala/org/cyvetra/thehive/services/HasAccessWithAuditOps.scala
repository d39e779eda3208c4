/*
 * Projects each HasAccessWithAudit vertex into an AuditVisibility built from its organisation ids,
 * access and access users.
 */
package org.cyvetra.thehive.services

import java.util.{Map => JMap}

import org.apache.tinkerpop.gremlin.structure.Vertex
import org.cyvetra.scalligraph.traversal.TraversalOps._
import org.cyvetra.scalligraph.traversal.{Converter, Traversal}
import org.cyvetra.thehive.services.audits.AuditVisibility

object HasAccessWithAuditOps {

  implicit class HasAccessWithAuditOpsDefs[HA <: HasAccessWithAudit](traversal: Traversal[HA, Vertex, Converter[HA, Vertex]]) {

    def auditVisibility: Traversal[AuditVisibility, JMap[String, Any], Converter[AuditVisibility, JMap[String, Any]]] =
      traversal
        .project(
          _.by(_.value(_.organisationIds).fold)
            .by(_.value(_.access).option)
            .by(_.value(_.accessUsers).fold)
        )
        .domainMap {
          // fold turns missing multi-valued properties into empty lists, while option yields None
          // for a missing access, which becomes organisation access here.
          case (orgIds, access, accessUsers) =>
            AuditVisibility(orgIds.toSet, access.getOrElse(HasAccess.defaultAccess), accessUsers.toSet)
        }
  }
}
