/*
 * Builds the Elasticsearch-backed audit storage. It merges the "elasticsearch" settings, builds an
 * ESClient over a proxied WS client with optional basic authentication and TLS, and parses the
 * settings into an ElasticsearchAuditConfig. It then prepares the cluster and returns an
 * AuditStorageElasticsearch. Preparation runs in a fixed order: readiness check, then lifecycle
 * policy, then data stream index template, stopping at the first Failure. Every cluster call
 * blocks the caller with Await, bounded by the configured health request timeout. Subclasses
 * supply only how the current organisation id is taken from an AuthContext.
 */
package org.cyvetra.thehive.services.audits

import org.apache.pekko.stream.Materializer
import com.typesafe.sslconfig.ssl._
import org.cyvetra.client._
import org.cyvetra.elasticsearch.client.ESClient
import org.cyvetra.scalligraph.EntityId
import org.cyvetra.scalligraph.auth.AuthContext
import org.cyvetra.scalligraph.utils.FunctionalCondition
import org.cyvetra.thehive.services.audits.ElasticsearchAudit.elasticsearchMapping
import play.api.libs.json.{JsObject, Json}
import play.api.libs.ws.WSClientConfig
import play.api.libs.ws.ahc.AhcWSClientConfig
import play.api.{Configuration, Logger}

import scala.concurrent.Await
import scala.concurrent.duration.{DurationInt, DurationLong}
import scala.util.{Success, Try}

abstract class AuditStorageElasticsearchProviderAbstract(configuration: Configuration, mat: Materializer) extends AuditStorageProvider {
  lazy private val logger: Logger = Logger(getClass)
  override val name: String       = "elasticsearch"

  /**
   * Await gets one second more than the request's own timeout, so the client's timeout normally
   * fires first. A false result or any thrown exception becomes a Failure.
   */
  def clusterIsReady(esClient: ESClient, esConfig: ElasticsearchAuditConfig): Try[Unit] = {
    val timeout = esConfig.healthRequestTimeout
    Try {
      val isReady = Await.result(esClient.heathCheck(timeout), timeout + 1.second)
      if (!isReady) throw new IllegalStateException("Elasticsearch cluster is not ready")
    }
  }

  /**
   * Creates the lifecycle policy named after indexName only when none exists; an existing policy
   * is left as it is, even if the settings now differ.
   */
  def createIlmIfNotExists(esClient: ESClient, esConfig: ElasticsearchAuditConfig): Try[Unit] = {
    val timeout = esConfig.healthRequestTimeout
    val indexName = esConfig.indexName
    val ilmAlreadyExists =
      Await.result(esClient.ilmExists(indexName), timeout)

    if (!ilmAlreadyExists) {
      // The rollover conditions are merged into one object. For example, maxSize "50gb" with no
      // maxAge gives {"rollover":{"max_primary_shard_size":"50gb"}}. With neither set the object
      // is empty, and the hot phase then carries only set_priority.
      val rollover = List(
        esConfig.rolloverMaxSize.map(v => Json.obj("max_primary_shard_size" -> v)),
        esConfig.rolloverMaxAge.map(v => Json.obj("max_age" -> v))
      ).flatten
        .reduceOption(_ ++ _)
        .fold(JsObject.empty)(v => Json.obj("rollover" -> v))

      // The hot phase is always written; a delete phase with min_age is added only when
      // maxAgeAfterDelete is set.
      val phases: JsObject = FunctionalCondition
        .When(Json.obj("hot" -> Json.obj("actions" -> (rollover + ("set_priority" -> Json.obj("priority" -> 100))))))
        .merge(esConfig.maxAgeAfterDelete) {
          case (phases, maxAge) =>
            phases + ("delete" -> Json.obj("min_age" -> maxAge, "actions" -> Json.obj("delete" -> Json.obj())))
        }

      val ilmBody = Json.obj("policy" -> Json.obj("phases" -> phases))

      logger.info(
        s"Creating Elasticsearch index life policy for audits `$indexName` with maxSize=${esConfig.rolloverMaxSize} maxAge=${esConfig.rolloverMaxAge} and delete after ${esConfig.maxAgeAfterDelete}"
      )
      Try(
        Await.result(
          esClient.createIlm(indexName, ilmBody),
          timeout
        )
      )
    } else Success(())
  }

  /**
   * The template name is indexName with "-1" appended, so "audit" gives template "audit-1"
   * matching "audit-1*". Its settings name the lifecycle policy by the bare indexName, so that
   * policy must be created first.
   */
  def createIndexTemplateIfNotExists(esClient: ESClient, esConfig: ElasticsearchAuditConfig): Try[Unit] = {
    val timeout = esConfig.healthRequestTimeout
    val indexName = s"${esConfig.indexName}-1"
    val indexTemplateAlreadyExists =
      Await.result(esClient.indexTemplateExists(indexName), timeout)

    if (!indexTemplateAlreadyExists) {
      // Shard and replica counts each default to 1 when unset.
      val numberOfShards   = esConfig.numberOfShards.getOrElse(1)
      val numberOfReplicas = esConfig.numberOfReplicas.getOrElse(1)
      val indexTemplateBody = Json.obj(
        "version"        -> 1,
        "priority"       -> 10,
        "index_patterns" -> List(s"$indexName*"),
        "data_stream"    -> Json.obj(),
        "template" -> Json.obj(
          "settings" -> Json.obj(
            "number_of_shards"     -> numberOfShards,
            "number_of_replicas"   -> numberOfReplicas,
            "index.lifecycle.name" -> esConfig.indexName
          ),
          "mappings" -> elasticsearchMapping
        )
      )

      logger.info(s"Creating Elasticsearch data stream for audits `$indexName` with $numberOfShards shards and $numberOfReplicas replicas")
      Try(
        Await.result(
          esClient.createIndexTemplate(indexName, indexTemplateBody),
          timeout
        )
      )
    } else Success(())
  }

  /**
   * The order matters: the template refers to the policy by name, and both steps need a ready
   * cluster. The for-comprehension stops at the first Failure.
   */
  def init(esClient: ESClient, esConfig: ElasticsearchAuditConfig): Try[Unit] =
    for {
      _ <- clusterIsReady(esClient, esConfig)
      _ <- createIlmIfNotExists(esClient, esConfig)
      _ <- createIndexTemplateIfNotExists(esClient, esConfig)
    } yield ()

  private def getConfig: Configuration = {
    // The index search settings of the database serve as fallback for the audit settings
    val configFromDb = configuration
      .getOptional[Configuration]("db.janusgraph.index.search")
      .fold(Configuration.empty) { cfg =>
        // From the database block, hostname is copied to elasticsearch.hostname, and index-name
        // "thehive" becomes elasticsearch.index-name "thehive-audits". Keys already under
        // elasticsearch in that block still take precedence over these copies.
        val movedItems = (cfg.getOptional[Seq[String]]("hostname").map("elasticsearch.hostname" -> _).toList ::: cfg
          .getOptional[String]("index-name")
          .map(indexName => "elasticsearch.index-name" -> s"$indexName-audits")
          .toList).toMap
        cfg.withFallback(Configuration.from(movedItems))
      }
    val configFromAudit = configuration.getOptional[Configuration]("audit").getOrElse(Configuration.empty)
    // Keys under audit.elasticsearch win over anything from the database block. get throws when
    // neither source yields an elasticsearch block.
    configFromAudit.withFallback(configFromDb).get[Configuration]("elasticsearch")
  }

  /**
   * Passed as a function to every AuditStorageElasticsearch built here, so it is evaluated later,
   * per call.
   */
  def currentOrganisationId(authContext: AuthContext): EntityId

  /**
   * readConfig runs outside any Try, so missing required settings throw here instead of producing
   * a Failure.
   */
  override def apply(): Try[AuditStorageElasticsearch] = {
    val config   = getConfig
    val esClient = readConfig(config)(mat)
    apply(esClient, config)
  }

  /**
   * Uses a client supplied by the caller while still reading the settings through getConfig.
   */
  def apply(esClient: ESClient): Try[AuditStorageElasticsearch] = apply(esClient, getConfig)

  /**
   * A config parsing Failure stops the chain before any cluster call is made.
   */
  def apply(esClient: ESClient, config: Configuration): Try[AuditStorageElasticsearch] =
    for {
      esConfig <- ElasticsearchAuditConfig.fromConfig(config)
      _        <- init(esClient, esConfig)
    } yield new AuditStorageElasticsearch(esClient, esConfig, currentOrganisationId)

  /**
   * Reads keys relative to the elasticsearch block. hostname is required, and get throws when it
   * is absent.
   */
  def readConfig(configuration: Configuration)(implicit mat: Materializer): ESClient = {
    val hosts                       = configuration.get[Seq[String]]("hostname")
    val bulkRefresh                 = configuration.getOptional[String]("bulk-refresh")
    val connectTimeout              = configuration.getOptional[Long]("connect-timeout")
    val authentication              = configuration
      .getOptional[String]("http.auth.type")
      .flatMap {
        // Basic authentication is used only when both username and password are present; if either
        // is missing, the result falls through to NoAuthentication.
        case "basic" =>
          for {
            username <- configuration.getOptional[String]("http.auth.basic.username")
            password <- configuration.getOptional[String]("http.auth.basic.password")
          } yield new PasswordAuthentication(username, password)
        case _ => ???
      }
      .getOrElse(NoAuthentication)
    val allowSelfSignedCertificates = configuration.getOptional[Boolean]("ssl.allow-self-signed-certificates")
    val disableHostnameVerification = configuration.getOptional[Boolean]("ssl.disable-hostname-verification")
    val sslEnabled                  = configuration.getOptional[Boolean]("ssl.enabled").getOrElse(false)
    // The key password is preferred, and the store password is used only when no key password is
    // set.
    val keyStorePassword            = configuration
      .getOptional[String]("ssl.keystore.keypassword")
      .orElse(configuration.getOptional[String]("ssl.keystore.storepassword"))
    val keyStoreLocation            = configuration.getOptional[String]("ssl.keystore.location")
    val keyStoreType                = configuration.getOptional[String]("ssl.keystore.type")
    val trustStorePassword          = configuration.getOptional[String]("ssl.truststore.password")
    val trustStoreLocation          = configuration.getOptional[String]("ssl.truststore.location")
    val trustStoreType              = configuration.getOptional[String]("ssl.truststore.type")
    // With SSL disabled, every ssl.* key is ignored and default settings are used. With SSL
    // enabled, the defaults are switched off. A key manager is set only when a keystore location
    // is given, and a trust manager only when a truststore location is given. Each loose flag is
    // applied only when present.
    val sslConfig                   =
      if (sslEnabled) {
        val keyStoreConfig = keyStoreLocation.map(_ =>
          FunctionalCondition
            .When(KeyStoreConfig(None, keyStoreLocation).withPassword(keyStorePassword))
            .merge(keyStoreType)((ks, t) => ks.withStoreType(t))
        )
        val trustStoreConfig = trustStoreLocation.map(_ =>
          FunctionalCondition
            .When(TrustStoreConfig(None, trustStoreLocation).withPassword(trustStorePassword))
            .merge(trustStoreType)((ts, t) => ts.withStoreType(t))
        )
        FunctionalCondition
          .When(
            FunctionalCondition
              .When(SSLConfigSettings().withDefault(false))
              .when(keyStoreConfig.nonEmpty)(_.withKeyManagerConfig(KeyManagerConfig().withKeyStoreConfigs(keyStoreConfig.toList)))
          )
          .when(trustStoreConfig.nonEmpty)(_.withTrustManagerConfig(TrustManagerConfig().withTrustStoreConfigs(trustStoreConfig.toList)))
          .withLoose(
            FunctionalCondition
              .When(
                FunctionalCondition
                  .When(SSLLooseConfig())
                  .merge(allowSelfSignedCertificates)(_.withAcceptAnyCertificate(_))
              )
              .merge(disableHostnameVerification)(_.withDisableHostnameVerification(_))
          )
      } else
        SSLConfigSettings()

    // connect-timeout is read as milliseconds. Without it, the WSClientConfig default connection
    // timeout stays in place.
    val wsConfig = ProxyWSConfig(
      "AuditElasticsearch",
      None,
      AhcWSClientConfig(
        wsClientConfig = FunctionalCondition
          .When(
            WSClientConfig(
              ssl = sslConfig
            )
          )
          .merge(connectTimeout)((config, t) => config.copy(connectionTimeout = t.millis))
      )
    )
    // sslEnabled is also passed on its own to the client. The hosts become an IndexedSeq, and no
    // custom port is set.
    new ESClient(new ProxyWS(wsConfig, mat), authentication, sslEnabled, hosts.toIndexedSeq, customPort = None, bulkRefresh = bulkRefresh)
  }
}
