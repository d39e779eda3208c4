package org.cyvetra.misp.client

import org.apache.pekko.stream.Materializer
import org.cyvetra.client.{ApplicationError, Authentication, ProxyWS, ProxyWSConfig}

import scala.concurrent.{ExecutionContext, Future}
import scala.util.Try

/** The client of one MISP server (`auth` usually `{"type": "key", "key": <API key>}`) */
class MispClient(val name: String, baseUrl: String, auth: Authentication, wsConfig: ProxyWSConfig, mat: Materializer) {
  private val ws  = new ProxyWS(wsConfig, mat)
  private val url = baseUrl.stripSuffix("/")

  /**
   * The version of the server (GET /servers/getVersion). A status of 300 or more fails with an
   * ApplicationError; a body without a "version" fails with a JsResultException.
   */
  def getVersion(implicit ec: ExecutionContext): Future[String] =
    auth(ws.url(s"$url/servers/getVersion"))
      .addHttpHeaders("Accept" -> "application/json")
      .get()
      .flatMap {
        case r if r.status < 300 => Future.fromTry(Try((r.json \ "version").as[String]))
        case r                   => Future.failed(ApplicationError(r))
      }

  def close(): Unit = ws.close()
}
