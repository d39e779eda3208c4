/*
 * Serves the portal's user lookups: the single get action, plus the query entry points listUser
 * and getUser. Each of them applies the visible filter of the caller's auth context. Results
 * become RichUser through withOrganisations, restricted to the caller's current organisation, and
 * are then converted to PortalOutputUser by toOutput from PortalConversion.
 */
package org.cyvetra.thehive.portal.controllers.v1

import org.cyvetra.scalligraph.EntityIdOrNameQueryParam
import org.cyvetra.scalligraph.auth.AuthContext
import org.cyvetra.scalligraph.controllers.{ActionWrapper, BaseCtrl}
import org.cyvetra.scalligraph.models.Database
import org.cyvetra.scalligraph.query.{ParamQuery, PublicProperties, Query, RangeQuery}
import org.cyvetra.scalligraph.traversal.Traversal
import org.cyvetra.thehive.CapabilityEndpoint
import org.cyvetra.thehive.controllers.v1.{OutputParam, Properties, QueryableCtrl, UserRenderer}
import org.cyvetra.thehive.models.{RichUser, User}
import org.cyvetra.thehive.portal.controllers.v1.PortalConversion._
import org.cyvetra.thehive.portal.endpoints.v1.PortalUserEndpoints
import org.cyvetra.thehive.services.{CustomFieldSrv, OrganisationSrv, TheHiveOps, UserSrv}

/** The users a portal user may see (those sharing one of its organisations): only their login, name and avatar */
class PortalUserCtrl(
    withEndpoint: CapabilityEndpoint,
    db: Database,
    properties: Properties,
    userSrv: UserSrv,
    override val organisationSrv: OrganisationSrv,
    override val customFieldSrv: CustomFieldSrv
) extends BaseCtrl
    with QueryableCtrl
    with UserRenderer
    with TheHiveOps {

  /**
   * Only get is registered as an action; queries reach the other entry points through
   * QueryableCtrl. Being lazy, the list is built on first use, after get has been initialised; a
   * plain val is set in declaration order and would read get while it is still null.
   */
  override lazy val actions: Seq[ActionWrapper[_, _]] = List(get)

  override val entityName: String                 = "user"
  override val publicProperties: PublicProperties = properties.user

  private def visibleUsers(traversal: Traversal.V[User], authContext: AuthContext): Traversal.V[User] = traversal.visible(authContext)

  private def output(traversal: Traversal.V[User], authContext: AuthContext): Traversal[RichUser, _, _] =
    traversal.withOrganisations(Some(authContext.organisation)).domainMap(_.richUser)

  override val initialQuery: Query =
    Query.init[Traversal.V[User]]("listUser", (graph, authContext) => visibleUsers(userSrv.startTraversal(graph), authContext))
  override def pageQuery: ParamQuery[OutputParam] =
    Query.page[OutputParam, Traversal.V[User]] {
      case OutputParam(from, to, _) => RangeQuery(from, to, false)((traversal: Traversal.V[User], authContext: AuthContext) => output(traversal, authContext))
    }
  override val outputQuery: Query = Query.outputWithContext[RichUser, Traversal.V[User]](output)
  override val getQuery: ParamQuery[EntityIdOrNameQueryParam] = Query.initWithParam[EntityIdOrNameQueryParam, Traversal.V[User]](
    "getUser",
    (param, graph, authContext) => visibleUsers(userSrv.get(param.idOrName)(graph), authContext)
  )

  val get =
    withEndpoint(PortalUserEndpoints.get)
      .authRoTransaction(db) { implicit request => implicit graph =>
        userSrv
          .get(request.body)
          .visible
          .withOrganisations(Some(request.organisation))
          .getOrFail("User")
          .map(_.richUser.toOutput)
      }
}
