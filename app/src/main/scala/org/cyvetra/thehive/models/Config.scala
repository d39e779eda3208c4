package org.cyvetra.thehive.models

import org.cyvetra.scalligraph.models._
import play.api.libs.json.JsValue

/** A setting of an organisation or a user; a protected one is only changed by administrators */
case class Config(name: String, @NoIndex definition: JsValue, isProtected: Boolean = false)

object Config extends HasModel {
  val model: Model.Vertex[Config] = Model.vertex[Config]
}

case class OrganisationConfig()
object OrganisationConfig extends HasModel { val model: Model.Edge[OrganisationConfig] = Model.edge[OrganisationConfig] }

case class UserConfig()
object UserConfig extends HasModel { val model: Model.Edge[UserConfig] = Model.edge[UserConfig] }
