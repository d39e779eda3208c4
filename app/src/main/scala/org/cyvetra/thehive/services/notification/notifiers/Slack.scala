/*
 * Posts notification messages to Slack's message-posting API. SlackEndpoint holds the bot token,
 * API URL, proxy settings and the organisations allowed to use it; it is read with defaults and
 * written with type "slack" so that Endpoint.format can read it back. SlackConfig is the
 * notifier's own setting, naming the endpoint and the channel. execute checks that the
 * organisation may use the endpoint, renders the text and blocks templates through TemplateEngine,
 * and posts the resulting JSON with the token as a bearer credential.
 */
package org.cyvetra.thehive.services.notification.notifiers

import org.cyvetra.client.ClientProxyWSConfig
import org.cyvetra.scalligraph.models.Entity
import org.cyvetra.scalligraph.{BadConfigurationError, EntityId, RichOptionTry}
import org.cyvetra.thehive.models.{Audit, Organisation, User}
import play.api.Logger
import play.api.libs.json._

import scala.concurrent.{ExecutionContext, Future}
import scala.util.Try

/** A Slack workspace: the token of its bot */
case class SlackEndpoint(
    name: String,
    token: String,
    url: String = "https://slack.com/api/chat.postMessage",
    wsConfig: ClientProxyWSConfig = ClientProxyWSConfig.empty,
    includedTheHiveOrganisations: Seq[String] = Seq("*"),
    excludedTheHiveOrganisations: Seq[String] = Nil
) extends Endpoint

object SlackEndpoint {
  /**
   * Missing keys take the defaults, so only name and token are required, and by default every
   * organisation is included.
   */
  implicit val reads: Reads[SlackEndpoint]    = Json.using[Json.WithDefaultValues].reads[SlackEndpoint]
  implicit val writes: OWrites[SlackEndpoint] = Json.writes[SlackEndpoint].transform(_ + ("type" -> JsString("slack")))
}

/** The message that the notifier posts: in a channel, as text or blocks (templates) */
case class SlackConfig(
    endpoint: String,
    channel: String,
    text: Option[String] = None,
    blocks: Option[String] = None,
    username: Option[String] = None,
    iconUrl: Option[String] = None
)

object SlackConfig {
  /**
   * Only endpoint and channel are required; the other fields default to None.
   */
  implicit val reads: Reads[SlackConfig] = Json.using[Json.WithDefaultValues].reads[SlackConfig]
}

/** Posts a message in a channel of Slack */
class Slack(version: Int, endpoint: SlackEndpoint, config: SlackConfig, baseUrl: String, templateEngine: TemplateEngine, wsPool: WsPool) extends Notifier {
  override val name: String  = "Slack"
  private val logger: Logger = Logger(getClass)

  override def execute(
      audit: Audit,
      context: (EntityId, String),
      organisation: Organisation with Entity,
      user: Option[User with Entity],
      createdBy: Option[User with Entity]
  )(implicit ec: ExecutionContext): Future[Unit] =
    // The check happens before any rendering, and an unauthorised organisation gets a failed
    // Future.
    if (!endpoint.organisationAuthorised(organisation.name))
      Future.failed(BadConfigurationError(s"The organisation ${organisation.name} is not authorised to use endpoint ${endpoint.name}"))
    else
      Future {
        for {
          // flip turns Option[Try] into Try[Option], so an absent template gives None and a failed
          // render fails the whole message.
          text   <- config.text.map(templateEngine.messageBuilder(version, audit, context, createdBy, user, Some(organisation), baseUrl)).flip
          // Blocks are rendered with JSON escaping, because their values land inside JSON strings,
          // and the result must parse as JSON. For example, text "hi" with no blocks gives the
          // body {"channel": …, "text": "hi"}.
          blocks <- config.blocks.map(templateEngine.messageBuilder(version, audit, context, createdBy, user, Some(organisation), baseUrl, escapeJson = true)).flip
          blocksJson <- blocks.map(b => Try(Json.parse(b))).flip
        } yield Json.obj("channel" -> config.channel) ++
          JsObject(
            Seq(
              text.map("text"          -> JsString(_)),
              blocksJson.map("blocks"  -> _),
              config.username.map("username" -> JsString(_)),
              config.iconUrl.map("icon_url"   -> JsString(_))
            ).flatten
          )
      }.flatMap(Future.fromTry).flatMap { message =>
        // The client comes from the pool for the endpoint's proxy settings, under the key
        // "slackNotifier".
        wsPool
          .getWsClient(endpoint.wsConfig, "slackNotifier")
          .url(endpoint.url)
          .addHttpHeaders("Authorization" -> s"Bearer ${endpoint.token}")
          .post(message)
          .map { response =>
            // Slack can answer with a success status but "ok" false; both kinds of rejection are
            // only logged, and the Future still succeeds.
            if (response.status >= 400 || !(response.json \ "ok").asOpt[Boolean].getOrElse(false))
              logger.warn(s"Message not posted to Slack: ${response.status} ${response.body}")
          }
      }
}
