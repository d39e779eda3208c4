/*
 * Lets notifier code call getFromReads directly on a Play Configuration by handing the work to
 * RichConfiguration, which parses the configuration as JSON.
 */
package org.cyvetra.thehive.services.notification

import org.cyvetra.thehive.services.RichConfiguration
import play.api.Configuration
import play.api.libs.json.Reads

import scala.util.Try

package object notifiers {

  implicit class RichConfig(config: Configuration) {

    /** The configuration read as JSON */
    def getFromReads[A](implicit reads: Reads[A]): Try[A] = new RichConfiguration(config).getFromReads[A]
  }
}
