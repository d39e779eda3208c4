/*
 * Declares the graph-backed storage contract for LLM provider records: listing, saving, updating,
 * fetching by id and deleting. Every operation reports failure through Try.
 */
package org.cyvetra.thehive.orchestrator.providers

import org.cyvetra.scalligraph.auth.AuthContext
import org.cyvetra.scalligraph.traversal.Graph

import scala.util.Try

trait LlmProviders {
  def all(implicit graph: Graph): Try[List[LlmProvider]]

  def save(provider: LlmProvider)(implicit graph: Graph, authContext: AuthContext): Try[Unit]

  def update(provider: LlmProvider)(implicit graph: Graph, authContext: AuthContext): Try[Unit]

  /**
   * The Option result allows a lookup to succeed with no matching provider.
   */
  def get(providerId: String)(implicit graph: Graph, authContext: AuthContext): Try[Option[LlmProvider]]
  def delete(providerId: String)(implicit graph: Graph, authContext: AuthContext): Try[Unit]
}
