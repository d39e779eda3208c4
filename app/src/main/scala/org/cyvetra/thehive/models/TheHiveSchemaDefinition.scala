/*
 * Assembles the core schema: modelList finds every HasModel companion in the models package by
 * reflection, and operations chains the database evolutions in version order, 5.6.0 through 6.0.0,
 * then a last step that gives the initial administrator a role. Each step receives the Operations
 * built so far and returns it extended, so the andThen order is the order in which the steps are
 * recorded.
 */
package org.cyvetra.thehive.models

import org.cyvetra.scalligraph.auth.AuthContext
import org.cyvetra.scalligraph.models._
import org.cyvetra.thehive.models.evolution.{V5_6_0, V5_7_0, V5_8_0, V6_0_0}
import org.cyvetra.thehive.services.LocalUserSrv
import org.reflections.Reflections
import org.reflections.util.ConfigurationBuilder
import play.api.Logger

import java.lang.reflect.Modifier
import scala.jdk.CollectionConverters._
import scala.util.Try

/** The models of the core and the evolutions that bring an older database up to date, in order. */
object TheHiveSchemaDefinition extends Schema with UpdatableSchema with V5_6_0 with V5_7_0 with V5_8_0 with V6_0_0 {
  lazy val logger: Logger = Logger(getClass)
  val name: String        = "core"

  /**
   * Only classes whose package is exactly the models package and that are not abstract are kept,
   * so sub-packages such as evolution and traits are skipped; each is read through its static
   * MODULE$ field, which only Scala objects have, so getField throws for any other kind of class.
   */
  override lazy val modelList: Seq[Model] =
    new Reflections(
      new ConfigurationBuilder()
        .forPackages("org.cyvetra.thehive.models")
        .addClassLoaders(getClass.getClassLoader)
        .setExpandSuperTypes(true)
        .setScanners(org.reflections.scanners.Scanners.SubTypes.filterResultsBy(_ => true))
    ).getSubTypesOf(classOf[HasModel])
      .asScala
      .filter(c => c.getPackageName == "org.cyvetra.thehive.models" && !Modifier.isAbstract(c.getModifiers))
      .map(c => c.getField("MODULE$").get(null).asInstanceOf[HasModel].model)
      .toSeq

  val operations: Operations = (evolutionV5_6_0 andThen evolutionV5_7_0 andThen evolutionV5_8_0 andThen evolutionV6_0_0 andThen initialRoles)(Operations(this))

  /** Gives the administrator of the initial data the admin profile in the administration organisation, when it has no role */
  private def initialRoles: Operations => Operations =
    _.dbOperation[Database]("Add the administrator to the administration organisation") { db =>
      withAuthContext { authContext =>
        db.tryTransaction { graph =>
          Try {
            for {
              user         <- graph.V[User]().has(_.login, User.init.login).headOption()
              // This guard makes the step do nothing once the user has any role, so running it
              // again adds no second role; a missing user, organisation or profile likewise leaves
              // the graph untouched.
              if !graph.V[User](user._id).out[UserRole].exists()
              organisation <- graph.V[Organisation]().has(_.name, Organisation.administration.name).headOption()
              profile      <- graph.V[Profile]().has(_.name, Profile.admin.name).headOption()
            } {
              val role = db.createVertex(graph, authContext, Role.model, Role())
              db.createEdge(graph, authContext, UserRole.model, UserRole(), user, role)
              db.createEdge(graph, authContext, RoleOrganisation.model, RoleOrganisation(), role, organisation)
              db.createEdge(graph, authContext, RoleProfile.model, RoleProfile(), role, profile)
            }
          }
        }
      }
    }

  /**
   * Schema operations run under the system auth context of LocalUserSrv.
   */
  override def withAuthContext[A](body: AuthContext => Try[A]): Try[A] = LocalUserSrv.systemAuthContext(body)
}
