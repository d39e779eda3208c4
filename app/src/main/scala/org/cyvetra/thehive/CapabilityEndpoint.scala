/*
 * Wraps tapir endpoints so that each call first checks the capabilities the endpoint declares in
 * its capability attribute against the current ones, then authenticates and runs the block. apply
 * gives a Builder whose only pre-check is that test, and build chains it with auth.
 */
package org.cyvetra.thehive

import org.cyvetra.scalligraph.AuthorizationError
import org.cyvetra.scalligraph.controllers._
import org.cyvetra.thehive.services.CapabilitySrv
import play.api.mvc.Request
import sttp.tapir.Endpoint

import scala.util.{Failure, Success, Try}

final class CapabilityEndpoint(val entrypoint: EntrypointWithEndpoint, capabilitySrv: CapabilitySrv) extends AuthCallableActionBuilder { ep =>

  private def capabilityCheck(endpoint: Endpoint[_, _, _, _, _]): Try[Unit] = {
    // When the endpoint has no capability attribute this is the empty set, which means there is no
    // requirement.
    val requiredCapabilities = endpoint.attribute(ScalligraphEndpoint.capabilityAttribute).getOrElse(Set.empty)
    val capabilities         = capabilitySrv.currentCapabilities()

    // Example: if {A, B} is required and {A} is current, the subset test fails and an
    // AuthorizationError is returned.
    val isOk = requiredCapabilities.isEmpty || requiredCapabilities.subsetOf(capabilities)
    if (isOk) Success(())
    else {
      // The method label falls back to GET when the endpoint declares none, and the trailing name
      // is empty when info.name is absent.
      val endpointName = s"${endpoint.method.map(_.method).getOrElse("GET")} ${endpoint.showPathTemplate()} - ${endpoint.info.name.getOrElse("")}"
      Failure(
        AuthorizationError(
          s"Invalid license for $endpointName. Required capabilities are ${requiredCapabilities.map(_.name).mkString(", ")}"
        )
      )
    }
  }

  def apply[In, Out](endpoint: Endpoint[_, In, _, Out, _]): entrypoint.Builder[In, Out] =
    // The lambda's ep parameter shadows the class's ep alias. The request is ignored, so the check
    // depends only on the endpoint's attribute.
    new entrypoint.Builder(endpoint, Seq((_: Request[_], ep: Endpoint[_, In, _, Out, _]) => capabilityCheck(ep)))

  override def build[In, Out](endpoint: Endpoint[_, In, _, Out, _])(block: AuthenticatedRequest[In] => Try[Out]): AuthCallableAction[In, Out] =
    apply(endpoint).auth(block)

}
