package org.cyvetra.thehive

import play.api.{ConfigLoader, Configuration}

import scala.util.Try

package object services {

  implicit class RichConfiguration(configuration: Configuration) {

    /** The value at path, or a failure when it is missing or invalid */
    def getOrFail[A](path: String)(implicit loader: ConfigLoader[A]): Try[A] = Try(configuration.get[A](path))
  }
}
