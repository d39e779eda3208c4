/*
 * Maps each request's HTTP method and path to an action on one of the injected controllers,
 * covering configuration, export, charts, disk monitoring, search counts, stats, password reset
 * and GDPR scheduling. The routes form a partial function, so a request that matches no case gets
 * no handler from this router.
 */
package org.cyvetra.thehive.controllers.v1

import play.api.routing.{Router, SimpleRouter}
import play.api.routing.sird._

class LegacyRouter(
    chartCtrl: ChartCtrl,
    monitoringCtrl: MonitoringCtrl,
    searchCtrl: SearchCtrl,
    statsCtrl: StatsCtrl,
    exportCtrl: ExportCtrl,
    configCtrl: ConfigCtrl,
    resetPasswordCtrl: ResetPasswordCtrl,
    gdprCtrl: GDPRCtrl
) extends SimpleRouter {
  /**
   * Cases are tried in order, and each $path binds exactly one path segment.
   */
  override def routes: Router.Routes = {
    // This case must stay above the generic /config/$path case, which would otherwise capture
    // "organisation" as its path: GET /config/organisation would then reach
    // configCtrl.get("organisation").
    case GET(p"/config/organisation")       => configCtrl.organisationList
    case GET(p"/config/organisation/$path") => configCtrl.organisationGet(path)
    case PUT(p"/config/organisation/$path") => configCtrl.organisationSet(path)
    case GET(p"/config/$path")              => configCtrl.get(path)
    case PUT(p"/config/$path")              => configCtrl.set(path)
    case GET(p"/export")                    => exportCtrl.`export`

    case POST(p"/chart/time")         => chartCtrl.timeChart
    case POST(p"/chart/category")     => chartCtrl.categoryChart
    case POST(p"/chart/timeCategory") => chartCtrl.timeCategoryChart
    case POST(p"/chart/query")        => chartCtrl.queryChart

    case GET(p"/monitor/disk") => monitoringCtrl.diskUsage

    case POST(p"/search/count") => searchCtrl.count

    case POST(p"/_stats") => statsCtrl.stats

    case POST(p"/sendPasswordResetMail") => resetPasswordCtrl.sendPasswordResetMail
    case POST(p"/changePassword")        => resetPasswordCtrl.changePassword

    case GET(p"/admin/gdpr/scheduling") => gdprCtrl.getNextScheduling
    case POST(p"/admin/gdpr/run")       => gdprCtrl.runNow

  }
}
