/*
 * Lets tapir carry FiniteDuration values as plain strings, with a string schema and a codec that
 * parses text and prints values back with toString.
 */
package org.cyvetra.thehive.connector.alertfeeder.dto

import sttp.tapir.{Codec, CodecFormat, DecodeResult, Schema}

import scala.concurrent.duration.{Duration, FiniteDuration}
import scala.util.{Failure, Success, Try}

package object v1 {
  implicit val finiteDurationSchema: Schema[FiniteDuration] = Schema.string
  implicit val finiteDurationCodec: Codec[String, FiniteDuration, CodecFormat.TextPlain] = Codec.string.mapDecode[FiniteDuration] { s =>
    Try(Duration(s)) match {
      case Success(fd: FiniteDuration) => DecodeResult.Value(fd)
      case Failure(error)              => DecodeResult.Error(s, error)
      // Duration also parses infinite forms such as "Inf", which are not FiniteDuration; this case
      // rejects them, while "10 seconds" decodes.
      case other =>
        DecodeResult.Error(s, new IllegalArgumentException(s"$other is not a valid finite duration"))
    }
  }(_.toString)
}
