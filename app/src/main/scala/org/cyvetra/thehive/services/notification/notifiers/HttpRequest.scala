/*
 * Sends an audit notification as an HTTP request. The URL, optional body and header values are
 * rendered through the template engine's message builder, and the authentication is resolved
 * first, with an OAuth2 client fetching a token. The request is built from a pooled WS client,
 * follows redirects and is executed with the configured method. A failed token fetch, a failed
 * render or a transport exception fails the returned future, while any HTTP status completes it
 * with unit and is only logged.
 */
package org.cyvetra.thehive.services.notification.notifiers

import org.cyvetra.client._
import org.cyvetra.scalligraph._
import org.cyvetra.scalligraph.models._
import org.cyvetra.thehive.models._
import org.cyvetra.thehive.services.auth.OAuth2Srv
import play.api.Logger
import play.api.libs.ws.writeableOf_String

import scala.concurrent.{ExecutionContext, Future}
import scala.util.{Failure, Success}

class HttpRequest(
    version: Int,
    method: String,
    url: String,
    headers: Map[String, String],
    bodyTemplate: Option[String],
    auth: Authentication,
    wsConfig: ClientProxyWSConfig,
    logErrors: Boolean = true,
    baseUrl: String,
    templateEngine: TemplateEngine,
    wsPool: WsPool,
    isJson: Boolean = false,
    oAuth2Srv: OAuth2Srv
) extends Notifier {
  private val logger: Logger = Logger(getClass)
  override val name: String  = "HttpRequest"

  override def execute(
      audit: Audit,
      context: (EntityId, String),
      organisation: Organisation with Entity,
      user: Option[User with Entity],
      createdBy: Option[User with Entity]
  )(implicit ec: ExecutionContext): Future[Unit] = {
    // The builder is a function from a template string to a Try of the rendered text, applied
    // below to the URL, body and header values.
    val messageBuilder = templateEngine
      .messageBuilder(version, audit, context, createdBy, user, Some(organisation), baseUrl, isJson)

    // An OAuth2 client gets its token first (from the token service or the stored one): the
    // request carries it.
    val authentication: Future[Authentication] = auth match {
      case oAuth2: OAuth2Authentication =>
        // The token type plus a trailing space becomes the key prefix, so ("Bearer", "abc") yields
        // KeyAuthentication("abc", "Bearer ").
        oAuth2Srv.getClientCredentialsAuthToken(oAuth2).map { case (tokenType, token) => KeyAuthentication(token, s"$tokenType ") }
      case other => Future.successful(other)
    }
    authentication.flatMap(resolvedAuthentication => Future(
      for {
        renderedUrl <- messageBuilder(url)
        // Without a body template the request gets no body, while a template that fails to render
        // fails the whole comprehension and no request is sent.
        body <- bodyTemplate.map(messageBuilder).flip
        // Only header values are templated and names are kept as written; any value that fails to
        // render fails the comprehension.
        renderedHeaders <- headers.toSeq.toTry { case (k, v) => messageBuilder(v).map(k -> _) }
      } yield {
        logger.debug(s"Executing on Audit $audit with $method $renderedUrl")

        val wsClient = wsPool.getWsClient(wsConfig, "httpRequestNotifier")
        val baseRequest: MdcSafeWSRequest =
          wsClient.url(renderedUrl)

        val withAuth = resolvedAuthentication(baseRequest)

        val withHeaders = withAuth.addHttpHeaders(renderedHeaders: _*)

        // Content-Type is added after the configured headers only when the notifier renders JSON.
        val withContentType = if (isJson) withHeaders.addHttpHeaders("Content-Type" -> "application/json") else withHeaders

        body.map(b => withContentType.withBody(b)).getOrElse(withContentType)

      }
    )).flatMap(Future.fromTry)
      .flatMap(
        _.withFollowRedirects(true)
          .execute(method)
          .andThen {
            // Statuses below 400 count as success, so with logErrors off a 4xx or 5xx response
            // passes silently.
            case Success(response) if response.status < 400 =>
              logger.info(s"Notifier executed http request to $url with response status = ${response.status}")
            case Success(response) if logErrors =>
              logger.warn(
                s"Notifier executed http request to $url but dit not get a 2xx status: ${response.status} ${response.statusText}. Body is: \n${response.body}"
              )
            case Failure(error) if logErrors =>
              logger.error(s"Could not call url $url due to an exception", error)
            case _ =>
          }
          .map(_ => ())
      )
  }
}
