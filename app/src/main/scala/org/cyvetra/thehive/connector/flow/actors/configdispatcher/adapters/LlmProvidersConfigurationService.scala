/*
 * Reads the stored LLM providers inside a read-only graph transaction and converts them for
 * dispatch. Change subscription is handed straight to the providers service.
 */
package org.cyvetra.thehive.connector.flow.actors.configdispatcher.adapters

import org.cyvetra.scalligraph.models.Database
import org.cyvetra.thehive.connector.flow.actors.configdispatcher.LlmProvidersConfiguration
import org.cyvetra.thehive.connector.flow.actors.configdispatcher.ports.ForGettingLlmProvidersConfiguration
import org.cyvetra.thehive.flow.providers.LlmProvidersSrv
import play.api.Logger

import scala.util.{Failure, Success}

class LlmProvidersConfigurationService(db: Database, llmProvidersSrv: LlmProvidersSrv) extends ForGettingLlmProvidersConfiguration {
  private val logger: Logger = Logger(getClass)

  override def config: Option[LlmProvidersConfiguration] =
    // The transaction result is a Try. A failed read is logged and becomes None, so a read error
    // looks like absent configuration rather than being thrown.
    db.roTransaction { implicit graph =>
      llmProvidersSrv.getLLMProviders
    } match {
      case Success(providers) =>
        // An empty provider list still yields Some with an empty list.
        Some(LlmProvidersConfiguration(providers.map(Conversion.convertLlmProvider)))

      case Failure(error) =>
        logger.warn("Unable to read the LLM providers to dispatch to the orchestrator", error)
        None
    }

  override def onChange(callback: () => Unit): Unit =
    llmProvidersSrv.onProvidersChange(callback)
}
