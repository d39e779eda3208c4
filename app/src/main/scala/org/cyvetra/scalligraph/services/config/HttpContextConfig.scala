package org.cyvetra.scalligraph.services.config

import play.api.http.HttpConfiguration

/** The path under which the application is served (`play.http.context`) */
class HttpContextConfig(val context: String) {
  def this(httpConfiguration: HttpConfiguration) = this(httpConfiguration.context)

  /** The path as the client sees it: "/thehive" and "api/x" give "/thehive/api/x" */
  def buildFullPath(path: String): String = context.stripSuffix("/") + "/" + path.stripPrefix("/")
}
