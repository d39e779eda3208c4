/*
 * Implicits here let v1 email intake types carry dates and finite durations, with durations shown
 * as plain strings.
 */
package org.cyvetra.thehive.connector.emailintake.dto

import sttp.tapir.{Codec, CodecFormat, DecodeResult, Schema}

import java.util.Date
import scala.concurrent.duration.{Duration, FiniteDuration}
import scala.util.{Failure, Success, Try}

package object v1 {
  implicit val dateSchema: Schema[Date] = org.cyvetra.thehive.dto.v1.dateSchema
  implicit val finiteDurationSchema: Schema[FiniteDuration] = Schema.string
  implicit val finiteDurationCodec: Codec[String, FiniteDuration, CodecFormat.TextPlain] = Codec.string.mapDecode { s =>
    Try(Duration(s)) match {
      case Success(d: FiniteDuration) => DecodeResult.Value(d)
      case Failure(ex)                => DecodeResult.Error(s, ex)
      // Parsing can succeed with an infinite value, such as "Inf", which is not a FiniteDuration
      // and is rejected here.
      case _                          => DecodeResult.Error(s, new IllegalArgumentException("is not a valid finite duration"))
    }
  }(_.toString())
}
