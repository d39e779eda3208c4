package org.cyvetra.scalligraph.utils

import com.typesafe.config.{Config, ConfigFactory, ConfigRenderOptions}
import play.api.libs.json._

import scala.concurrent.duration.{Duration, FiniteDuration}
import scala.util.Try

trait LowPriorityConfigJson {

  /** A duration as in the configuration: "10 minutes", "30s", "Inf", or a number of milliseconds */
  implicit val durationFormat: Format[Duration] = Format(
    Reads {
      case JsString(s) => Try(Duration(s)).fold(_ => JsError(s"Invalid duration: $s"), JsSuccess(_))
      case JsNumber(n) => JsSuccess(Duration(n.toLong, "ms"))
      case other       => JsError(s"Duration expected, found $other")
    },
    Writes(d => JsString(if (d.isFinite) d.toString else if (d == Duration.MinusInf) "MinusInf" else "Inf"))
  )
}

/** Formats of the values of the configuration; the finite duration format wins where both fit. */
object ConfigJson extends LowPriorityConfigJson {
  implicit val finiteDurationFormat: Format[FiniteDuration] = Format(
    durationFormat.flatMap {
      case d: FiniteDuration => Reads.pure(d)
      case d                 => Reads(_ => JsError(s"Finite duration expected, found $d"))
    },
    Writes(d => JsString(d.toString))
  )

  /** A section of the configuration, as its JSON */
  implicit val configFormat: Format[Config] = Format(
    Reads(json => Try(ConfigFactory.parseString(json.toString)).fold(e => JsError(e.getMessage), JsSuccess(_))),
    Writes(config => Json.parse(config.root().render(ConfigRenderOptions.concise())))
  )
}
