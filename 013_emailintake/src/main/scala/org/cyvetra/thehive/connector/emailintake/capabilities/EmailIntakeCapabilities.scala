/*
 * Defines two email intake capabilities, password and OAuth2 mailbox authentication, and maps
 * license plans to the capabilities they grant, their quota values and counters of configured
 * mailboxes.
 */
package org.cyvetra.thehive.connector.emailintake.capabilities

import org.cyvetra.scalligraph.controllers.Capability
import org.cyvetra.scalligraph.services.config.ApplicationConfig
import org.cyvetra.scalligraph.traversal.Graph
import org.cyvetra.thehive.connector.emailintake.models.config.EmailIntake
import org.cyvetra.thehive.licensing.LicensePlan

import scala.annotation.unused

object EmailIntakeCapabilities {
  private val passwordAuth                   = Capability("emailIntake.auth.password")
  private val oAuth2                         = Capability("emailIntake.auth.oauth2")
  val availableLicense: Set[LicensePlan]     = Set(LicensePlan.Gold, LicensePlan.Platinum)

  /**
   * The plan is ignored, so every plan gets both capabilities and only the quotas differ.
   */
  def fromPlan(@unused plan: LicensePlan): Set[Capability] = Set(passwordAuth, oAuth2)

  def quotasFromPlan(plan: LicensePlan): Map[Capability, Int] = plan match {
    case LicensePlan.Gold     => Map(passwordAuth -> -1, oAuth2 -> 0)
    case LicensePlan.Platinum => Map(passwordAuth -> -1, oAuth2 -> -1)
    case _                    => Map(passwordAuth -> 0, oAuth2 -> 0)
  }

  /**
   * The configuration is read once, when this is called, and every counter ignores its Graph. A
   * mailbox with OAuth2Enabled false counts toward password, so each mailbox is counted exactly
   * once.
   */
  def quotaChecker(appConfig: => ApplicationConfig): Map[Capability, Graph => Int] = {
    val emailIntakeConfig = appConfig.item[EmailIntake]("emailIntake", "Email Intake service configuration").get

    Map(
      passwordAuth -> (_ => emailIntakeConfig.configs.count(c => !c.mailbox.OAuth2Enabled)),
      oAuth2       -> (_ => emailIntakeConfig.configs.count(_.mailbox.OAuth2Enabled))
    )
  }
}
