/*
 * Builds the email intake connector by wiring its parts with macwire and plugging it into TheHive.
 * Two IMAP providers and a Microsoft Graph provider, along with the IMAP and Graph clients, feed
 * the intake service, its refreshable wrapper, the actor and the controllers. All of these are
 * lazy vals, so each is built on first use and then shared. Health and status both come from one
 * refreshable status resource. init registers the connector, its quotas and capabilities, then
 * starts the actor; the HTTP router is added when the module is constructed.
 */
package org.cyvetra.thehive.connector.emailintake

import com.softwaremill.macwire.Module
import org.apache.pekko.actor.ActorSystem
import org.cyvetra.scalligraph.utils.RefreshableResource
import org.cyvetra.scalligraph.{ActorSingletonUtils, ScalligraphApplication, ScalligraphModule}
import org.cyvetra.thehive.TheHiveModule
import org.cyvetra.thehive.connector.emailintake.capabilities.EmailIntakeCapabilities
import org.cyvetra.thehive.connector.emailintake.controllers._
import org.cyvetra.thehive.connector.emailintake.providers.api.MsGraphIntakeApiProvider
import org.cyvetra.thehive.connector.emailintake.providers.imap.{GoogleWorkspaceIntakeImapProvider, _}
import org.cyvetra.thehive.connector.emailintake.providers.EmailIntakeProvider
import org.cyvetra.thehive.connector.emailintake.services._
import org.cyvetra.thehive.connector.emailintake.services.actor.EmailIntakeActor
import org.cyvetra.thehive.connector.emailintake.services.clients.{EmailIntakeClient, EmailIntakeImapClient, EmailIntakeMsGraphClient}
import org.cyvetra.thehive.models.HealthStatus
import org.cyvetra.thehive.services.Connector
import play.api.libs.json.JsObject
import play.api.Logger

import scala.concurrent.ExecutionContext

@Module
class EmailIntakeModule(app: ScalligraphApplication) extends Connector with ActorSingletonUtils with ScalligraphModule {

  import com.softwaremill.macwire._

  lazy val logger: Logger                = Logger(getClass)
  lazy val actorSystem: ActorSystem      = app.actorSystem
  lazy val theHiveModule: TheHiveModule  = app.getModule[TheHiveModule]
  /**
   * Implicit so that wired classes needing an ExecutionContext receive TheHive's action context.
   */
  implicit lazy val ec: ExecutionContext = theHiveModule.actionExecutionContext

  lazy val googleWorkspaceIntakeImapProvider: EmailIntakeImapProvider =
    wire[GoogleWorkspaceIntakeImapProvider]
  lazy val office365IntakeImapProvider: EmailIntakeImapProvider = new Office365IntakeImapProvider()
  lazy val imapProviders                                        = Set(googleWorkspaceIntakeImapProvider, office365IntakeImapProvider)

  lazy val emailIntakeImapClient: EmailIntakeClient       = wire[EmailIntakeImapClient]
  lazy val emailIntakeMsGraphClient: EmailIntakeClient    = wire[EmailIntakeMsGraphClient]
  lazy val clients: Set[EmailIntakeClient]                = Set(emailIntakeImapClient, emailIntakeMsGraphClient)
  lazy val msGraphIntakeApiProvider: MsGraphIntakeApiProvider = wire[MsGraphIntakeApiProvider]
  lazy val emailIntakeProviders: Set[EmailIntakeProvider] = Set(googleWorkspaceIntakeImapProvider, office365IntakeImapProvider, msGraphIntakeApiProvider)

  lazy val emailIntakeSrv: EmailIntakeSrv                         = wire[EmailIntakeSrv]
  lazy val refreshableEmailIntakeSrv: RefreshableEmailIntakeSrv   = wire[RefreshableEmailIntakeSrv]
  /**
   * Built once from the refreshable service on the shared actor system. health and status read its
   * current value, so they report the last refresh rather than checking live.
   */
  lazy private val refreshableStatus: RefreshableResource[RefreshableEmailStatus] =
    refreshableEmailIntakeSrv.refreshableStatus()(actorSystem)
  lazy val emailIntakeActor: EmailIntakeActor   = wire[EmailIntakeActor]
  lazy val emailIntakeConfigCtrl: EmailIntakeConfigCtrl             = wire[EmailIntakeConfigCtrl]
  lazy val emailIntakeCtrl: EmailIntakeCtrl                             = wire[EmailIntakeCtrl]

  override def health: HealthStatus = refreshableStatus.value.healthStatus

  override def status: JsObject = refreshableStatus.value.data

  override def init(): Unit = {
    // A thunk is registered rather than the instance, so TheHive gets this module each time it
    // calls it.
    theHiveModule.connectors += (() => this)
    theHiveModule.capabilitySrv.registerQuota(
      EmailIntakeCapabilities.quotasFromPlan,
      EmailIntakeCapabilities.quotaChecker(app.applicationConfig)
    )
    theHiveModule.capabilitySrv.registerCapabilities(EmailIntakeCapabilities.fromPlan)
    // Touching the lazy val here is what forces the singleton to be created.
    emailIntakeActor.actor // deploy singleton
    ()
  }

  override val name: String = "emailIntake"

  // This runs in the constructor, before init, and mounts every route of the router under this
  // prefix.
  app.routers += (() => wire[EmailIntakeRouter].withPrefix("/api/v1/connector/email-intake"))
}
