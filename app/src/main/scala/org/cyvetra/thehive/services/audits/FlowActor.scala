package org.cyvetra.thehive.services.audits

import org.apache.pekko.actor.Actor
import org.cyvetra.scalligraph.auth.AuthContext
import org.cyvetra.scalligraph.models.Database
import org.cyvetra.scalligraph.services.EventSrv
import org.cyvetra.scalligraph.services.config.{ApplicationConfig, ConfigItem}
import org.cyvetra.scalligraph.utils.ConfigJson
import org.cyvetra.scalligraph.{EntityId, EntityIdOrName, RichTry}
import org.cyvetra.thehive.services._
import play.api.cache.SyncCacheApi

import java.util.Date
import scala.concurrent.duration.FiniteDuration
import scala.util.Success

sealed trait FlowTag

sealed trait FlowMessage

object FlowId {

  def toString(organisationId: EntityId, caseId: Option[EntityIdOrName]): String =
    // Cache key: "<orgId>;-" for the organisation-wide flow, "<orgId>;<caseId>" for one case's
    // flow, e.g. "42;-" and "42;7".
    s"$organisationId;${caseId.getOrElse("-")}"
}

case class FlowId(caseId: Option[EntityId])(implicit val authContext: org.cyvetra.scalligraph.auth.PreAuthContext) extends FlowMessage

case class AuditFlowMessage(audits: Seq[AuditWithContext]) extends FlowMessage

class FlowActor(
    cache: SyncCacheApi,
    override val organisationSrv: OrganisationSrv,
    override val customFieldSrv: CustomFieldSrv,
    db: Database,
    appConfig: ApplicationConfig,
    eventSrv: EventSrv,
    auditSrv: AuditSrv
) extends Actor
    with TheHiveOps {
  lazy val logger: play.api.Logger         = play.api.Logger(getClass)
  lazy val maxAgeConfig: ConfigItem[FiniteDuration, FiniteDuration] =
    appConfig.item[FiniteDuration]("flow.maxAge", "Max age of audit logs shown in initial flow")(ConfigJson.finiteDurationFormat)
  def fromDate: Date      = new Date(System.currentTimeMillis - maxAgeConfig.get.toMillis)
  private lazy val flowLimit = 10

  override def preStart(): Unit =
    eventSrv.subscribe(StreamTopic(), self)

  override def postStop(): Unit =
    eventSrv.unsubscribe(StreamTopic(), self)

  /** The cached audits of the key, loaded and stored on a miss; None (and nothing stored) when the load fails */
  private def getOrUpdateCache(cacheKey: String, caseId: Option[EntityId])(implicit authContext: AuthContext): Option[Seq[AuditWithContext]] =
    cache.get[Seq[AuditWithContext]](cacheKey).orElse {
      auditSrv
        .flowAudits(caseId, fromDate, flowLimit)
        .fold(
          { e =>
            logger.error("Unable to retrieve audits for live feed", e)
            None
          },
          { audits =>
            cache.set(cacheKey, audits)
            Some(audits)
          }
        )
    }

  private def setCache(cacheKey: String, audit: AuditWithContext, caseId: Option[EntityId] = None)(implicit authContext: AuthContext): Unit =
    // The backlog is loaded first so the first live audit is added to it rather than replacing it;
    // nothing is stored while the backlog could not be loaded. Newest audit goes first and the list
    // is capped at flowLimit (10). An audit whose _id is already cached leaves the entry unchanged,
    // so a repeated stream message does not add it twice.
    getOrUpdateCache(cacheKey, caseId).foreach { oldAudits =>
      if (!oldAudits.exists(_._id == audit._id)) cache.set(cacheKey, (audit +: oldAudits).take(flowLimit))
    }

  override def receive: Receive = {
    case id: FlowId =>
      // A name is resolved to an id so the key matches the id-based keys written from the stream.
      val organisationId = id.authContext
        .organisation
        .fold(identity, _ => db.roTransaction(graph => organisationSrv.currentId(graph, id.authContext)))

      AuthContext(id.authContext) { authContext =>
        val cacheKey = FlowId.toString(organisationId, id.caseId)
        val audits   = getOrUpdateCache(cacheKey, id.caseId)(authContext).getOrElse(Nil)
        sender() ! AuditFlowMessage(audits)
        Success(())
      }
    case AuditStreamMessage(audits) =>
      db.roTransaction { graph =>
        audits
          .filter(audit => audit.audit.mainAction && audit.audit.objectType.exists(AuditSrv.entitiesInFlow.contains))
          .foreach { audit =>
            audit.visibility.organisationIds.foreach { organisationId =>
              LocalUserSrv.systemAuthContextForOrg(organisationId) { authContext =>
                val cacheKey = FlowId.toString(organisationId, None)
                setCache(cacheKey, audit)(authContext)
                // also update the flow of the root entity (case) the audit belongs to
                graph.V(audit.contextType, audit.contextId).root._id.foreach { rootId =>
                  val cacheKey = FlowId.toString(organisationId, Some(rootId))
                  setCache(cacheKey, audit, Some(rootId))(authContext)
                }
                Success(())
              }
            }
          }
      }
    // any other message is accepted and ignored
    case _ =>
  }
}
