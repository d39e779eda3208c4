/*
 * Holds the settings for the Elasticsearch audit index and reads them from a Play configuration
 * subtree.
 */
package org.cyvetra.thehive.services.audits

import play.api.Configuration

import scala.concurrent.duration.{DurationInt, FiniteDuration}
import scala.util.Try

case class ElasticsearchAuditConfig(
    indexName: String,
    requestTimeout: FiniteDuration,
    healthRequestTimeout: FiniteDuration,
    numberOfReplicas: Option[Int],
    numberOfShards: Option[Int],
    rolloverMaxAge: Option[String],
    rolloverMaxSize: Option[String],
    maxAgeAfterDelete: Option[String]
)

object ElasticsearchAuditConfig {

  /**
   * Only index-name is required, and a missing or wrongly typed key turns the whole result into a
   * Failure. The request timeout defaults to 20 seconds and the health-request timeout to 30.
   * Replica, shard, rollover and delete settings stay None when absent.
   */
  def fromConfig(configuration: Configuration): Try[ElasticsearchAuditConfig] =
    Try {
      ElasticsearchAuditConfig(
        indexName = configuration.get[String]("index-name"),
        healthRequestTimeout = configuration.getOptional[FiniteDuration]("health-request-timeout").getOrElse(30.seconds),
        numberOfReplicas = configuration.getOptional[Int]("create.ext.number_of_replicas"),
        numberOfShards = configuration.getOptional[Int]("create.ext.number_of_shards"),
        requestTimeout = configuration.getOptional[FiniteDuration]("request-timeout").getOrElse(20.seconds),
        rolloverMaxAge = configuration.getOptional[String]("hot.rollover.maxAge"),
        rolloverMaxSize = configuration.getOptional[String]("hot.rollover.maxSize"),
        maxAgeAfterDelete = configuration.getOptional[String]("delete.minAge")
      )
    }
}
