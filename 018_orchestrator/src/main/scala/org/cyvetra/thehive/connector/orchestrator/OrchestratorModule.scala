/*
 * Wires the orchestrator connector by building its service and controller lazily and registering a
 * router factory while the module is constructed. At init it adds itself to TheHive's connectors
 * and registers its capability definitions.
 */
package org.cyvetra.thehive.connector.orchestrator

import com.softwaremill.macwire._
import org.cyvetra.scalligraph.{ScalligraphApplication, ScalligraphModule}
import org.cyvetra.thehive.TheHiveModule
import org.cyvetra.thehive.capabilities.OrchestratorCapabilitiesDefs
import org.cyvetra.thehive.connector.orchestrator.controllers.{OrchestratorCtrl, OrchestratorRouter}
import org.cyvetra.thehive.connector.orchestrator.services.OrchestratorSrv
import org.cyvetra.thehive.services.Connector

@Module
class OrchestratorModule(app: ScalligraphApplication) extends Connector with ScalligraphModule {

  lazy private val theHiveModule: TheHiveModule = app.getModule[TheHiveModule]

  lazy val orchestratorSrv: OrchestratorSrv = wire[OrchestratorSrv]
  lazy val orchestratorCtrl: OrchestratorCtrl = {
    implicit val ec = app.executionContext
    wire[OrchestratorCtrl]
  }

  // The factory only builds the router when invoked, which in turn forces the lazy controller and
  // service.
  app.routers += (() => wire[OrchestratorRouter].withPrefix("/"))

  override val name: String = "orchestrator"

  override def init(): Unit = {
    theHiveModule.connectors += (() => this)
    theHiveModule.capabilitySrv.registerCapabilities(OrchestratorCapabilitiesDefs.fromPlan)
  }
}
