/*
 * Defines the enterprise graph schema and its upgrade path. The model list is built at runtime:
 * the package is scanned for concrete HasModel classes, and the model is read from the module that
 * Scala reflection resolves for each class. The mixed-in evolution traits supply version-specific
 * operations, which are chained in version order. Work done through the schema runs under the
 * local system auth context.
 */
package org.cyvetra.thehive.enterprise.models

import java.lang.reflect.Modifier

import org.reflections.Reflections
import org.reflections.util.ConfigurationBuilder
import org.cyvetra.scalligraph.auth.AuthContext
import org.cyvetra.scalligraph.models._
import org.cyvetra.thehive.enterprise.models.evolutions._
import org.cyvetra.thehive.services.LocalUserSrv
import play.api.Logger

import scala.jdk.CollectionConverters._
import scala.util.Try

object EnterpriseSchemaDefinition extends Schema with UpdatableSchema with V4_2_0 with V5_0_0 with V5_1_0 with V5_2_0 with V5_3_0 with V5_4_0 with V5_5_0 {
  lazy val logger: Logger = Logger(getClass)
  val name: String        = "thehive-enterprise"
  // Takes the model from the companion object of each concrete HasModel class of this package
  override def modelList: Seq[Model] = {
    // Since modelList is a def, each call filters the scan results again and rebuilds the list.
    val mirror = scala.reflect.runtime.universe.runtimeMirror(getClass.getClassLoader)
    reflectionClasses
      .getSubTypesOf(classOf[HasModel])
      .asScala
      .filterNot(c => Modifier.isAbstract(c.getModifiers))
      .filter(_.getPackageName.startsWith("org.cyvetra.thehive.enterprise.models")) // the scan reaches every model of the shared class directory
      .map(modelClass =>
        mirror.reflectModule(mirror.classSymbol(modelClass).companion.companion.asModule)
          .instance
          .asInstanceOf[HasModel]
          .model
      )
      .toSeq
  }
  /**
   * Lazy, so the classpath scan runs only when modelList first needs it; the scanner keeps every
   * subtype result, and modelList does the filtering.
   */
  lazy val reflectionClasses: Reflections =
    new Reflections(
      new ConfigurationBuilder()
        .forPackages("org.cyvetra.thehive.enterprise.models")
        .addClassLoaders(getClass.getClassLoader)
        .setExpandSuperTypes(true)
        .setScanners(org.reflections.scanners.Scanners.SubTypes.filterResultsBy(_ => true))
    )
  /**
   * Each evolution maps Operations to Operations, so andThen applies them left to right starting
   * from Operations(this); a newer version belongs at the end of the chain.
   */
  val operations: Operations = (evolutionV4_2_0 andThen evolutionV5_0_0 andThen evolutionV5_0_4 andThen evolutionsV5_0_13 andThen evolutionV5_0_18 andThen evolutionV5_1_0 andThen evolutionV5_2_0 andThen evolutionV5_3_0 andThen evolutionV5_4_0 andThen evolutionV5_5_0)(Operations(this))

  override def withAuthContext[A](body: AuthContext => Try[A]): Try[A] = LocalUserSrv.systemAuthContext(body)
}
