/*
 * Runs tapir endpoints inside Play actions and turns their results into Play results. `matches`
 * decodes only the basic inputs, without the body, to decide whether a request's method and path
 * fit an endpoint. `run` builds a one-endpoint tapir interpreter that reads the body through
 * `PlayRequestBody` and writes the output through `PlayToResponseBody`. It then turns the tapir
 * response into a Play `Result` with `toResult`, or a decode failure into a not-found,
 * invalid-JSON or bad-request error. Both methods take their path segments from `pathSegments`,
 * which strips the application context. The body parser leaves the body unread, and the temporary
 * files made while reading it are kept per request and deleted once the result future completes.
 */
package org.cyvetra.scalligraph.controllers

import org.apache.pekko.stream.Materializer
import org.apache.pekko.stream.scaladsl.{FileIO, Sink, Source, StreamConverters}
import org.apache.pekko.util.ByteString
import org.cyvetra.scalligraph.{BadRequestError, ErrorHandler, InvalidJsonError, NotFoundError}
import play.api.http.{HttpConfiguration, HttpEntity}
import play.api.libs.Files.{TemporaryFile, TemporaryFileCreator}
import play.api.libs.json.JsResultException
import play.api.mvc._
import play.core.parsers.Multipart
import play.utils.UriEncoding
import sttp.capabilities.StreamMaxLengthExceededException
import sttp.capabilities.pekko.PekkoStreams
import sttp.model.headers.CookieWithMeta
import sttp.model._
import sttp.monad.{FutureMonad, MonadError}
import sttp.tapir.DecodeResult.Error.JsonDecodeException
import sttp.tapir.model.{ConnectionInfo, ServerRequest}
import sttp.tapir.server.ServerEndpoint
import sttp.tapir.server.interceptor.decodefailure.DefaultDecodeFailureHandler.FailureMessages
import sttp.tapir.server.interceptor.{DecodeFailureContext, RequestResult}
import sttp.tapir.server.interpreter._
import sttp.tapir.server.model.ServerResponse
import sttp.tapir.{AttributeKey, AttributeMap, CodecFormat, DecodeResult, Endpoint, EndpointInput, FileRange, InputStreamRange, RawBodyType, RawPart, WebSocketBodyOutput}

import java.io.ByteArrayInputStream
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.charset.Charset
import scala.collection.immutable
import scala.collection.mutable
import scala.concurrent.{ExecutionContext, Future}
import scala.util.{Success, Try}

/** How the actions read bodies: uploaded files go to temporary files of that creator. */
case class PlayServerOptions(temporaryFileCreator: TemporaryFileCreator, maxMemoryBuffer: Long = 10L * 1024 * 1024)

/**
 * Runs tapir endpoints on Play requests: it reads the inputs from the request, whose path is taken
 * without the context of the application, and writes the outputs in a Play result.
 */
class PlayTapirServer(options: PlayServerOptions, httpConfiguration: HttpConfiguration)(implicit materializer: Materializer) {
  /**
   * The body stays a stream of byte chunks, so the interpreter decides how much to read and in
   * what form.
   */
  type Body = Source[ByteString, Any]

  /** Reads no body before the action asks for it */
  def bodyParser(implicit ec: ExecutionContext): BodyParser[Body] =
    // `Accumulator.source` hands over the body as an unread source and never fails, so limits and
    // decoding happen later in `PlayRequestBody`.
    BodyParser(_ => play.api.libs.streams.Accumulator.source[ByteString].map(Right(_)))

  /**
   * A trailing slash is dropped so that "/app/" and "/app" compare alike; a context of "/" becomes
   * empty, and then no prefix is stripped.
   */
  private val context: String = httpConfiguration.context.stripSuffix("/")

  def pathSegments(request: RequestHeader): List[String] = {
    // The context is stripped only when it is the whole path or is followed by "/": with context
    // "/app", "/app/api/case" becomes "/api/case", while "/application" is kept as is.
    val path = if (context.nonEmpty && (request.path == context || request.path.startsWith(context + "/"))) request.path.drop(context.length) else request.path
    // Empty segments are dropped, so "/api//case/" gives List("api", "case"); each segment is
    // percent-decoded only after splitting, so an encoded slash stays inside its segment.
    path.split('/').toList.filter(_.nonEmpty).map(UriEncoding.decodePathSegment(_, "utf-8"))
  }

  /** Whether the method and the path of the request are those of the endpoint */
  def matches(endpoint: Endpoint[_, _, _, _, _], request: RequestHeader): Boolean = {
    val serverRequest = PlayServerRequest(request, pathSegments(request))
    // Security and regular inputs are decoded together without the body. A failure on a query or
    // header input still counts as a match, so that `run` can report a bad request rather than not
    // found.
    DecodeBasicInputs(endpoint.securityInput.and(endpoint.input), DecodeInputsContext(serverRequest))._1 match {
      case DecodeBasicInputsResult.Failure(input, _) => !isPathOrMethod(input)
      case _                                         => true
    }
  }

  /**
   * True for a fixed method, a fixed path segment, a captured segment or a captured rest of the
   * path.
   */
  private def isPathOrMethod(input: EndpointInput[_]): Boolean =
    input match {
      case _: EndpointInput.FixedMethod[_] | _: EndpointInput.FixedPath[_] | _: EndpointInput.PathCapture[_] | _: EndpointInput.PathsCapture[_] => true
      case _                                                                                                                                       => false
    }

  /** Decodes the inputs of the endpoint, runs logic on them and encodes its output */
  def run[In, Out](endpoint: Endpoint[_, In, _, Out, _], request: Request[Body])(logic: In => Future[Out])(implicit ec: ExecutionContext): Future[Result] = {
    implicit val monad: MonadError[Future] = new FutureMonad()
    // One body reader per call, so each request owns the list of temporary files it must delete.
    val requestBody                        = new PlayRequestBody(request)
    // The security step always succeeds with unit, and the logic's value is always wrapped in
    // `Right`. The cast only widens the security and error types, which this server endpoint never
    // uses.
    val serverEndpoint = ServerEndpoint[Any, Unit, In, Any, Out, PekkoStreams, Future](
      endpoint.asInstanceOf[Endpoint[Any, In, Any, Out, PekkoStreams]],
      _ => _ => Future.successful(Right(())),
      _ => _ => in => logic(in).map(Right(_))
    )
    // No interceptors are given. The last argument deletes a file with `deleteIfExists`, and any
    // exception it throws becomes a failed future.
    val interpreter = new ServerInterpreter[PekkoStreams, Future, HttpEntity, PekkoStreams](
      _ => List(serverEndpoint),
      requestBody,
      PlayToResponseBody,
      Nil,
      file => Future.fromTry(Try(java.nio.file.Files.deleteIfExists(file.toPath)).map(_ => ()))
    )
    val result = interpreter(PlayServerRequest(request, pathSegments(request))).map {
      case RequestResult.Response(response) => toResult(response)
      // A failure means the single endpoint did not decode; throwing inside `map` fails the
      // returned future with the error chosen by `decodeFailure`.
      case RequestResult.Failure(failures)  => throw decodeFailure(request, failures)
    }
    // Cleanup runs when the `Result` is built, whether building it succeeded or failed.
    result.onComplete(_ => requestBody.deleteFiles())
    result
  }

  private def decodeFailure(request: RequestHeader, failures: List[DecodeFailureContext]): Throwable =
    // With no failure context the request is not found; otherwise only the first context is
    // examined.
    failures.headOption.fold[Throwable](NotFoundError(s"${request.method} ${request.path} not found")) { ctx =>
      ctx.failure match {
        // The JSON checks come before the path check. A `JsResultException` comes from
        // `decodeJson` when validation fails; a parse error carries another cause and falls
        // through to the later cases.
        case DecodeResult.Error(_, JsonDecodeException(_, e: JsResultException)) => InvalidJsonError(Some(e))
        case DecodeResult.Error(_, e: JsResultException)                         => InvalidJsonError(Some(e))
        case _ if isPathOrMethod(ctx.failingInput)                                 => NotFoundError(s"${request.method} ${request.path} not found")
        // Any other failure, such as a bad query value, becomes a bad request carrying tapir's
        // message for it.
        case _                                                                     => BadRequestError(s"Invalid request: ${FailureMessages.failureMessage(ctx)}")
      }
    }

  private def toResult(response: ServerResponse[HttpEntity]): Result = {
    val headers       = response.headers
    // Content-Type and Content-Length are moved into the entity; a Content-Length that is not a
    // number is ignored.
    val contentType   = headers.find(_.is(HeaderNames.ContentType)).map(_.value)
    val contentLength = headers.find(_.is(HeaderNames.ContentLength)).flatMap(_.value.toLongOption)
    // The response's own content type overrides the entity's, and its length is used only for a
    // streamed body of unknown size.
    val entity = response.body.fold[HttpEntity](HttpEntity.NoEntity) {
      case HttpEntity.Strict(data, ct)         => HttpEntity.Strict(data, contentType.orElse(ct))
      case HttpEntity.Streamed(data, size, ct) => HttpEntity.Streamed(data, size.orElse(contentLength), contentType.orElse(ct))
      case HttpEntity.Chunked(chunks, ct)      => HttpEntity.Chunked(chunks, contentType.orElse(ct))
    }
    // Set-Cookie headers that do not parse are dropped silently; a missing path becomes "/", and
    // max-age is narrowed to an Int.
    val cookies = headers.filter(_.is(HeaderNames.SetCookie)).flatMap(h => CookieWithMeta.parse(h.value).toOption).map { c =>
      Cookie(c.name, c.value, c.maxAge.map(_.toInt), c.path.getOrElse("/"), c.domain, c.secure, c.httpOnly, c.sameSite.flatMap(s => Cookie.SameSite.parse(s.toString)))
    }
    val plainHeaders = headers.filterNot(h => h.is(HeaderNames.ContentType) || h.is(HeaderNames.ContentLength) || h.is(HeaderNames.SetCookie))
    // Headers sharing a name in any case are joined with ", " under the first spelling. For
    // example, two Vary headers, "Accept" and "Origin", become "Vary: Accept, Origin".
    val joinedHeaders = plainHeaders.groupBy(_.name.toLowerCase).values.map(hs => hs.head.name -> hs.map(_.value).mkString(", ")).toMap
    Result(ResponseHeader(response.code.code, joinedHeaders), entity).withCookies(cookies: _*)
  }

  /** Reads the body of one request; the files of a multipart body live until the request is done */
  private class PlayRequestBody(request: Request[Body])(implicit ec: ExecutionContext) extends RequestBody[Future, PekkoStreams] {
    override val streams: PekkoStreams = PekkoStreams
    /**
     * Guarded by `synchronized` because future callbacks on other threads append to it.
     */
    private val files                  = mutable.Buffer.empty[TemporaryFile]

    /**
     * The buffer is not cleared, so a second call asks the creator to delete the same files again.
     */
    def deleteFiles(): Unit = synchronized(files.foreach(options.temporaryFileCreator.delete))

    private def limited(maxBytes: Option[Long]): Body =
      maxBytes.fold(request.body)(max =>
        request.body.scan(0L -> ByteString.empty) { case ((size, _), chunk) => (size + chunk.length) -> chunk }.drop(1).map {
          case (size, _) if size > max => throw StreamMaxLengthExceededException(max)
          case (_, chunk)              => chunk
        }
      )

    /**
     * Gathers the whole (limited) body in memory.
     */
    private def bytes(maxBytes: Option[Long]): Future[ByteString] = limited(maxBytes).runWith(Sink.fold(ByteString.empty)(_ ++ _))

    private def toFile(data: Source[ByteString, Any]): Future[FileRange] = {
      val file = options.temporaryFileCreator.create("body", "tmp")
      // The file is registered before writing, so it is deleted even if the write fails.
      synchronized(files += file)
      data.runWith(FileIO.toPath(file.path)).map(_ => FileRange(file.path.toFile))
    }

    /**
     * Every type except file and multipart reads the whole body into memory; the range variant
     * builds a new stream over those bytes each time it is asked.
     */
    override def toRaw[R](serverRequest: ServerRequest, bodyType: RawBodyType[R], maxBytes: Option[Long]): Future[RawValue[R]] =
      bodyType match {
        case RawBodyType.StringBody(charset)  => bytes(maxBytes).map(b => RawValue(b.decodeString(charset)))
        case RawBodyType.ByteArrayBody        => bytes(maxBytes).map(b => RawValue(b.toArray))
        case RawBodyType.ByteBufferBody       => bytes(maxBytes).map(b => RawValue(b.toByteBuffer))
        case RawBodyType.InputStreamBody      => bytes(maxBytes).map(b => RawValue(new ByteArrayInputStream(b.toArray)))
        case RawBodyType.InputStreamRangeBody => bytes(maxBytes).map(b => RawValue(InputStreamRange(() => new ByteArrayInputStream(b.toArray))))
        case RawBodyType.FileBody             => toFile(limited(maxBytes)).map(RawValue(_))
        case m: RawBodyType.MultipartBody     => multipart(m, maxBytes)
      }

    private def multipart(bodyType: RawBodyType.MultipartBody, maxBytes: Option[Long]): Future[RawValue[Seq[RawPart]]] = {
      // Fields are buffered up to `maxMemoryBuffer`, empty files are accepted, and file parts go
      // to temporary files of the configured creator.
      val parser = Multipart.multipartParser(
        options.maxMemoryBuffer,
        allowEmptyFiles = true,
        fileInfo => Multipart.handleFilePartAsTemporaryFile(options.temporaryFileCreator).apply(fileInfo).map { part =>
          // Each uploaded part's file is recorded so that `deleteFiles` removes it.
          synchronized(files += part.ref)
          part
        },
        ErrorHandler
      )
      // The parser reads the size-limited body; a `Left` is an error result from the parser,
      // reported with its status.
      parser(request).run(limited(maxBytes)).flatMap {
        case Left(result) => Future.failed(BadRequestError(s"Invalid multipart body (${result.header.status})"))
        case Right(data) =>
          // Fields that the endpoint does not declare are dropped; each value of a repeated field
          // becomes its own part.
          val dataParts = data.dataParts.toSeq.flatMap {
            case (name, values) => bodyType.partType(name).toSeq.flatMap(partType => values.map(v => Future.successful(Part(name, fromString(v, partType)))))
          }
          val fileParts = data.files.flatMap { file =>
            bodyType.partType(file.key).map { partType =>
              fromFile(file.ref.path.toFile, partType).map { body =>
                Part(file.key, body, fileName = Some(file.filename), contentType = file.contentType.flatMap(MediaType.parse(_).toOption))
              }
            }
          }
          // Text parts come before file parts in the result, whatever their order in the body.
          Future.sequence(dataParts ++ fileParts).map(parts => RawValue.fromParts(parts))
      }
    }

    /**
     * Text is encoded as UTF-8. A part declared as a file or a nested multipart throws, which
     * fails the future built in `multipart`.
     */
    private def fromString(value: String, bodyType: RawBodyType[_]): Any =
      bodyType match {
        case RawBodyType.StringBody(_)        => value
        case RawBodyType.ByteArrayBody        => value.getBytes("utf-8")
        case RawBodyType.ByteBufferBody       => ByteBuffer.wrap(value.getBytes("utf-8"))
        case RawBodyType.InputStreamBody      => new ByteArrayInputStream(value.getBytes("utf-8"))
        case RawBodyType.InputStreamRangeBody => InputStreamRange(() => new ByteArrayInputStream(value.getBytes("utf-8")))
        case _                                => throw BadRequestError("Unexpected text part")
      }

    private def fromFile(file: java.io.File, bodyType: RawBodyType[_]): Future[Any] =
      bodyType match {
        case RawBodyType.FileBody            => Future.successful(FileRange(file))
        case RawBodyType.MultipartBody(_, _) => Future.failed(BadRequestError("Unexpected nested multipart"))
        // A part declared as a non-file type is read whole, decoded as UTF-8 and then converted by
        // `fromString`.
        case other                           => FileIO.fromPath(file.toPath).runWith(Sink.fold(ByteString.empty)(_ ++ _)).map(b => fromString(b.utf8String, other))
      }

    override def toStream(serverRequest: ServerRequest, maxBytes: Option[Long]): streams.BinaryStream = limited(maxBytes)
  }

  private object PlayToResponseBody extends ToResponseBody[HttpEntity, PekkoStreams] {
    override val streams: PekkoStreams = PekkoStreams

    private def contentType(headers: HasHeaders): Option[String] = headers.contentType

    override def fromRawValue[R](v: R, headers: HasHeaders, format: CodecFormat, bodyType: RawBodyType[R]): HttpEntity = {
      // The content type set by the output's headers wins; otherwise the codec format's media type
      // is used.
      val ct = contentType(headers).orElse(Some(format.mediaType.toString()))
      bodyType match {
        case RawBodyType.StringBody(charset)  => HttpEntity.Strict(ByteString(v.asInstanceOf[String], charset), ct)
        case RawBodyType.ByteArrayBody        => HttpEntity.Strict(ByteString(v.asInstanceOf[Array[Byte]]), ct)
        case RawBodyType.ByteBufferBody       => HttpEntity.Strict(ByteString(v.asInstanceOf[ByteBuffer]), ct)
        // The length is unknown; the factory returns the same already-open stream each time it is
        // called.
        case RawBodyType.InputStreamBody      => HttpEntity.Streamed(StreamConverters.fromInputStream(() => v.asInstanceOf[java.io.InputStream]), None, ct)
        case RawBodyType.InputStreamRangeBody =>
          HttpEntity.Streamed(StreamConverters.fromInputStream(v.asInstanceOf[InputStreamRange].inputStreamFromRangeStart), None, ct)
        case RawBodyType.FileBody =>
          val file = v.asInstanceOf[FileRange].file
          // Only file bodies carry a known length, taken from the file's size.
          HttpEntity.Streamed(FileIO.fromPath(file.toPath), Some(file.length()), ct)
        case RawBodyType.MultipartBody(_, _) => throw new UnsupportedOperationException("Multipart responses are not supported")
      }
    }

    override def fromStreamValue(v: streams.BinaryStream, headers: HasHeaders, format: CodecFormat, charset: Option[Charset]): HttpEntity =
      HttpEntity.Streamed(v, None, contentType(headers).orElse(Some(format.mediaType.toString())))

    override def fromWebSocketPipe[REQ, RESP](pipe: streams.Pipe[REQ, RESP], o: WebSocketBodyOutput[streams.Pipe[REQ, RESP], REQ, RESP, _, PekkoStreams]): HttpEntity =
      throw new UnsupportedOperationException("Web sockets are not supported")
  }

  /**
   * For a streamed body the callback waits for the stream to end, whether it completes or fails;
   * for any other body it runs at once, before the body is returned.
   */
  private implicit def bodyListener(implicit ec: ExecutionContext): BodyListener[Future, HttpEntity] =
    new BodyListener[Future, HttpEntity] {
      override def onComplete(body: HttpEntity)(cb: Try[Unit] => Future[Unit]): Future[HttpEntity] =
        body match {
          case HttpEntity.Streamed(data, size, ct) =>
            Future.successful(HttpEntity.Streamed(data.watchTermination() { (m, done) => done.onComplete(r => cb(r.map(_ => ()))); m }, size, ct))
          case other => cb(Success(())).map(_ => other)
        }
    }
}

/** A Play request as tapir reads it; the path segments are those of the endpoints, without the context */
case class PlayServerRequest(request: RequestHeader, pathSegments: List[String], attributes: AttributeMap = AttributeMap.Empty) extends ServerRequest {
  override def protocol: String               = request.version
  /**
   * Only the remote address is known, as an unresolved address with port 0; the local address is
   * left empty.
   */
  override def connectionInfo: ConnectionInfo = ConnectionInfo(None, Some(InetSocketAddress.createUnresolved(request.remoteAddress, 0)), Some(request.secure))
  override def underlying: Any                = request
  override def queryParameters: QueryParams   = QueryParams.fromMultiMap(request.queryString)
  override def method: Method                 = Method(request.method)
  /**
   * Throws if Play's URI does not parse.
   */
  override def uri: Uri                       = Uri.unsafeParse(request.uri)
  /**
   * Each header value becomes its own `Header`, so repeated headers stay separate.
   */
  override def headers: immutable.Seq[Header] = request.headers.headers.map { case (k, v) => Header(k, v) }.toList

  override def attribute[T](k: AttributeKey[T]): Option[T]           = attributes.get(k)
  /**
   * Returns a copy with the attribute added; the original request is unchanged.
   */
  override def attribute[T](k: AttributeKey[T], v: T): ServerRequest = copy(attributes = attributes.put(k, v))
  /**
   * The value is cast to `RequestHeader`, so any other type throws `ClassCastException`.
   */
  override def withUnderlying(underlying: Any): ServerRequest        = copy(request = underlying.asInstanceOf[RequestHeader])
}
