/*
 * Holds the name of the function to run, with a JSON reader derived from that field.
 */
package org.cyvetra.thehive.enterprise.services.notification

import play.api.libs.json.{Json, Reads}

case class FunctionNotifierConfig(functionName: String)

object FunctionNotifierConfig {
  implicit val reads: Reads[FunctionNotifierConfig] = Json.reads[FunctionNotifierConfig]
}
