/*
 * Sends an audit notification to a Teams webhook. It rejects organisations the endpoint does not
 * authorise, then renders the configured templates into an adaptive card message and posts it with
 * a pooled WS client. An adaptive card template takes priority over a text template. The returned
 * future fails on authorisation, template or transport errors; HTTP error statuses are only
 * logged.
 */
package org.cyvetra.thehive.services.notification.notifiers

import org.cyvetra.scalligraph.models.Entity
import org.cyvetra.scalligraph.{BadConfigurationError, EntityId, RichOptionTry}
import org.cyvetra.thehive.models.{Audit, Organisation, User}
import play.api.Logger
import play.api.libs.json._

import scala.concurrent.{ExecutionContext, Future}
import scala.util.{Failure, Success, Try}

class Teams(
    version: Int,
    endpoint: TeamsEndpoint,
    config: TeamsConfig,
    baseUrl: String,
    templateEngine: TemplateEngine,
    wsPool: WsPool
) extends Notifier {
  override val name: String     = "Teams"
  private val logger: Logger    = Logger(getClass)
  override def execute(
      audit: Audit,
      context: (EntityId, String),
      organisation: Organisation with Entity,
      user: Option[User with Entity],
      createdBy: Option[User with Entity]
  )(implicit ec: ExecutionContext): Future[Unit] = {
    // Checked before any rendering, and returned as a failed future rather than thrown.
    if (!endpoint.organisationAuthorised(organisation.name))
      Future.failed(
        BadConfigurationError(
          s"The organisation ${organisation.name} is not authorised to use webhook ${endpoint.name}"
        )
      )
    else {
      def templateToJson(template: String, key: String) = {
        val jsonMessageBuilder =
          // escapeJson = true keeps substituted values from breaking the JSON syntax of the card
          // template.
          templateEngine.messageBuilder(version, audit, context, createdBy, user, Some(organisation), baseUrl, escapeJson = true)
        jsonMessageBuilder(template).flatMap { rendered =>
          Try(Json.parse(rendered))
            .recoverWith {
              case error =>
                // Wraps a parse failure with the template key, so the failure names which template
                // produced invalid JSON.
                Failure(new RuntimeException(s"The resulting template for $key should be a valid json", error))
            }
        }
      }

      // The for runs over Try, so any rendering failure, or the throw in the last case, ends as a
      // Failure that Future.fromTry turns into a failed future.
      val payloadFuture = Future {
        for {
          // flip turns Option[Try] into Try[Option]: a missing template gives Success(None), and a
          // render error stops the for. The text is rendered unescaped because Json.obj later
          // encodes it as a string value.
          text <-
            config.textTemplate
              .map(t => templateEngine.messageBuilder(version, audit, context, createdBy, user, Some(organisation), baseUrl)(t))
              .flip
          adaptiveCard <-
            config.adaptiveCardTemplate.map(t => templateToJson(t, "adaptiveCard")).flip
        } yield (adaptiveCard, text) match {
          // When both templates are set, the card template wins and the text template is ignored.
          case (Some(content), _) => buildAdaptiveCardPayload(content)
          case (None, Some(text)) => buildAdaptiveCardPayload(wrapInAdaptiveCardContent(text))
          case (None, None)       => throw BadConfigurationError("No template found for Teams notifier")
        }
      }.flatMap(Future.fromTry)

      payloadFuture
        .flatMap { payload =>
          logger.debug(s"Executing on Audit $audit")
          // The client is looked up by the endpoint's proxy settings under the "teamsNotifier"
          // name.
          val wsClient = wsPool.getWsClient(endpoint.wsConfig, "teamsNotifier")
          wsClient
            .url(endpoint.url)
            .post(payload)
            .andThen {
              // A status below 400 counts as success; a non-blank body still triggers a warning.
              case Success(response) if response.status < 400 =>
                logger.info(s"Message posted to teams with response ${response.status}")
                if (!response.body.isBlank) {
                  logger.warn(s"Unexpected response while posting message to teams, api responded with: ${response.body}")
                }
              case Success(response) =>
                logger.warn(s"Notifier executed but dit not get a 2xx status: ${response.status} ${response.statusText}. Body is: \n${response.body}")
              case Failure(exception) =>
                logger.error("Could not call teams webhook due to an exception", exception)
            }
            .map(_ => ())
        }
    }
  }

  private def buildAdaptiveCardPayload(content: JsValue): JsObject =
    Json.obj(
      "type" -> "message",
      "attachments" -> Json.arr(
        Json.obj(
          "contentType" -> "application/vnd.microsoft.card.adaptive",
          "contentUrl"  -> JsNull,
          "content"     -> content
        )
      )
    )

  /**
   * Builds a version 1.0 card with one wrapping TextBlock holding the rendered text.
   */
  private def wrapInAdaptiveCardContent(text: String): JsObject = Json.obj(
    "$schema" -> "http://adaptivecards.io/schemas/adaptive-card.json",
    "type"    -> "AdaptiveCard",
    "version" -> "1.0",
    "body" -> Json.arr(
      Json.obj(
        "type" -> "TextBlock",
        "text" -> text,
        "wrap" -> true
      )
    )
  )
}
