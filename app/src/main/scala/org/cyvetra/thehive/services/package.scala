package org.cyvetra.thehive

import com.typesafe.config.ConfigRenderOptions
import org.cyvetra.scalligraph.BadConfigurationError
import play.api.libs.json.{JsError, Json, Reads}
import play.api.{ConfigLoader, Configuration}

import scala.util.{Failure, Success, Try}

package object services {

  implicit class RichConfiguration(configuration: Configuration) {

    /** The value at path, or a failure when it is missing or invalid */
    def getOrFail[A](path: String)(implicit loader: ConfigLoader[A]): Try[A] = Try(configuration.get[A](path))

    /** The configuration read as JSON */
    def getFromReads[A](implicit reads: Reads[A]): Try[A] =
      Try(Json.parse(configuration.underlying.root().render(ConfigRenderOptions.concise()))).flatMap(
        _.validate[A].fold(errors => Failure(BadConfigurationError(s"Invalid configuration: ${JsError.toJson(errors)}")), Success(_))
      )
  }
}
