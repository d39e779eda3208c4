/*
 * Serves the v1 describe endpoints: one returns every entity description keyed by label, the other
 * a single description by label. Both read a list built from the version-1 model descriptions and
 * cached under "describe.v1" for the configured duration.
 */
package org.cyvetra.thehive.controllers.v1

import org.cyvetra.scalligraph.NotFoundError
import org.cyvetra.scalligraph.controllers.{ActionWrapper, AuthCallableAction, BaseCtrl}
import org.cyvetra.scalligraph.services.config.ApplicationConfig
import org.cyvetra.scalligraph.utils.ConfigJson.durationFormat
import org.cyvetra.thehive.CapabilityEndpoint
import org.cyvetra.thehive.controllers.ModelDescription
import org.cyvetra.thehive.dto.v1.EntityDescription
import org.cyvetra.thehive.endpoints.v1.DescribeEndpoints
import play.api.cache.SyncCacheApi

import scala.concurrent.duration.Duration
import scala.util.{Failure, Success}

/** The description of the entities of the v1 API, from the model descriptions of version 1 (cached `describe.cache.expire`) */
class DescribeCtrl(
    withEndpoint: CapabilityEndpoint,
    cacheApi: SyncCacheApi,
    applicationConfig: ApplicationConfig,
    versionedModelDescriptions: => Seq[(Int, ModelDescription)]
) extends BaseCtrl {
  override lazy val actions: Seq[ActionWrapper[_, _]] = Seq(describeAll, describe)

  private val cacheExpireConfig = applicationConfig.item[Duration]("describe.cache.expire", "Custom fields refresh in describe")

  /** The same cache entry as the describe of SLA rules */
  def entityDescriptions: Seq[EntityDescription] =
    cacheApi.getOrElseUpdate("describe.v1", cacheExpireConfig.get) {
      // versionedModelDescriptions is by-name, so it is evaluated only on a cache miss, and the
      // collect drops the entries of every other version.
      versionedModelDescriptions.collect { case (1, desc) => desc.entityDescriptions }.flatten
    }

  val describeAll: AuthCallableAction[Unit, Map[String, EntityDescription]] =
    // If two descriptions share a label, toMap keeps the last one.
    withEndpoint(DescribeEndpoints.describeAll).auth(_ => Success(entityDescriptions.map(d => d.label -> d).toMap))

  val describe: AuthCallableAction[String, EntityDescription] =
    withEndpoint(DescribeEndpoints.describe).auth { request =>
      // A label that matches no description gives NotFoundError.
      entityDescriptions.find(_.label == request.body).fold[scala.util.Try[EntityDescription]](Failure(NotFoundError(s"Model ${request.body} not found")))(Success(_))
    }
}
