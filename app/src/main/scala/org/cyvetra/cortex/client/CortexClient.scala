package org.cyvetra.cortex.client

import org.apache.pekko.stream.scaladsl.{Sink, Source}
import org.apache.pekko.stream.{BoundedSourceQueue, Materializer, QueueOfferResult}
import org.cyvetra.client.{ApplicationError, ProxyWS, ProxyWSConfigProvider}
import org.cyvetra.cortex.dto.v0.{InputArtifact, OutputJob, OutputWorker}
import play.api.Logger
import play.api.libs.json.{JsObject, Json, Reads}
import play.api.libs.ws.JsonBodyWritables._
import play.api.libs.ws.{WSRequest, WSResponse}

import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import scala.concurrent.duration.FiniteDuration
import scala.concurrent.{ExecutionContext, Future, Promise}
import scala.util.{Success, Try}

/**
 * The client of one Cortex server. A status of 300 or more fails the future with an ApplicationError.
 * Runs of analyzers and responders wait in a queue so that at most `config.maxConcurrent` of them are
 * being sent at once.
 */
class CortexClient(val config: CortexClientConfig, proxyWSConfigProvider: ProxyWSConfigProvider, mat: Materializer, implicit val ec: ExecutionContext) {
  private lazy val logger = Logger(getClass)
  val name: String        = config.name
  private val ws          = new ProxyWS(config.wsConfig.toProxyWsConfig(s"cortex-$name", proxyWSConfigProvider), mat)
  private val baseUrl     = config.url.stripSuffix("/")

  private val submissions: BoundedSourceQueue[() => Future[Unit]] =
    Source
      .queue[() => Future[Unit]](1000)
      .mapAsyncUnordered(math.max(1, config.maxConcurrent))(_())
      .to(Sink.ignore)
      .run()(mat)

  private def throttled[T](submit: => Future[T]): Future[T] = {
    val promise = Promise[T]()
    submissions.offer { () =>
      val result = Future.unit.flatMap(_ => submit)
      promise.completeWith(result)
      result.transform(_ => Success(()))
    } match {
      case QueueOfferResult.Enqueued => promise.future
      case other                     => Future.failed(new IllegalStateException(s"Cortex $name refuses the submission ($other)"))
    }
  }

  private def segment(s: String): String = URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20")

  private def request(path: String): WSRequest = config.auth(ws.url(s"$baseUrl/api/$path"))

  private def read[T: Reads](response: Future[WSResponse]): Future[T] =
    response.flatMap {
      case r if r.status < 300 => Future.fromTry(Try(r.json.as[T]))
      case r =>
        logger.debug(s"Cortex $name responds ${r.status}: ${r.body}")
        Future.failed(ApplicationError(r))
    }

  /** The user of the API key; tells that the server is up and the key valid */
  def getCurrentUser(): Future[JsObject] = read[JsObject](request("user/current").get())

  def listAnalyzers(): Future[Seq[OutputWorker]] = read[Seq[OutputWorker]](request("analyzer").get())

  def getAnalyzersByType(dataType: String): Future[Seq[OutputWorker]] = read[Seq[OutputWorker]](request(s"analyzer/type/${segment(dataType)}").get())

  def getAnalyzer(analyzerId: String): Future[OutputWorker] = read[OutputWorker](request(s"analyzer/${segment(analyzerId)}").get())

  /** The responders of an entity type, as data type `thehive:<entityType>` */
  def getRespondersByType(dataType: String): Future[Seq[OutputWorker]] = read[Seq[OutputWorker]](request(s"responder/type/${segment(dataType)}").get())

  /** Starts an analyzer on the artifact; the job comes back waiting or in progress */
  def runAnalyzer(analyzerId: String, artifact: InputArtifact): Future[OutputJob] =
    throttled(read[OutputJob](request(s"analyzer/${segment(analyzerId)}/run").post(Json.toJson(artifact))))

  /** Starts a responder on the entity; its report, once the job has ended, lists the operations to apply */
  def runResponder(responderId: String, artifact: InputArtifact): Future[OutputJob] =
    throttled(read[OutputJob](request(s"responder/${segment(responderId)}/run").post(Json.toJson(artifact))))

  /** The job once it has ended, or as it is after atMost */
  def waitReport(jobId: String, atMost: FiniteDuration): Future[OutputJob] =
    read[OutputJob](request(s"job/${segment(jobId)}/waitreport").withQueryStringParameters("atMost" -> atMost.toString).withRequestTimeout(atMost * 2).get())

  def close(): Unit = {
    submissions.complete()
    ws.close()
  }
}
