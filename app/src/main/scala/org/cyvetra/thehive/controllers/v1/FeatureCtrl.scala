/*
 * Exposes feature flags through the v1 endpoints: an anonymous listing of each feature's enabled
 * state, and authenticated actions that enable or disable the single feature named in the request
 * body.
 */
package org.cyvetra.thehive.controllers.v1

import org.cyvetra.scalligraph.controllers._
import org.cyvetra.thehive.endpoints.v1.FeatureEndpoints
import org.cyvetra.thehive.services.features.FeatureManager

import scala.util.Success

class FeatureCtrl(withEndpoint: EntrypointWithEndpoint, featureManager: FeatureManager) extends BaseCtrl {

  val listFeatures: AnonymousAction[Unit, Map[String, Boolean]] =
    withEndpoint
      .apply(FeatureEndpoints.listFeatures)
      .apply(_ => Success(featureManager.getState.map { case (k, v) => k -> v.enabled }))

  val activate: AuthCallableAction[String, Unit] =
    withEndpoint
      .apply(FeatureEndpoints.activateFeature)
      .auth(request => featureManager.enable(request.body))

  val deactivate: AuthCallableAction[String, Unit] =
    withEndpoint
      .apply(FeatureEndpoints.deactivateFeature)
      .auth(request => featureManager.disable(request.body))

  override def actions: Seq[ActionWrapper[_, _]] = List(listFeatures, activate, deactivate)
}
