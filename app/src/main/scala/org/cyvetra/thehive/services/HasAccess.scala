package org.cyvetra.thehive.services

import org.apache.tinkerpop.gremlin.process.traversal.P
import org.cyvetra.scalligraph.query.{AndFilter, BasicExistenceFilter, BasicFilter, InputFilter, OrFilter}
import org.cyvetra.thehive.models.Access

/**
 * An entity that not every user of its organisations may see: `access` says who may, `accessUsers`
 * names the users when the access is limited to some of them.
 */
trait HasAccess extends Product {
  val access: Option[Access]
  val accessUsers: Set[String]

  def accessWithDefault: Access = access.getOrElse(HasAccess.defaultAccess)
  def isExternal: Boolean       = Access.isExternal(accessWithDefault)

  /**
   * The access of an entity created in this one (a comment in a case): the same audience when it
   * is external and this one is too, the same users when this one is restricted to some, else its
   * organisations.
   */
  def accessForEntity(external: Boolean): (Access, Set[String]) =
    accessWithDefault match {
      case a if external && Access.isExternal(a) => a -> accessUsers
      case Access.UserAccess                     => Access.UserAccess -> accessUsers
      case _                                     => Access.OrganisationAccess -> Set.empty
    }
}

object HasAccess {
  /**
   * Applied when a record stores no access value; the internal filter likewise lets every internal
   * user see records without one.
   */
  val defaultAccess: Access          = Access.OrganisationAccess
  val defaultAccessUsers: Set[String] = Set.empty

  /**
   * External users see only records opened to external access; internal users see everything
   * except user-restricted records that do not list them.
   */
  def visibleFilterForAccess[T <: HasAccess](userId: String, userIsExternal: Boolean): InputFilter =
    if (userIsExternal) visibleFilterExternalUser[T](userId)
    else visibleFilterInternalUser[T](userId)

  // external access granted to this user, or access granted to all external users
  private def visibleFilterExternalUser[T <: HasAccess](userId: String): InputFilter =
    OrFilter(
      Seq(
        AndFilter(
          BasicFilter.of[T].forFieldWithPredicate(_.access, P.eq(Access.ExternalAccess)),
          BasicFilter.of[T].forField(_.accessUsers, userId)
        ),
        BasicFilter.of[T].forFieldWithPredicate(_.access, P.eq(Access.AllExternalAccess))
      )
    )

  // no access set, access other than user access, or user listed in the access users
  private def visibleFilterInternalUser[T <: HasAccess](userId: String): InputFilter =
    // The accessUsers branch needs no access check: any access other than UserAccess already
    // matches the second branch.
    OrFilter(
      Seq(
        BasicExistenceFilter.of[T].notExists(_.access),
        BasicFilter.of[T].forFieldWithPredicate(_.access, P.neq(Access.UserAccess)),
        BasicFilter.of[T].forField(_.accessUsers, userId)
      )
    )
}
