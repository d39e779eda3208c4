// Stands in for the Guardian fork of play-json-extensions (com.gu.ai.x.play.json): the helpers that
// code written out from its case-class macro calls, handed on to the served ai.x play-json-extensions.
package com.gu.ai.x.play

import play.api.libs.json.JsLookupResult

import scala.language.implicitConversions

package object json {
  implicit def JsLookupResultExtensions(result: JsLookupResult): ai.x.play.json.JsLookupResultExtensions =
    new ai.x.play.json.JsLookupResultExtensions(result)

  val OptionValidationDispatcher: ai.x.play.json.OptionValidationDispatcher.type = ai.x.play.json.OptionValidationDispatcher
}
