/*
 * Declares the two administrative GDPR endpoints under /admin/gdpr: a POST that starts the cleanup
 * and a GET that returns the date of the next scheduled run. Both require the managePlatform
 * permission. Only the run endpoint also requires the cleanGDPR capability, so the scheduling date
 * stays readable on an instance that lacks it.
 */
package org.cyvetra.thehive.endpoints.v1

import org.cyvetra.scalligraph.controllers.Capability
import org.cyvetra.thehive.capabilities.TheHiveCapabilitiesDefs
import org.cyvetra.thehive.dto.Permissions
import org.cyvetra.thehive.dto.v1.OutputGDPRScheduling
import sttp.model.StatusCode

object GDPREndpoints extends V1Endpoints {
  val tag = "GDPR"

  /**
   * The cleanup runs in the background: the answer does not wait for it.
   */
  val runNow: AuthenticatedEndpoint[Unit, Unit] = secureEndpoint
    .tag(tag)
    .name("Run GDPR cleanup")
    .summary("Run the GDPR cleanup now")
    .description(
      """Starts the GDPR cleanup without waiting for its next scheduled
        |run: cases, alerts and audit log entries older than the configured
        |retention are deleted or anonymized.
        |
        |Required permissions: `managePlatform`. Call it
        |with the `X-Organisation: admin` header to target the `admin`
        |organization.
        |
        |Required license: Platinum or One
        |""".stripMargin
    )
    .requireCapability(Capability(TheHiveCapabilitiesDefs.cleanGDPR))
    .requirePermission(Permissions.managePlatform)
    .in("admin" / "gdpr" / "run")
    .post
    .out(statusCode(StatusCode.NoContent).description("Success"))

  /**
   * It has no capability requirement, so a caller with managePlatform gets an answer here even
   * where runNow is refused for lack of cleanGDPR. It takes no input and answers with an
   * OutputGDPRScheduling body.
   */
  val nextScheduling: AuthenticatedEndpoint[Unit, OutputGDPRScheduling] = secureEndpoint
    .tag(tag)
    .name("Get GDPR scheduling")
    .summary("Get the date of the next GDPR cleanup")
    .description(
      """Returns the date of the next scheduled GDPR cleanup.
        |
        |Required permissions: `managePlatform`. Call it
        |with the `X-Organisation: admin` header to target the `admin`
        |organization.
        |""".stripMargin
    )
    .requirePermission(Permissions.managePlatform)
    .in("admin" / "gdpr" / "scheduling")
    .get
    .out(jsonBody[OutputGDPRScheduling].description("Success"))
}
