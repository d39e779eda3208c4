/*
 * Holds one similar alert for a result list: the alert, extra JSON, similarity statistics and
 * per-type observable data.
 */
package org.cyvetra.thehive.services

import org.cyvetra.thehive.models.{RichAlert, SimilarStats}
import play.api.libs.json.JsObject

case class LightSimilarAlert(
    richAlert: RichAlert,
    extraData: JsObject,
    similarStats: SimilarStats,
    observableDataByTypes: Map[String, Seq[String]]
)
