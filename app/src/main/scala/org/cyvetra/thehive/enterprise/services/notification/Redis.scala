/*
 * Publishes each audit event to a Redis channel. execute builds a pooled Jedis client from the
 * configured URL, adding an SSL socket factory when SSL is on. It renders the audit to JSON,
 * publishes it, then closes the client. A new client is opened and closed on every call.
 */
package org.cyvetra.thehive.enterprise.services.notification

import org.apache.http.conn.ssl.DefaultHostnameVerifier
import org.cyvetra.scalligraph.EntityId
import org.cyvetra.scalligraph.models.Entity
import org.cyvetra.thehive.enterprise.utils.SSLSocketFactoryBuilder
import org.cyvetra.thehive.models.{Audit, Organisation, User}
import org.cyvetra.thehive.services.notification.notifiers.{Notifier, TemplateEngine}
import play.api.Logger
import redis.clients.jedis.JedisPooled

import scala.concurrent.{ExecutionContext, Future}

class Redis(version: Int, templateEngine: TemplateEngine, redisConfig: RedisConfig) extends Notifier {
  override val name: String = "Redis"

  private val logger: Logger = Logger(getClass)

  override def execute(
      audit: Audit,
      context: (EntityId, String),
      organisation: Organisation with Entity,
      user: Option[User with Entity],
      createdBy: Option[User with Entity]
  )(implicit ec: ExecutionContext): Future[Unit] = {

    // if using ssl, configure the socket factory and the hostname verifier
    val (sslSocketFactory, hostnameVerifier) =
      if (redisConfig.ssl) {
        val sslSocketFactory = SSLSocketFactoryBuilder(redisConfig.sslConfig)
        // if the disableHostnameVerification setting is on, accept all hostnames
        val hostnameVerifier =
          if (redisConfig.sslConfig.loose.disableHostnameVerification) null else new DefaultHostnameVerifier()

        (sslSocketFactory, hostnameVerifier)
      } else (null, null)

    // With SSL off, all three SSL arguments are null; the middle null always leaves SSL parameters
    // unset.
    val jedisClientFuture = Future(new JedisPooled(redisConfig.url, sslSocketFactory, null, hostnameVerifier))

    jedisClientFuture
      .flatMap(jedisClient =>
        Future(templateEngine.auditToJson(version, audit, user, Some(organisation), createdBy, context))
          .flatMap(Future.fromTry)
          .flatMap { message =>
            logger.debug(s"Sending redis message to channel ${redisConfig.channel}")
            // publish returns the count of receiving subscribers, which is discarded.
            Future(jedisClient.publish(redisConfig.channel, message.toString)).map(_ => ())
          }
      )
      .andThen {
        // andThen runs after success or failure, so the client is closed even if rendering or
        // publishing fails, while the caller still sees the original outcome; if building the
        // client failed, foreach has nothing to close.
        case _ => jedisClientFuture.foreach(jedisClient => jedisClient.close())
      }
  }
}
