/*
 * Builds endpoint guards that allow or reject a request depending on whether a feature is active
 * in FeatureManager. A rejection is a NotFoundError carrying the request path, so a gated endpoint
 * answers as if it did not exist. The endpoint argument is ignored.
 */
package org.cyvetra.thehive.controllers
import org.cyvetra.scalligraph.NotFoundError
import org.cyvetra.thehive.services.features.{Feature, FeatureManager}
import play.api.mvc.Request
import sttp.tapir.Endpoint

import scala.util.{Failure, Success, Try}

class FeatureCheck(featureManager: FeatureManager) {
  type EndpointCheck = (Request[_], Endpoint[_, _, _, _, _]) => Try[Unit]

  def featureIsEnabled(feature: Feature): EndpointCheck =
    (request: Request[_], _: Endpoint[_, _, _, _, _]) =>
      if (featureManager.isActive(feature)) Success(())
      else Failure(NotFoundError(request.path))

  def featureIsDisabled(feature: Feature): EndpointCheck =
    (request: Request[_], _: Endpoint[_, _, _, _, _]) =>
      // This is the inverse of featureIsEnabled: a request passes only while the feature is
      // inactive.
      if (featureManager.isActive(feature)) Failure(NotFoundError(request.path))
      else Success(())
}
