package org.cyvetra.scalligraph.controllers

import org.apache.pekko.stream.scaladsl.{JsonFraming, Source}
import org.apache.pekko.util.ByteString
import org.cyvetra.scalligraph.auth.{Permission, Scope}
import org.cyvetra.scalligraph.{ErrorHandler, GenericError}
import play.api.libs.json._
import sttp.capabilities.pekko.PekkoStreams
import sttp.model.{HeaderNames, StatusCode}
import sttp.tapir.CodecFormat.TextPlain
import sttp.tapir.DecodeResult.Error.{JsonDecodeException, JsonError}
import sttp.tapir._
import sttp.tapir.json.play.TapirJsonPlay

import scala.util.{Failure, Success, Try}

/**
 * The definitions of tapir endpoints. `secureEndpoint` starts an endpoint under `baseEndpoint`
 * that requires `defaultScopes`; the requirements that the actions check (permissions,
 * capabilities, scopes, MFA) are attributes of the endpoints.
 */
trait ScalligraphEndpoint extends Tapir with TapirJsonPlay {
  import ScalligraphEndpoint._

  type BaseEndpoint                = Endpoint[Unit, Unit, Unit, Unit, Any]
  type AuthenticatedEndpoint[I, O] = Endpoint[Unit, I, Throwable, O, PekkoStreams]
  type PublicEndpoint[I, O]        = Endpoint[Unit, I, Throwable, O, PekkoStreams]

  val baseEndpoint: BaseEndpoint
  val defaultScopes: Set[Scope]

  /** The error of a failed request, as [[ErrorHandler]] writes it */
  lazy val errorOutput: EndpointOutput[Throwable] =
    statusCode
      .and(jsonBody[JsObject].description("Error"))
      .map[Throwable] { (error: (StatusCode, JsObject)) =>
        val (status, json) = error
        new GenericError((json \ "type").asOpt[String].getOrElse("Error"), status.code, (json \ "message").asOpt[String].getOrElse(""))
      } { (error: Throwable) =>
        val (status, json) = ErrorHandler.toErrorResult(error)
        StatusCode(status) -> json
      }

  def secureEndpoint: AuthenticatedEndpoint[Unit, Unit] = baseEndpoint.errorOut(errorOutput).attribute(scopeAttribute, defaultScopes)

  def publicEndpoint: PublicEndpoint[Unit, Unit] = baseEndpoint.errorOut(errorOutput).attribute(publicAttribute, true)

  implicit class EndpointRequirements[A, I, E, O, R](endpoint: Endpoint[A, I, E, O, R]) {
    private def add[T](key: AttributeKey[Set[T]], values: Seq[T]): Endpoint[A, I, E, O, R] =
      endpoint.attribute(key, endpoint.attribute(key).getOrElse(Set.empty[T]) ++ values)

    /** The user must have all these permissions */
    def requirePermission(permissions: Permission*): Endpoint[A, I, E, O, R] = add(permissionAttribute, permissions)

    /** The licence must grant all these capabilities */
    def requireCapability(capabilities: Capability*): Endpoint[A, I, E, O, R] = add(capabilityAttribute, capabilities)

    /** The user must have one of these scopes (in place of the default ones) */
    def requireScope(scopes: Scope*): Endpoint[A, I, E, O, R] = endpoint.attribute(scopeAttribute, scopes.toSet)

    /** Users who must configure MFA can still call this endpoint */
    def ignoreMFAEnforcement(): Endpoint[A, I, E, O, R] = endpoint.attribute(ignoreMFAAttribute, true)

    /** The endpoint is left out of the API documentation */
    def internal: Endpoint[A, I, E, O, R] = endpoint.attribute(EntrypointWithEndpoint.internalAttribute, true)
  }

  /** A query parameter that is true when present without value or with "true" */
  def flag(name: String): EndpointInput.Query[Boolean] = query[Boolean](name)(flagCodec)

  /** A query parameter that holds JSON; an optional one may be absent */
  def jsonQuery[T](name: String)(implicit format: JsonQueryFormat[T]): EndpointInput.Query[T] = queryAnyFormat(name, format.codec)

  /** A JSON body that may be empty */
  def jsonOptionalBody[T: Reads: Writes: Schema]: EndpointIO.Body[String, Option[T]] =
    stringBodyUtf8AnyFormat(Codec.json[Option[T]](s => if (s.trim.isEmpty) DecodeResult.Value(None) else decodeJson[T](s).map(Some(_))) {
      case Some(value) => Json.stringify(Json.toJson(value))
      case None        => ""
    }(implicitly[Schema[T]].asOption))

  /** A JSON body whose schema leaves out the file fields, which only a multipart body can send */
  def jsonBodyRemoveFileParts[T: Reads: Writes: Schema]: EndpointIO.Body[String, T] = jsonBody[T].schema(withoutFileFields(implicitly[Schema[T]]))

  /** A stream of JSON values, written as a JSON array */
  def jsonStreamBody[T: Reads: Writes: Schema]: EndpointIO.StreamBodyWrapper[Source[ByteString, Any], Source[T, Any]] =
    jsonStream[T](Schema.schemaForIterable[T, List])

  /** A list written as a JSON array, with its total size in the X-Total header when known */
  def outputListStreamBody[T: Reads: Writes: Schema]: EndpointOutput[OutputList[T]] = outputList[T](Schema.schemaForIterable[T, List])

  /** A file to download: its content, content type, length and content disposition */
  def fileDownloadEndpointBody: EndpointOutput[(EntrypointWithEndpoint.BinaryStream, String, Long, String)] =
    EndpointIO
      .StreamBodyWrapper(streamBinaryBody(PekkoStreams)(CodecFormat.OctetStream()))
      .and(header[String](HeaderNames.ContentType))
      .and(header[Long](HeaderNames.ContentLength))
      .and(header[String](HeaderNames.ContentDisposition))
}

object ScalligraphEndpoint {
  val capabilityAttribute: AttributeKey[Set[Capability]] = new AttributeKey("org.cyvetra.scalligraph.controllers.ScalligraphEndpoint.capabilities")
  val permissionAttribute: AttributeKey[Set[Permission]] = new AttributeKey("org.cyvetra.scalligraph.controllers.ScalligraphEndpoint.permissions")
  val scopeAttribute: AttributeKey[Set[Scope]]           = new AttributeKey("org.cyvetra.scalligraph.controllers.ScalligraphEndpoint.scopes")
  val ignoreMFAAttribute: AttributeKey[Boolean]          = new AttributeKey("org.cyvetra.scalligraph.controllers.ScalligraphEndpoint.ignoreMFA")
  val publicAttribute: AttributeKey[Boolean]             = new AttributeKey("org.cyvetra.scalligraph.controllers.ScalligraphEndpoint.public")

  private val flagCodec: Codec[List[String], Boolean, TextPlain] =
    Codec
      .listHeadOption[String, String, TextPlain](Codec.string)
      .mapDecode {
        case None                  => DecodeResult.Value(false)
        case Some("" | "true")     => DecodeResult.Value(true)
        case Some("false")         => DecodeResult.Value(false)
        case Some(other)           => DecodeResult.Mismatch("true or false", other)
      }(value => if (value) Some("true") else None)

  def decodeJson[T: Reads](s: String): DecodeResult[T] =
    Try(Json.parse(s)) match {
      case Failure(error) => DecodeResult.Error(s, JsonDecodeException(List(JsonError(error.getMessage, Nil)), error))
      case Success(json) =>
        json.validate[T] match {
          case JsSuccess(value, _) => DecodeResult.Value(value)
          case JsError(errors)     => DecodeResult.Error(s, JsonDecodeException(Nil, JsResultException(errors)))
        }
    }

  /** How a query parameter holds a JSON value */
  trait JsonQueryFormat[T] {
    def codec: Codec[List[String], T, CodecFormat.Json]
  }

  trait LowPriorityJsonQueryFormat {
    implicit def required[T: Reads: Writes: Schema]: JsonQueryFormat[T] =
      new JsonQueryFormat[T] {
        override def codec: Codec[List[String], T, CodecFormat.Json] =
          Codec
            .id[List[String], CodecFormat.Json](CodecFormat.Json(), Schema.binary)
            .mapDecode {
              case List(value) => decodeJson[T](value)
              case Nil         => DecodeResult.Missing
              case values      => DecodeResult.Multiple(values)
            }(value => List(Json.stringify(Json.toJson(value))))
            .schema(implicitly[Schema[T]])
      }
  }

  object JsonQueryFormat extends LowPriorityJsonQueryFormat {
    implicit def optional[T: Reads: Writes: Schema]: JsonQueryFormat[Option[T]] =
      new JsonQueryFormat[Option[T]] {
        override def codec: Codec[List[String], Option[T], CodecFormat.Json] =
          Codec
            .id[List[String], CodecFormat.Json](CodecFormat.Json(), Schema.binary)
            .mapDecode {
              case List(value) => decodeJson[T](value).map(Option(_))
              case Nil         => DecodeResult.Value(None)
              case values      => DecodeResult.Multiple(values)
            }(_.map(value => Json.stringify(Json.toJson(value))).toList)
            .schema(implicitly[Schema[T]].asOption)
      }
  }

  private def withoutFileFields[T](schema: Schema[T]): Schema[T] =
    schema.schemaType match {
      case product: SchemaType.SProduct[T] =>
        schema.copy(schemaType = product.copy(fields = product.fields.filterNot(f => isFile(f.schema))))
      case _ => schema
    }

  private def isFile(schema: Schema[_]): Boolean =
    schema.schemaType match {
      case SchemaType.SBinary()        => true
      case SchemaType.SOption(element) => isFile(element)
      case SchemaType.SArray(element)  => isFile(element)
      case _                           => false
    }

  def jsonStream[T: Reads: Writes](schema: Schema[_]): EndpointIO.StreamBodyWrapper[Source[ByteString, Any], Source[T, Any]] =
    EndpointIO.StreamBodyWrapper(streamBody(PekkoStreams)(schema, CodecFormat.Json())).map((bytes: Source[ByteString, Any]) => readJsonArray[T](bytes))((values: Source[T, Any]) => writeJsonArray[T](values))

  def outputList[T: Reads: Writes](schema: Schema[_]): EndpointOutput[OutputList[T]] =
    jsonStream[T](schema)
      .and(header[Option[Long]]("X-Total"))
      .map[OutputList[T]]((output: (Source[T, Any], Option[Long])) => OutputList(output._1, output._2))((list: OutputList[T]) => (list.values, list.total))

  def readJsonArray[T: Reads](bytes: Source[ByteString, Any]): Source[T, Any] =
    bytes.via(JsonFraming.objectScanner(Int.MaxValue)).map(b => Json.parse(b.toArray).as[T])

  def writeJsonArray[T: Writes](values: Source[T, Any]): Source[ByteString, Any] =
    values.map(v => ByteString(Json.stringify(Json.toJson(v)))).intersperse(ByteString("["), ByteString(","), ByteString("]"))
}
