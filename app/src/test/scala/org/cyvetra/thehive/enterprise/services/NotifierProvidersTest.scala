/*
 * Builds Redis and Kafka notifiers from per-notifier Configuration values: enabled false gives a
 * DummyNotifier, and missing required settings make the provider's result a Failure. The Redis
 * test publishes an audit to the server of RedisProcess and reads it back through a Jedis
 * subscriber. The Kafka test points at an address where no broker answers and expects a Kafka
 * TimeoutException. templateEngine, organisation and audit are lazy and are built from the shared
 * test database on first use.
 */
package org.cyvetra.thehive.enterprise.services

import org.cyvetra.thehive.enterprise.RedisProcess
import com.typesafe.config.ConfigFactory
import org.cyvetra.scalligraph.services.config.ApplicationConfig
import org.cyvetra.scalligraph.BadRequestError
import org.cyvetra.thehive.enterprise.services.notification.{Kafka, KafkaProvider, RedisProvider}
import org.cyvetra.thehive.models.{Audit, Organisation}
import org.cyvetra.thehive.services.CoreServicesTest._
import org.cyvetra.thehive.services.notification.notifiers.{DummyNotifier, TemplateEngine}
import org.apache.kafka.common.errors.TimeoutException
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import play.api.Configuration
import play.api.libs.json.{JsValue, Json}
import redis.clients.jedis.{Jedis, JedisPubSub}

import java.util.concurrent.{CountDownLatch, TimeUnit}
import scala.concurrent.duration.DurationInt
import scala.concurrent.{Await, ExecutionContext, Promise}
import scala.util.Failure

/** The Redis and Kafka notifiers: their settings, and the message of an audit sent to a Redis server on this machine */
class NotifierProvidersTest {
  /**
   * execute returns Futures, and they run on the system dispatcher.
   */
  private implicit val ec: ExecutionContext = system.dispatcher
  private lazy val templateEngine           = new TemplateEngine(db)
  private lazy val organisation             = db.roTransaction(implicit graph => organisationSrv.getByName(Organisation.administration.name).head)
  /**
   * An update audit on the administration organisation, with object type Organisation and details
   * "{}".
   */
  private lazy val audit                    = Audit("request-1", Audit.update, mainAction = true, Some(organisation._id), Some("Organisation"), Some("{}"))

  private def kafkaProvider(settings: String) =
    // The settings string is laid over the test configuration, so each call can set
    // application-wide Kafka properties.
    new KafkaProvider(new ApplicationConfig(Configuration(ConfigFactory.parseString(settings).withFallback(configuration.underlying)), db, system), templateEngine)

  @Test def redisNotifierPublishesTheAuditOnItsChannel(): Unit = {
    val provider = new RedisProvider(templateEngine)
    assertEquals(DummyNotifier("Redis"), provider(organisation._id, Configuration("enabled" -> false)).get)
    // With only a host set, the provider's result is a Failure.
    assertTrue(provider(organisation._id, Configuration("host" -> "127.0.0.1")).isFailure) // no channel nor port
    val notifier =
      // The version given here, 2, is expected back in the published message.
      provider(organisation._id, Configuration("channel" -> "audits", "host" -> RedisProcess.host, "port" -> RedisProcess.port, "version" -> 2)).get

    val received   = Promise[JsValue]()
    // The latch makes the test wait until the subscription is active, since Redis pub/sub does not
    // keep messages for later subscribers.
    val subscribed = new CountDownLatch(1)
    val subscriber = new Jedis(RedisProcess.host, RedisProcess.port)
    val listener = new JedisPubSub {
      override def onSubscribe(channel: String, subscribedChannels: Int): Unit = subscribed.countDown()
      override def onMessage(channel: String, message: String): Unit = {
        // The first message completes the promise, and unsubscribe ends the blocking subscribe so
        // its thread finishes.
        received.trySuccess(Json.parse(message))
        unsubscribe()
      }
    }
    // subscribe blocks its caller, so it runs on its own thread.
    new Thread(() => subscriber.subscribe(listener, "audits")).start()
    assertTrue(subscribed.await(10, TimeUnit.SECONDS))

    Await.result(notifier.execute(audit, organisation._id -> "Organisation", organisation, None, None), 10.seconds)
    val message = Await.result(received.future, 10.seconds)
    // The message carries the version, the audit action and the organisation's name.
    assertEquals(2, (message \ "version").as[Int])
    assertEquals("update", (message \ "audit" \ "action").as[String])
    assertEquals(Organisation.administration.name, (message \ "organisation" \ "name").as[String])
    subscriber.close()
  }

  @Test def kafkaNotifierNeedsBootstrapServersAndFailsWhenNoBrokerAnswers(): Unit = {
    assertEquals(DummyNotifier("Kafka"), kafkaProvider("")(organisation._id, Configuration("enabled" -> false)).get)
    // A topic with no bootstrap.servers in either settings source gets a BadRequestError.
    kafkaProvider("")(organisation._id, Configuration("topic" -> "audits")) match {
      case Failure(_: BadRequestError) =>
      case other                       => fail(s"A Kafka notifier without bootstrap.servers: $other")
    }
    // the servers of the application settings, the notifier's own properties on top
    val notifier = kafkaProvider("""notification.kafka.properties.bootstrap.servers = "127.0.0.1:1"""")(
      organisation._id,
      Configuration("topic" -> "audits", "properties" -> Map("max.block.ms" -> "1000"))
    ).get
    assertTrue(notifier.isInstanceOf[Kafka])
    // The send is awaited up to 30 s, and only a Kafka TimeoutException is accepted.
    Await.ready(notifier.execute(audit, organisation._id -> "Organisation", organisation, None, None), 30.seconds).value.get match {
      case Failure(_: TimeoutException) =>
      case other                        => fail(s"A Kafka message without broker: $other")
    }
  }
}
