/*
 * Stores and reads two optional application settings, the orchestrator base URL and its JWT
 * signing key, through ApplicationConfig items. Setters trim the input and store it as Some, and
 * deletion stores None in both. Callers that only need the key can depend on the narrower trait
 * below.
 */
package org.cyvetra.thehive.flow.config

import cats.implicits._
import org.cyvetra.scalligraph.auth.AuthContext
import org.cyvetra.scalligraph.services.config.ApplicationConfig._
import org.cyvetra.scalligraph.services.config.{ApplicationConfig, ConfigItem}

import scala.util.Try

class OrchestratorConfigSrv(applicationConfig: ApplicationConfig) extends ForGettingOrchestratorSigningKey {

  private val urlConfig: ConfigItem[Option[String], Option[String]] =
    applicationConfig.optionItem[String]("flow.url", s"Orchestrator base URL")

  private val signingKeyConfig: ConfigItem[Option[String], Option[String]] =
    applicationConfig.optionItem[String]("flow.jwt_signing_key", s"Orchestrator JWT signing key")

  def getOrchestratorUrl: Option[String] = urlConfig.get

  override def getSigningKey: Option[String] = signingKeyConfig.get

  /**
   * Only checks that the Option is defined, so a stored blank string still counts as configured.
   */
  def isSigningKeyConfigured: Boolean = signingKeyConfig.get.nonEmpty

  def setOrchestratorUrl(value: String)(implicit ac: AuthContext): Try[Unit] = urlConfig.set(value.trim.some)

  def setSigningKey(value: String)(implicit ac: AuthContext): Try[Unit] = signingKeyConfig.set(value.trim.some)

  def deleteConfiguration()(implicit ac: AuthContext): Try[Unit] =
    // The key is cleared first; if that fails, its Failure is returned and the URL is left
    // unchanged.
    signingKeyConfig.set(None).flatMap(_ => urlConfig.set(None))

}

trait ForGettingOrchestratorSigningKey {
  def getSigningKey: Option[String]
}
