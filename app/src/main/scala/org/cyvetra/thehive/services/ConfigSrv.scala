/*
 * Keeps named JSON settings as Config vertices linked to an organisation or a user. It exposes
 * them as config contexts for the organisation or the user of the request. Reads follow the
 * owner's outgoing config edges and take the first setting with the name. Writes update that
 * setting in place, or create it and link it to the owner. Each context call opens its own
 * transaction, a read-only one for gets.
 */
package org.cyvetra.thehive.services

import org.cyvetra.scalligraph.auth.AuthContext
import org.cyvetra.scalligraph.models.{Database, Entity}
import org.cyvetra.scalligraph.services.config.ConfigContext
import org.cyvetra.scalligraph.services.{EdgeSrv, VertexSrv}
import org.cyvetra.scalligraph.traversal.{Graph, Traversal}
import org.cyvetra.scalligraph.EntityIdOrName
import org.cyvetra.thehive.models._
import play.api.libs.json.JsValue

import scala.util.Try

/** The settings of the organisations and of the users, stored in the graph */
class ConfigSrv(organisationSrv: => OrganisationSrv, userSrv: => UserSrv) extends VertexSrv[Config] with TheHiveOpsNoDeps {
  val organisationConfigSrv = new EdgeSrv[OrganisationConfig, Organisation, Config]
  val userConfigSrv         = new EdgeSrv[UserConfig, User, Config]

  /**
   * owner is a function because getOrFail spends the traversal, so a fresh one is built to look
   * for the existing setting. A missing owner fails before anything is written. A new setting is
   * linked through link, and a failed link fails the write.
   */
  private def setValue[O <: Product](owner: () => Traversal.V[O], configs: Traversal.V[O] => Traversal.V[Config], name: String, value: JsValue)(
      link: (O with Entity, Config with Entity) => Try[Any]
  )(implicit graph: Graph, authContext: AuthContext): Try[Config with Entity] =
    owner().getOrFail("Owner").flatMap { o =>
      // When several settings share the name, only the first one found is updated.
      configs(owner()).has(_.name, name).headOption() match {
        case Some(config) => get(config).update(_.definition, value).getOrFail("Config")
        case None         => createEntity(Config(name, value)).flatMap(config => link(o, config).map(_ => config))
      }
    }

  object organisation {
    def getConfigValue(organisation: EntityIdOrName, name: String)(implicit graph: Graph): Option[Config with Entity] =
      organisationSrv.get(organisation).out[OrganisationConfig].v[Config].has(_.name, name).headOption()

    def setConfigValue(organisation: EntityIdOrName, name: String, value: JsValue)(implicit graph: Graph, authContext: AuthContext): Try[Config with Entity] =
      setValue[Organisation](() => organisationSrv.get(organisation), _.out[OrganisationConfig].v[Config], name, value)(organisationConfigSrv.create(OrganisationConfig(), _, _))
  }

  object user {
    def configs(login: String)(implicit graph: Graph): Traversal.V[Config] = userSrv.getByName(login).out[UserConfig].v[Config]

    def getConfigValue(login: String, name: String)(implicit graph: Graph): Option[Config with Entity] =
      configs(login).has(_.name, name).headOption()

    def setConfigValue(login: String, name: String, value: JsValue)(implicit graph: Graph, authContext: AuthContext): Try[Config with Entity] =
      setValue[User](() => userSrv.getByName(login), _.out[UserConfig].v[Config], name, value)(userConfigSrv.create(UserConfig(), _, _))
  }
}

/** The settings of the organisation of the request */
class OrganisationConfigContext(db: Database, configSrv: ConfigSrv) extends ConfigContext[AuthContext] {
  override def getValue(authContext: AuthContext, path: String): Option[JsValue] =
    // A missing organisation or setting gives None, not an error.
    db.roTransaction(implicit graph => configSrv.organisation.getConfigValue(authContext.organisation, path).map(_.definition))

  override def setValue(authContext: AuthContext, path: String, value: JsValue): Try[Unit] =
    // The auth context is passed explicitly because only the graph is implicit here, and the
    // stored setting is dropped to Unit.
    db.tryTransaction(implicit graph => configSrv.organisation.setConfigValue(authContext.organisation, path, value)(graph, authContext).map(_ => ()))
}

/** The settings of the user of the request */
class UserConfigContext(db: Database, configSrv: ConfigSrv) extends ConfigContext[AuthContext] {
  override def getValue(authContext: AuthContext, path: String): Option[JsValue] =
    // The user id from the auth context is the login used for the lookup.
    db.roTransaction(implicit graph => configSrv.user.getConfigValue(authContext.userId, path).map(_.definition))

  override def setValue(authContext: AuthContext, path: String, value: JsValue): Try[Unit] =
    db.tryTransaction(implicit graph => configSrv.user.setConfigValue(authContext.userId, path, value)(graph, authContext).map(_ => ()))
}
