package org.cyvetra.scalligraph.utils

import play.api.libs.json.{JsLookupResult, JsValue}

object JsonOps {
  implicit class JsValueOpsDefs(js: JsValue) {

    /** The value at a dotted path, as `js \ "a" \ "b"` for "a.b" */
    def at(path: String): JsLookupResult = JsonDeepLookup.lookup(js, path)
  }
}
