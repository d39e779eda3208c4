/*
 * Describes who makes a request: PreAuthContext holds the user, organisation, permissions, scopes
 * and flags, and AuthContext adds the request id. Changes produce new contexts instead of
 * mutating. AuthContext.apply puts the request id under the MDC key "request" while its body runs.
 */
package org.cyvetra.scalligraph.auth

import org.cyvetra.scalligraph.EntityIdOrName
import org.slf4j.MDC

import java.util.UUID

/**
 * Who makes a request, in which organisation, with which permissions and scopes, before the request
 * gets its id.
 */
trait PreAuthContext {
  def userId: String
  def userName: String
  def organisation: EntityIdOrName
  def permissions: Set[Permission]
  def scopes: Set[Scope]
  def isMFAConfigurationRequired: Boolean
  def isSystem: Boolean = false

  def isPermitted(permission: Permission): Boolean = permissions.contains(permission)
  def hasScope(scope: Scope): Boolean              = scopes.contains(scope)

  /**
   * Returns a new PreAuthContext that keeps the user and flags; AuthContext overrides it to keep
   * its request id.
   */
  def changeOrganisation(newOrganisation: EntityIdOrName, newPermissions: Set[Permission], newScopes: Set[Scope]): PreAuthContext =
    PreAuthContext(userId, userName, newOrganisation, newPermissions, newScopes, isMFAConfigurationRequired, isSystem)

  /**
   * Not overridden in AuthContext, so on an AuthContext this returns a PreAuthContext without a
   * request id.
   */
  def setMFAConfigurationRequired(required: Boolean): PreAuthContext =
    PreAuthContext(userId, userName, organisation, permissions, scopes, required, isSystem)
}

object PreAuthContext {
  private case class PreAuthContextImpl(
      userId: String,
      userName: String,
      organisation: EntityIdOrName,
      permissions: Set[Permission],
      scopes: Set[Scope],
      isMFAConfigurationRequired: Boolean,
      override val isSystem: Boolean
  ) extends PreAuthContext

  def apply(
      userId: String,
      userName: String,
      organisation: EntityIdOrName,
      permissions: Set[Permission],
      scopes: Set[Scope],
      isMFAConfigurationRequired: Boolean = false,
      isSystem: Boolean = false
  ): PreAuthContext = PreAuthContextImpl(userId, userName, organisation, permissions, scopes, isMFAConfigurationRequired, isSystem)
}

/** The context of a request: who makes it, and the request id that its logs carry. */
trait AuthContext extends PreAuthContext {
  def requestId: String

  /**
   * Rewraps the changed context with the same request id, so the logs keep it.
   */
  override def changeOrganisation(newOrganisation: EntityIdOrName, newPermissions: Set[Permission], newScopes: Set[Scope]): AuthContext =
    AuthContext.fromPreAuthContext(super.changeOrganisation(newOrganisation, newPermissions, newScopes), requestId)
}

/** Marks the context of the system itself, used by background jobs. */
trait CallbackAuthContext

object AuthContext {
  /**
   * Delegates every field to pre, so the request id is the only state of its own.
   */
  private case class AuthContextImpl(pre: PreAuthContext, requestId: String) extends AuthContext {
    override def userId: String                      = pre.userId
    override def userName: String                    = pre.userName
    override def organisation: EntityIdOrName        = pre.organisation
    override def permissions: Set[Permission]        = pre.permissions
    override def scopes: Set[Scope]                  = pre.scopes
    override def isMFAConfigurationRequired: Boolean = pre.isMFAConfigurationRequired
    override def isSystem: Boolean                   = pre.isSystem
  }

  def fromPreAuthContext(pre: PreAuthContext, requestId: String): AuthContext =
    pre match {
      // A context that already has this request id is returned as is; one with another id is
      // wrapped, and its fields are read through the wrapper.
      case a: AuthContext if a.requestId == requestId => a
      case _                                          => AuthContextImpl(pre, requestId)
    }

  /**
   * The first eight characters of a random UUID string, a short id for logs that is not guaranteed
   * to be unique.
   */
  def newRequestId(): String = UUID.randomUUID().toString.take(8)

  /** Runs body with a new request id, which the logs of body carry. */
  def apply[A](pre: PreAuthContext)(body: AuthContext => A): A = {
    val requestId = newRequestId()
    // The outer request id is saved and restored after body, so nested calls leave the outer id in
    // place; if there was none, the key is removed.
    val previous  = Option(MDC.get("request"))
    MDC.put("request", requestId)
    try body(fromPreAuthContext(pre, requestId))
    finally previous.fold(MDC.remove("request"))(MDC.put("request", _))
  }
}
