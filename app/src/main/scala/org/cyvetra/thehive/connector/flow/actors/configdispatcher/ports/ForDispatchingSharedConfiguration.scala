/*
 * Port that sends a configuration payload to the orchestrator named by the connection settings,
 * completing asynchronously with an integer.
 */
package org.cyvetra.thehive.connector.flow.actors.configdispatcher.ports

import org.cyvetra.thehive.connector.flow.actors.configdispatcher.Configuration

import scala.concurrent.Future

trait ForDispatchingSharedConfiguration {
  def dispatch(connectionConfig: OrchestratorConnectionConfiguration, payload: Configuration): Future[Int]
}
