package org.cyvetra.thehive.services.notification

import com.typesafe.config.ConfigRenderOptions
import org.cyvetra.scalligraph.BadConfigurationError
import play.api.Configuration
import play.api.libs.json.{JsError, Json, Reads}

import scala.util.{Failure, Success, Try}

package object notifiers {

  implicit class RichConfig(config: Configuration) {

    /** The configuration read as JSON */
    def getFromReads[A](implicit reads: Reads[A]): Try[A] =
      Try(Json.parse(config.underlying.root().render(ConfigRenderOptions.concise()))).flatMap(
        _.validate[A].fold(errors => Failure(BadConfigurationError(s"Invalid configuration: ${JsError.toJson(errors)}")), Success(_))
      )
  }
}
