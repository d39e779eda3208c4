/*
 * Turns a notification configuration into a notifier that calls a named function of the given
 * organisation. When the "enabled" key is false it returns a no-op DummyNotifier without opening a
 * transaction. Otherwise, in a read-only transaction, it parses the config, finds the enabled
 * function of that name owned by the organisation, checks its type, and builds a FunctionNotifier
 * from it. A failure at any of these steps yields a Failure instead.
 */
package org.cyvetra.thehive.enterprise.services.notification

import org.apache.tinkerpop.gremlin.process.traversal.P
import org.cyvetra.scalligraph.EntityId
import org.cyvetra.scalligraph.controllers.Capability
import org.cyvetra.scalligraph.models.Database
import org.cyvetra.scalligraph.services.config.ApplicationConfig
import org.cyvetra.thehive.enterprise.controllers.FunctionContext
import org.cyvetra.thehive.enterprise.services.FunctionSrv
import org.cyvetra.thehive.services._
import org.cyvetra.thehive.capabilities.EnterpriseCapabilitiesDefs.notificationFunction
import org.cyvetra.thehive.services.notification.notifiers.{DummyNotifier, Notifier, NotifierProvider, TemplateEngine}
import org.cyvetra.thehive.utils.EntityHelper
import play.api.Configuration

import scala.util.{Success, Try}

class FunctionNotifierProvider(
    functionContext: FunctionContext,
    functionSrv: FunctionSrv,
    templateEngine: TemplateEngine,
    db: Database,
    applicationConfig: ApplicationConfig,
    entityHelper: EntityHelper
) extends NotifierProvider
    with TheHiveOpsNoDeps
    with FunctionOpsNoDeps {
  override val name: String                         = "Function"
  override val requiredCapabilities: Set[Capability] = Set(Capability(notificationFunction))

  override def apply(organisationId: EntityId, config: Configuration): Try[Notifier] =
    // A missing "enabled" key counts as true.
    if (config.getOptional[Boolean]("enabled").getOrElse(true)) {
      // An absent version defaults to 1.
      val version = config.getOptional[Int]("version").getOrElse(1)
      db.roTransaction { implicit graph =>
        for {
          functionConfig <- config.getFromReads(FunctionNotifierConfig.reads)
          // Filtering on organisation id stops a same-named function of another organisation from
          // matching.
          function <-
            functionSrv
              .getByName(functionConfig.functionName)
              .has(_.organisationId, P.eq(organisationId))
              .enabled
              .getOrFail("Function")
          _ <- FunctionNotifier.checkFunctionType(function)
        } yield new FunctionNotifier(
          version,
          functionContext,
          functionSrv,
          functionConfig.functionName,
          templateEngine,
          db,
          applicationConfig,
          entityHelper
        )
      }
    } else Success(new DummyNotifier(name))
}
