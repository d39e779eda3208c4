/*
 * Reads and writes two optional application configuration entries for the orchestrator: its base
 * URL and a JWT signing key. The narrow trait lets callers depend only on reading the key. Setters
 * trim the input and return the write outcome as a Try.
 */
package org.cyvetra.thehive.orchestrator.config

import cats.implicits.catsSyntaxOptionId
import org.cyvetra.scalligraph.auth.AuthContext
import org.cyvetra.scalligraph.services.config.{ApplicationConfig, ConfigItem}

import scala.util.Try

trait ForGettingOrchestratorSigningKey {
  def getSigningKey: Option[String]
}

class OrchestratorConfigSrv(applicationConfig: ApplicationConfig) extends ForGettingOrchestratorSigningKey {
  private val urlConfig: ConfigItem[Option[String], Option[String]]        = applicationConfig.optionItem[String]("orchestrator.url", "Orchestrator base URL")
  private val signingKeyConfig: ConfigItem[Option[String], Option[String]] = applicationConfig.optionItem[String]("orchestrator.jwt_signing_key", "Orchestrator JWT signing key")

  def getOrchestratorUrl: Option[String] = urlConfig.get

  def getSigningKey: Option[String] = signingKeyConfig.get
  /**
   * Tests whether the option holds a value; the key's content is not examined.
   */
  def isSigningKeyConfigured: Boolean = signingKeyConfig.get.nonEmpty

  /**
   * The value is always wrapped in Some, so these setters store a value and cannot clear an entry.
   */
  def setOrchestratorUrl(value: String)(implicit ac: AuthContext): Try[Unit] = urlConfig.set(value.trim.some)
  def setSigningKey(value: String)(implicit ac: AuthContext): Try[Unit]      = signingKeyConfig.set(value.trim.some)
}
