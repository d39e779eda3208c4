/*
 * Declares the storage operations for LLM provider records, each run against an implicit graph and
 * returning Try so that failures are values, not exceptions.
 */
package org.cyvetra.thehive.flow.providers

import org.cyvetra.scalligraph.auth.AuthContext
import org.cyvetra.scalligraph.traversal.Graph

import scala.util.Try

trait LlmProviders {
  def all(implicit graph: Graph): Try[List[LlmProvider]]

  def save(provider: LlmProvider)(implicit graph: Graph, authContext: AuthContext): Try[Unit]

  def update(provider: LlmProvider)(implicit graph: Graph, authContext: AuthContext): Try[Unit]

  /**
   * The Option inside Try separates a missing provider (None) from a failed lookup (Failure).
   */
  def get(providerId: String)(implicit graph: Graph, authContext: AuthContext): Try[Option[LlmProvider]]

  def delete(providerId: String)(implicit graph: Graph, authContext: AuthContext): Try[Unit]
}
