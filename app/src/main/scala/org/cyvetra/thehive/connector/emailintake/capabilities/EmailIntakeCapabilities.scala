/*
 * Defines two email intake capabilities, password and OAuth2, and gives each a quota from the
 * license plan and a usage counter based on the configured mailboxes.
 */
package org.cyvetra.thehive.connector.emailintake.capabilities

import org.cyvetra.scalligraph.controllers.Capability
import org.cyvetra.scalligraph.services.config.ApplicationConfig
import org.cyvetra.scalligraph.traversal.Graph
import org.cyvetra.thehive.connector.emailintake.models.config.EmailIntake
import org.cyvetra.thehive.licensing.LicensePlan

import scala.annotation.unused

object EmailIntakeCapabilities {
  private val passwordAuth = Capability("emailIntake.auth.password")
  private val oAuth2       = Capability("emailIntake.auth.oauth2")

  /**
   * Grants both capabilities whatever the plan holds.
   */
  def fromPlan(@unused plan: LicensePlan): Set[Capability] =
    Set(passwordAuth, oAuth2)

  def quotasFromPlan(plan: LicensePlan): Map[Capability, Int] =
    Map(
      passwordAuth -> plan.passwordAuthQuota,
      oAuth2       -> plan.oAuth2Quota
    )

  def quotaChecker(appConfig: => ApplicationConfig): Map[Capability, Graph => Int] = {
    // The value fetched here is captured by both counters, which ignore their Graph argument.
    val emailIntakeConfig = appConfig.item[EmailIntake]("emailIntake", "Email Intake service configuration").get

    // Each mailbox config is counted under exactly one capability, chosen by its OAuth2Enabled
    // flag; for example, three configs with one OAuth2 mailbox give password 2 and oAuth2 1.
    Map(
      passwordAuth -> ((_: Graph) => emailIntakeConfig.configs.count(c => !c.mailbox.OAuth2Enabled)),
      oAuth2       -> ((_: Graph) => emailIntakeConfig.configs.count(_.mailbox.OAuth2Enabled))
    )
  }
}
