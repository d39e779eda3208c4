/*
 * Exposes the v1 Cortex routes by building the v0 router from the same controllers and returning
 * its routes unchanged, so both versions serve one route table.
 */
package org.cyvetra.thehive.connector.cortex.controllers.v1

import org.cyvetra.thehive.connector.cortex.controllers.v0.{ActionCtrl, AnalyzerCtrl, AnalyzerTemplateCtrl, JobCtrl, CortexRouter => V0CortexRouter}
import play.api.routing.Router.Routes
import play.api.routing.SimpleRouter

class CortexRouter(
    jobCtrl: JobCtrl,
    analyzerCtrl: AnalyzerCtrl,
    actionCtrl: ActionCtrl,
    reportCtrl: AnalyzerTemplateCtrl,
    v0ResponderCtrl: org.cyvetra.thehive.connector.cortex.controllers.v0.ResponderCtrl
) extends SimpleRouter {

  /**
   * Lazy, so the v0 router is built only when routes is first read.
   */
  private lazy val router: V0CortexRouter = new V0CortexRouter(jobCtrl, analyzerCtrl, actionCtrl, reportCtrl, v0ResponderCtrl)
  override def routes: Routes             = router.routes
}
