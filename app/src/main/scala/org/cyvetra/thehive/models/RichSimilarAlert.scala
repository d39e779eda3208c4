/*
 * Groups an enriched alert with extra JSON data, similarity statistics and enriched observables.
 */
package org.cyvetra.thehive.models

import play.api.libs.json.JsObject

import scala.collection.immutable

case class RichSimilarAlert(
    richAlert: RichAlert,
    extraData: JsObject,
    similarStats: SimilarStats,
    richObservables: immutable.Seq[RichObservable]
)
