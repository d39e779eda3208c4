/*
 * Marks the export as unchanged by returning the given JSON value as is.
 */
package org.cyvetra.thehive.controllers.v1

import play.api.libs.json.JsValue

case object IdentityTransformation extends ExportTransformation {
  override def transform(js: JsValue): JsValue = js
}
