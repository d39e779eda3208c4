/*
 * Builds two status responses: an anonymous one with the version and the state of the pattern
 * catalogue import, and an authenticated one. The authenticated one adds connectors,
 * authentication settings, licence and enabled features, and also the cluster view and schema
 * versions when its Boolean body asks for them. Each private helper computes one part of the
 * authenticated answer on every call. Connectors, the import actor and schemas are by-name
 * parameters, so they are evaluated again at each use.
 */
package org.cyvetra.thehive.controllers.v1

import org.apache.pekko.actor.ActorSystem
import org.apache.pekko.actor.typed.scaladsl.AskPattern._
import org.apache.pekko.actor.typed.scaladsl.adapter._
import org.apache.pekko.actor.typed.{ActorRef, Scheduler}
import org.apache.pekko.cluster.{Cluster, Member}
import org.apache.pekko.util.Timeout
import org.cyvetra.scalligraph.controllers.{ActionWrapper, AnonymousAction, AuthCallableAction, BaseCtrl}
import org.cyvetra.scalligraph.janus.JanusDatabase
import org.cyvetra.scalligraph.models.{Database, UpdatableSchema}
import org.cyvetra.thehive.CapabilityEndpoint
import org.cyvetra.thehive.build.BuildInfo
import org.cyvetra.thehive.dto.v1._
import org.cyvetra.thehive.endpoints.v1.StatusEndpoints
import org.cyvetra.thehive.services.features.FeatureManager
import org.cyvetra.thehive.services.importer.ImportStatus
import org.cyvetra.thehive.services.ttp.PatternImportActor
import org.cyvetra.thehive.services.{CapabilitySrv, Connector, TOTPAuthSrv}
import play.api.Configuration
import play.api.libs.json.{JsObject, JsString, Json}

import scala.concurrent.Await
import scala.concurrent.duration.DurationInt
import scala.util.{Success, Try}

/** The status of the program: its version, its connectors, its licence, its configuration for the clients and, verbose, its cluster and schemas */
class StatusCtrl(
    withEndpoint: CapabilityEndpoint,
    authSrv: TOTPAuthSrv,
    capabilitySrv: CapabilitySrv,
    featureManager: FeatureManager,
    connectors: => Seq[Connector],
    patternImportActor: => ActorRef[PatternImportActor.Message],
    schemas: => Seq[UpdatableSchema],
    db: Database,
    configuration: Configuration,
    actorSystem: ActorSystem
) extends BaseCtrl {
  /**
   * Lazy because public_ and get are vals declared further down; a strict val here would be
   * initialised first and capture them as null.
   */
  override lazy val actions: Seq[ActionWrapper[_, _]] = Seq(public_, get)

  private def mitreCatalogStatus: String = {
    implicit val timeout: Timeout     = Timeout(2.seconds)
    implicit val scheduler: Scheduler = actorSystem.toTyped.scheduler
    // Asks the import actor and blocks for at most two seconds; a timeout or any other failure of
    // the ask is reported as Idle, otherwise the ImportStatus is rendered with toString.
    Try(Await.result(patternImportActor.ask[ImportStatus](PatternImportActor.GetStatus), timeout.duration)).fold(_ => "Idle", _.toString)
  }

  val public_ : AnonymousAction[Unit, OutputPublicStatus] =
    withEndpoint(StatusEndpoints.public_) { _ =>
      // Single sign-on is always reported off, with an empty provider list.
      Success(OutputPublicStatus(sso = false, Nil, BuildInfo.version, Imports(mitreCatalogStatus)))
    }

  private def authConfig: JsObject = {
    val providers = authSrv.authProviders.map(_.name)
    // Capabilities follow the provider names: with local and key both present the list is
    // changePassword, setPassword, authByKey. Multifactor is an object carrying forced when
    // enabled, otherwise the string disabled. protectDownloadsWith appears only when that
    // configuration key is set.
    Json.obj(
      "authType" -> providers,
      "multifactor" -> (if (authSrv.enabled) Json.obj("enabled" -> true, "forced" -> authSrv.forced) else JsString("disabled")),
      "capabilities" -> ((if (providers.contains("local")) Seq("changePassword", "setPassword") else Nil) ++
        (if (providers.contains("key")) Seq("authByKey") else Nil))
    ) ++ configuration.getOptional[String]("datastore.attachment.password").fold(Json.obj())(p => Json.obj("protectDownloadsWith" -> p))
  }

  private def licenseStatus: OutputLicenseStatus = {
    val status  = capabilitySrv.getLicenseStatus()
    val license = status.license
    // The error message is present only when validity holds a failure; quotas are keyed by
    // capability name, each with its current use and its limit.
    OutputLicenseStatus(
      license.id,
      license.customer,
      license.instance,
      license.plan,
      license.kind,
      license.validFrom,
      license.expiresAt,
      status.capabilities.map(_.name),
      status.isValid,
      status.validity.failed.toOption.map(_.getMessage),
      status.quotas.map { case (capability, quota) => capability.name -> OutputLicenseQuota(quota.current, quota.quota) }
    )
  }

  private def clusterState: JsObject = {
    val state                     = Cluster(actorSystem).state
    def member(m: Member): JsObject = Json.obj("address" -> m.address.toString, "status" -> m.status.toString, "roles" -> m.roles)
    // Members and unreachable members share one JSON shape built by member; seenBy and leader come
    // from this node's view of the cluster state.
    Json.obj(
      "members"     -> state.members.toSeq.map(member),
      "unreachable" -> state.unreachable.toSeq.map(member),
      "seenBy"      -> state.seenBy.toSeq.map(_.toString),
      "leader"      -> state.leader.map(_.toString)
    )
  }

  private def schemaStatus: Seq[JsObject] =
    schemas.map { schema =>
      val current = db match {
        case janus: JanusDatabase => Json.obj("currentVersion" -> janus.version(schema))
        case _                    => Json.obj()
      }
      // expectedVersion is the number of the schema's operations, so 12 operations give 12;
      // currentVersion is added only on a Janus database.
      Json.obj("name" -> schema.name, "expectedVersion" -> schema.operations.operations.size) ++ current
    }

  val get: AuthCallableAction[Boolean, OutputStatus] =
    withEndpoint(StatusEndpoints.authenticatedStatus).auth { request =>
      // Only a true body computes the cluster state and schema versions. Each connector's status
      // object gets an extra health field, and feature names are kept only when enabled, sorted
      // alphabetically.
      val verbose = request.body
      Success(
        OutputStatus(
          BuildInfo.version,
          "", // the build records no commit
          connectors.map(c => c.name -> (c.status + ("health" -> JsString(c.health.toString)))).toMap,
          authConfig,
          licenseStatus,
          if (verbose) Some(clusterState) else None,
          if (verbose) Some(schemaStatus) else None,
          featureManager.getState().collect { case (name, state) if state.enabled => name }.toSeq.sorted
        )
      )
    }
}
