package org.cyvetra.scalligraph.utils

import play.api.libs.json.{JsLookupResult, JsValue, Reads}

/** Reads a value nested in JSON objects, at a dotted path such as "attachment.name". */
object JsonDeepLookup {
  def lookup(js: JsValue, dottedPath: String): JsLookupResult =
    dottedPath.split('.').foldLeft[JsLookupResult](play.api.libs.json.JsDefined(js))(_ \ _)

  def getField[T: Reads](js: JsValue, dottedPath: String): Option[T] = lookup(js, dottedPath).asOpt[T]
}
