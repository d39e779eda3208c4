/*
 * Runs HTTP requests against an Elasticsearch cluster described by one URL, which may carry
 * several comma-separated hosts, user credentials and a bulk-refresh query option. The companion
 * parses that URL into the case-class fields, and the case class turns the hosts into base URLs.
 * Every public operation ends in doRequest, which sends to the current node. On 502, 503 or 504 it
 * advances the shared node index through nextNode and tries again, up to one time fewer than there
 * are hosts. Statuses below 300 resolve to the parsed body; any other status fails the future with
 * ApplicationError and fails the tracing span.
 */
package org.cyvetra.elasticsearch.client

import java.net.URL

import kamon.Kamon
import kamon.trace.Span
import org.apache.pekko.stream.Materializer
import org.apache.pekko.util.ByteString
import org.cyvetra.client.{ApplicationError, Authentication, NoAuthentication, PasswordAuthentication, ProxyWS}
import org.cyvetra.scalligraph.utils.{FunctionalCondition, Tracing}
import play.api.Logger
import play.api.libs.json._
import play.api.libs.ws.{BodyWritable, InMemoryBody, WSClient, WSResponse}

import java.nio.charset.Charset
import scala.concurrent.duration.FiniteDuration
import scala.concurrent.Future
import scala.util.{Success, Try}

object ESClient {

  def apply(url: String)(implicit mat: Materializer): ESClient = apply(new URL(url))

  def apply(url: URL)(implicit mat: Materializer): ESClient = {
    val authentication = Option(url.getUserInfo)
      .map(_.split(":", 2))
      .collect { case Array(username, password) =>
        PasswordAuthentication(username, password)
      }
      .getOrElse(NoAuthentication)
    val sslEnabled  = url.getProtocol == "https"
    val hosts       = url.getHost.split(',').toIndexedSeq
    // URL.getPort returns -1 when no port is given, and the filter turns that into None so the
    // 9200 default applies later.
    val customPort  = Option(url.getPort).filterNot(_ <= 0)
    // Only the first bulk-refresh parameter counts; drop(13) strips the 13-character
    // "bulk-refresh=" prefix, so "bulk-refresh=wait_for&x=1" yields Some("wait_for").
    val bulkRefresh = Option(url.getQuery).toSeq.flatMap(_.split('&').toSeq).collectFirst {
      case s if s.startsWith("bulk-refresh=") => s.drop(13)
    }
    new ESClient(new ProxyWS(org.cyvetra.client.ProxyWSConfig(), mat), authentication, sslEnabled, hosts, customPort, bulkRefresh)
  }
}

case class ESClient(
    ws: WSClient,
    authentication: Authentication,
    sslEnabled: Boolean,
    hosts: IndexedSeq[String],
    customPort: Option[Int],
    bulkRefresh: Option[String]
) extends AutoCloseable {
  private lazy val logger                            = Logger(getClass)
  private implicit val ec: scala.concurrent.ExecutionContext = TrampolineExecutionContext
  /**
   * Read and written under the lock in nextNode only; it indexes into urls, which has one entry
   * per host.
   */
  private var lastNodeIndex                          = 0
  private val urls: IndexedSeq[String]               = hosts.map(h => if (h.contains(':')) h else s"$h:${customPort.getOrElse(9200)}").map(s => if (sslEnabled) s"https://$s" else s"http://$s")
  /**
   * Volatile so that retry reads the node most recently chosen by nextNode without taking the
   * lock.
   */
  @volatile private var currentNodeUrl: String       = urls(lastNodeIndex)
  def nextNode(failed: String = currentNodeUrl): Unit = synchronized {
    // Round-robins over the hosts, wrapping to the first after the last. The index is shared by
    // all requests on this client; a node that another request already left is not left again.
    if (currentNodeUrl == failed) {
      lastNodeIndex = (lastNodeIndex + 1) % hosts.size
      currentNodeUrl = urls(lastNodeIndex)
    }
  }
  /**
   * Statuses that trigger failover to another node; every other non-2xx status fails at once.
   */
  private val retryStatuses: Set[Int]                = Set(502, 503, 504)
  /**
   * Any failure, whether a 404 ApplicationError or a transport error, becomes false rather than a
   * failed future.
   */
  private def exists(uri: String): Future[Boolean]   = request("HEAD", uri, None, logError = false).transform(b => Success(b.isSuccess))
  private def create(uri: String, body: JsObject)    = request("PUT", uri, Some(body), logError = true)
  override def close(): Unit                         = ws.close()
  /**
   * Resolves true when the cluster reached at least yellow within the timeout; a response lacking
   * timed_out makes as[Boolean] throw, which fails the future.
   */
  def heathCheck(timeout: FiniteDuration): Future[Boolean] =
    request(
      "GET",
      "_cluster/health",
      None,
      logError = true,
      params = ("wait_for_status" -> "yellow" :: "timeout" -> s"${timeout.toSeconds}s" :: Nil): _*
    ).map(content => !(content \ "timed_out").as[Boolean])

  def indexExists(indexName: String): Future[Boolean] = exists(indexName)

  def createIndex(indexName: String, body: JsObject): Future[JsValue] = create(indexName, body)

  def setIndexLock(indexName: String, lock: Boolean): Future[Unit] =
    request("PUT", s"$indexName/_settings", Some(Json.obj("settings" -> Json.obj("index.blocks.write" -> lock))), logError = true).map(_ => ())

  def cloneIndex(from: String, to: String): Future[Unit] = request("POST", s"$from/_clone/$to", None, logError = true).map(_ => ())

  def dropIndex(indexName: String): Future[Unit] = request("DELETE", indexName, None, logError = true).map(_ => ())

  def indexTemplateExists(indexTemplateName: String): Future[Boolean] =
    exists(s"_index_template/$indexTemplateName")

  def createIndexTemplate(indexTemplateName: String, body: JsObject): Future[JsValue] =
    create(s"_index_template/$indexTemplateName", body)

  def ilmExists(ilmName: String): Future[Boolean] =
    request("GET", s"_ilm/policy/$ilmName", None, logError = false).transform(b => Success(b.isSuccess))

  def createIlm(ilmName: String, body: JsObject): Future[JsValue] = create(s"_ilm/policy/$ilmName", body)

  def refresh(indexName: String): Future[Unit] = request("POST", s"$indexName/_refresh", None, logError = true).map(_ => ())

  /**
   * When bulkRefresh is set, a refresh parameter with its value is appended after the caller's
   * params in both branches.
   */
  def indexDocument(indexName: String, id: Option[String], document: JsObject, params: (String, String)*): Future[JsValue] =
    id match {
      // With an explicit id the _create endpoint is used, so indexing an id that already exists is
      // answered with an error status and fails.
      case Some(i) =>
        request(
          "PUT",
          s"$indexName/_create/$i",
          Some(document),
          logError = true,
          params = FunctionalCondition.When(params).merge(bulkRefresh)((p, r) => p :+ ("refresh" -> r)): _*
        )
      case None =>
        request(
          "POST",
          s"$indexName/_doc/",
          Some(document),
          logError = true,
          params = FunctionalCondition.When(params).merge(bulkRefresh)((p, r) => p :+ ("refresh" -> r)): _*
        )
    }

  /**
   * Builds the bulk body as alternating action and source objects, so two documents produce four
   * lines.
   */
  def bulkIndex(indexName: String, documents: Seq[(String, JsObject)], params: (String, String)*): Future[JsValue] = {
    val body = documents.flatMap {
      case (id, fields) =>
        Seq(Json.obj("create" -> Json.obj("_id" -> id)), fields)
    }
    bulkRequest(s"/$indexName/_bulk", body, FunctionalCondition.When(params).merge(bulkRefresh)((p, r) => p :+ ("refresh" -> r)): _*)
  }

  def bulkRequest(path: String, body: Seq[JsObject], params: (String, String)*): Future[JsValue] = {
    val bodyBuilder = ByteString.createBuilder
    // Each object is followed by a newline, the last one included, as the bulk NDJSON format
    // requires.
    body.foreach { b =>
      bodyBuilder.addAll(ByteString.fromArrayUnsafe(Json.toBytes(b))).addOne('\n'.toByte)
    }
    doRequest("POST", path, Some(bodyBuilder.result()), params)
  }

  /**
   * Each hit's _source is returned with its _id added under "_id"; a source field of that name is
   * replaced.
   */
  def search(indexName: String, query: ESQuery, params: (String, String)*): Future[Seq[JsObject]] =
    request("POST", s"$indexName/_search", Some(query.toJson), logError = true, params = params: _*)
      .map(resp => (resp \ "hits" \ "hits").as[Seq[JsObject]].map(o => (o \ "_source").as[JsObject] + ("_id" -> (o \ "_id").as[JsValue])))

  def count(indexName: String, query: ESQuery, params: (String, String)*): Future[Int] =
    request("POST", s"$indexName/_count", Some(query.toJson), logError = true, params = params: _*)
      .map(resp => (resp \ "count").as[Int])

  def request(
      method: String,
      path: String,
      body: Option[JsObject],
      logError: Boolean,
      params: (String, String)*
  ): Future[JsValue] =
    doRequest(method, path, body.map(d => ByteString.fromArrayUnsafe(Json.toBytes(d))), params, logError)

  /**
   * Non-JSON bodies, such as an empty HEAD reply, are kept as a raw JsString instead of failing.
   */
  private def readRespBody(resp: WSResponse): JsValue = Try(resp.json).getOrElse(JsString(resp.body))

  private def doRequest(
      method: String,
      path: String,
      body: Option[ByteString],
      params: Seq[(String, String)],
      logError: Boolean = true
  ): Future[JsValue] = {
    // Leading slashes are removed so that "/idx/_bulk" does not produce a double slash after the
    // node URL.
    val strippedPath = path.dropWhile(_ == '/')
    implicit val bodyWritable: BodyWritable[ByteString] = BodyWritable(
      bs => InMemoryBody(bs),
      "application/json"
    )
    // evaluated on each use so that a retry targets the node selected by nextNode()
    def url = s"$currentNodeUrl/$strippedPath"

    def bodyToString = body.map(bs => bs.decodeString(Charset.defaultCharset())).getOrElse("null")

    def paramsToString =
      if (params.nonEmpty)
        params.map(p => s"${p._1}=${p._2}").mkString("?", "&", "")
      else ""

    // Only when debug logging is enabled does the span receive the full request, body included;
    // otherwise it is returned untagged.
    def addTagsToCurrentSpan(resp: WSResponse): Span =
      if (logger.isDebugEnabled)
        Kamon
          .currentSpan()
          .tag("method", method)
          .tag("url", url)
          .tag("path", path)
          .tag("body", bodyToString)
          .tag("params", paramsToString)
          .tag("response.status", resp.status.toString)
          .tag("response.statusText", resp.statusText)
      else Kamon.currentSpan()

    // The count starts at hosts.size - 1, so with three hosts at most three attempts are made,
    // each normally on a different node.
    def retry(retriesLeft: Int)(implicit bodyWritable: BodyWritable[ByteString]): Future[JsValue] = {
      logger.debug(s"Elasticsearch request $method $url?${params.map(p => s"${p._1}=${p._2}").mkString("&")}${body.fold("")(b => s"\n  body: ${b.decodeString("utf-8")}")}")
      // Capturing the node lets nextNode(node) skip advancing when a concurrent request has
      // already moved away from it.
      val node = currentNodeUrl
      val req = FunctionalCondition
        .When(
          ws
            .url(s"$node/$strippedPath")
            .withQueryStringParameters(params: _*)
        )
        .merge(body)((r, b) => r.withBody(b))
      logger.debug(s"Elasticsearch request: $method $url$paramsToString\n  body: $bodyToString}")
      authentication(req)
        .execute(method)
        .flatMap {
          case response if response.status < 300 =>
            logger.debug(s"Elasticsearch response (success): ${response.status} ${response.statusText}\n  body: ${readRespBody(response)}")
            addTagsToCurrentSpan(response)
            Future.successful(readRespBody(response))
          // Only these statuses are retried; connection errors from execute propagate as a failed
          // future without failover.
          case response if retryStatuses.contains(response.status) && retriesLeft > 0 =>
            logger.warn(s"Elasticsearch response (retry): ${response.status} ${response.statusText}, retrying on other node")
            nextNode(node)
            retry(retriesLeft - 1)
          // Reached for non-retry statuses and for retry statuses once retriesLeft is zero.
          case response =>
            if (logError) logger.error(s"Elasticsearch response (failure): ${response.status} ${response.statusText}\n  body: ${readRespBody(response)}")
            val applicationError = ApplicationError(response.status, readRespBody(response))
            addTagsToCurrentSpan(response).fail(applicationError)
            Future.failed(applicationError)
        }
    }

    // All attempts, retries included, run inside one tracing span, which addTagsToCurrentSpan tags
    // or fails.
    Tracing.span("ESClient:doRequest") {
      retry(hosts.size - 1)
    }
  }
}
