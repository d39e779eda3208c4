// Stands in for tapir-json-play (sttp.tapir.json.play), which no registry serves for tapir 1.11:
// JSON bodies read and written with play-json, and schemas for free-form play-json values.
package sttp.tapir.json.play

import _root_.play.api.libs.json._
import sttp.tapir.Codec.JsonCodec
import sttp.tapir.DecodeResult.Error.{JsonDecodeException, JsonError}
import sttp.tapir.DecodeResult.{Error, Value}
import sttp.tapir._

import scala.util.{Failure, Success, Try}

trait TapirJsonPlay {

  def jsonBody[T: Reads: Writes: Schema]: EndpointIO.Body[String, T] = stringBodyUtf8AnyFormat(readsWritesCodec[T])

  /**
   * Malformed JSON and values that fail the Reads both decode to a JsonDecodeException; for the
   * latter, each error carries the path of the offending field.
   */
  implicit def readsWritesCodec[T: Reads: Writes: Schema]: JsonCodec[T] =
    Codec.json[T] { s =>
      Try(Json.parse(s)) match {
        case Failure(error) => Error(s, JsonDecodeException(List(JsonError(error.getMessage, Nil)), error))
        case Success(json) =>
          json.validate[T] match {
            case JsSuccess(value, _) => Value(value)
            case JsError(errors) =>
              val jsonErrors = errors.toList.flatMap {
                case (path, pathErrors) =>
                  val fields = path.path.collect { case KeyPathNode(key) => FieldName(key) }
                  pathErrors.map(e => JsonError(e.message, fields))
              }
              Error(s, JsonDecodeException(jsonErrors, JsResultException(errors)))
          }
      }
    }(t => Json.stringify(Json.toJson(t)))

  implicit val schemaForPlayJsValue: Schema[JsValue] = Schema.any

  /**
   * Type-parameterised so that a `Schema[JsObject]` defined by the caller is preferred to it.
   */
  implicit def schemaForPlayJsObject[T <: JsObject]: Schema[T] = Schema.anyObject[T]
}
