/*
 * Wires the MISP import into the application. It builds the import service and controller from
 * TheHiveModule's services. At init it registers the MISP capability and its server quota, and it
 * adds a router that exposes only the case import endpoint.
 */
package org.cyvetra.thehive.connector.misp

import org.cyvetra.scalligraph.controllers.{ActionWrapper, BaseCtrl, Capability, ScalligraphServerInterpreter}
import org.cyvetra.scalligraph.{ScalligraphApplication, ScalligraphModule}
import org.cyvetra.thehive.TheHiveModule
import org.cyvetra.thehive.capabilities.MispCapabilitiesDefs
import org.cyvetra.thehive.connector.misp.services.TheHiveMispClientConfig
import org.cyvetra.thehive.connector.misp.controllers.v1.MispCtrl
import org.cyvetra.thehive.connector.misp.services.MispImportSrv
import play.api.routing.SimpleRouter

/**
 * The MISP connector: the import of a MISP event file as a case (the endpoint MispEndpoints.importCase). MISP is a
 * capability of the licence plan, with a quota of servers (`misp.servers`).
 */
class MispModule(app: ScalligraphApplication) extends ScalligraphModule {
  lazy val theHiveModule: TheHiveModule = app.getModule[TheHiveModule]
  import theHiveModule._

  lazy val mispImportSrv: MispImportSrv = new MispImportSrv(caseSrv)
  lazy val mispCtrl: MispCtrl =
    new MispCtrl(capabilityEndpoint, mispImportSrv, caseTemplateSrv, userSrv, database, organisationSrv, customFieldSrv)(actionExecutionContext)

  override def init(): Unit = {
    val servers = applicationConfig.item[Seq[TheHiveMispClientConfig]]("misp.servers", "MISP server configuration")
    // The quota limit is the plan's mispQuota, while usage is the number of configured MISP
    // servers, read again at each call.
    capabilitySrv.registerQuota(plan => Map(MispCapabilitiesDefs.misp -> plan.mispQuota), Map(MispCapabilitiesDefs.misp -> (_ => servers.get.size)))
    // The capability is granted whenever the plan's quota is not zero.
    capabilitySrv.registerCapabilities(plan => if (plan.mispQuota != 0) Set(Capability(MispCapabilitiesDefs.misp)) else Set.empty)
  }

  private lazy val interpreter = new ScalligraphServerInterpreter(playServerOptions, app.httpConfiguration, materializer)
  // Routes only mispCtrl.importCase, through an interpreter built from Play's server options.
  app.routers += (() =>
    SimpleRouter(interpreter.toRoutes(new BaseCtrl { override def actions: Seq[ActionWrapper[_, _]] = Seq(mispCtrl.importCase) }))
  )
}
