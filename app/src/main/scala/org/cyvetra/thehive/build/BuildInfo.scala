package org.cyvetra.thehive.build

import java.util.Properties
import scala.util.Using

/**
 * Facts about the build of the program, from the resource that Maven fills in when it builds it.
 */
object BuildInfo {
  private val properties: Properties = {
    val properties = new Properties
    Option(getClass.getResourceAsStream("build.properties")).foreach(stream => Using.resource(stream)(properties.load))
    properties
  }

  /** The version of the program, the version of its Maven project */
  val version: String = properties.getProperty("version", "unknown")
}
