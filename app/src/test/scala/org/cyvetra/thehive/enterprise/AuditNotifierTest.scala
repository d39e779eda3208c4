/*
 * Starts a single-node Kafka broker in the test JVM and a redis-server process, each once, lazily
 * and on free local ports. It then checks that an organisation notification with a Kafka notifier
 * and a Redis notifier delivers the same audit JSON to both when an observable is added to a new
 * case. The test subscribes to the Redis channel before configuring anything, because pub/sub
 * delivers only to current subscribers. Kafka keeps the message, so it is read afterwards from the
 * earliest offset.
 */
package org.cyvetra.thehive.enterprise

import kafka.server.{KafkaConfig, KafkaRaftServer}
import kafka.tools.StorageTool
import org.apache.kafka.clients.consumer.KafkaConsumer
import org.apache.kafka.common.Uuid
import org.apache.kafka.common.utils.Time
import org.cyvetra.thehive.controllers.v1.V1Test
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import play.api.libs.json.{JsValue, Json}
import redis.clients.jedis.{Jedis, JedisPubSub}

import java.io.{File, FileOutputStream}
import java.net.ServerSocket
import java.nio.file.Files
import java.time.Duration
import java.util.concurrent.{CountDownLatch, LinkedBlockingQueue, TimeUnit}
import java.util.{Properties, UUID}
import scala.jdk.CollectionConverters._
import scala.util.Using

/** A Kafka broker (KRaft, broker and controller in one) in the test JVM, on free ports of 127.0.0.1 */
object KafkaBroker {
  /**
   * Port 0 lets the OS pick a free port; the socket is closed before the port is handed on.
   */
  private def freePort(): Int = Using.resource(new ServerSocket(0))(_.getLocalPort)

  /**
   * The first access writes the properties, formats storage and starts the broker; later accesses
   * only reuse its address.
   */
  lazy val bootstrapServers: String = {
    val (port, controllerPort) = (freePort(), freePort())
    val props                  = new Properties
    // Replication factors of 1 because there is a single broker, and no initial rebalance delay so
    // a new consumer group gets its partitions at once.
    Map(
      "node.id"                                  -> "1",
      "process.roles"                            -> "broker,controller",
      "listeners"                                -> s"PLAINTEXT://127.0.0.1:$port,CONTROLLER://127.0.0.1:$controllerPort",
      "controller.listener.names"                -> "CONTROLLER",
      "listener.security.protocol.map"           -> "PLAINTEXT:PLAINTEXT,CONTROLLER:PLAINTEXT",
      "controller.quorum.voters"                 -> s"1@127.0.0.1:$controllerPort",
      "log.dirs"                                 -> Files.createTempDirectory("kafka").toString,
      "offsets.topic.replication.factor"         -> "1",
      "transaction.state.log.replication.factor" -> "1",
      "group.initial.rebalance.delay.ms"         -> "0"
    ).foreach { case (k, v) => props.setProperty(k, v) }
    val file = File.createTempFile("kafka", ".properties")
    Using.resource(new FileOutputStream(file))(props.store(_, null))
    // Formats the log directory with a random cluster id; a non-zero exit fails the test before
    // the server starts.
    assertEquals(0, StorageTool.execute(Array("format", "-t", Uuid.randomUuid().toString, "-c", file.getPath), System.out))
    new KafkaRaftServer(KafkaConfig.fromProps(props), Time.SYSTEM).startup()
    s"127.0.0.1:$port"
  }

  /** The first message of the topic */
  def next(topic: String): JsValue = {
    // A fresh group id on each call, with earliest offset reset, so every call reads the topic
    // from its start.
    val config = Map[String, AnyRef](
      "bootstrap.servers"  -> bootstrapServers,
      "group.id"           -> s"test-${UUID.randomUUID()}",
      "auto.offset.reset"  -> "earliest",
      "key.deserializer"   -> "org.apache.kafka.common.serialization.StringDeserializer",
      "value.deserializer" -> "org.apache.kafka.common.serialization.StringDeserializer"
    )
    Using.resource(new KafkaConsumer[String, String](config.asJava)) { consumer =>
      // Then polls in up to 30 one-second rounds and stops at the first record; none at all fails
      // the test.
      consumer.subscribe(Seq(topic).asJava)
      (1 to 30).iterator.flatMap(_ => consumer.poll(Duration.ofSeconds(1)).asScala).map(r => Json.parse(r.value)).nextOption().getOrElse(fail(s"no message in $topic"))
    }
  }
}

/** Debian's redis-server, started once for the test JVM on a free port of 127.0.0.1 (.ci/run installs it) */
object RedisProcess {
  val host = "127.0.0.1"
  /**
   * Started lazily on first use, without persistence; a shutdown hook stops the process with the
   * JVM.
   */
  lazy val port: Int = {
    val port    = Using.resource(new ServerSocket(0))(_.getLocalPort)
    val process = new ProcessBuilder("redis-server", "--port", port.toString, "--bind", host, "--save", "", "--appendonly", "no").inheritIO().start()
    // Then waits until a ping answers, for at most 50 tries 100 ms apart, before handing out the
    // port.
    sys.addShutdownHook(process.destroy())
    (1 to 50).find(_ => scala.util.Try(new Jedis(host, port).ping()).isSuccess || { Thread.sleep(100); false })
    port
  }
}

/** The audit notifiers of the enterprise module: Kafka (a broker in the test JVM) and Redis (a redis-server) */
class AuditNotifierTest {
  @Test def anObservableOfANewCaseReachesKafkaAndRedisAsTheAuditJson(): Unit = {
    val suffix     = UUID.randomUUID().toString
    val redisQueue = new LinkedBlockingQueue[String]
    val subscribed = new CountDownLatch(1)
    // The listener signals the subscription, keeps the first message and unsubscribes, which ends
    // the blocking subscribe on its thread.
    val listener = new JedisPubSub {
      override def onSubscribe(channel: String, count: Int): Unit       = subscribed.countDown()
      override def onMessage(channel: String, message: String): Unit = { redisQueue.add(message); unsubscribe() }
    }
    // subscribe blocks, so it runs on a thread of its own.
    new Thread(() => new Jedis(RedisProcess.host, RedisProcess.port).subscribe(listener, s"audits-$suffix")).start()
    // Nothing is published before the subscription is confirmed.
    assertTrue(subscribed.await(10, TimeUnit.SECONDS))
    try {
      val notifiers = Json.arr(
        Json.obj("name" -> "Kafka", "topic" -> s"audits-$suffix", "properties" -> Json.obj("bootstrap.servers" -> KafkaBroker.bootstrapServers)),
        Json.obj("name" -> "Redis", "channel" -> s"audits-$suffix", "host" -> RedisProcess.host, "port" -> RedisProcess.port)
      )
      // Fires on CaseObservableCreated and sends to both notifiers; the finally block deletes it
      // by this name.
      val notification = Json.obj("name" -> s"audits-$suffix", "trigger" -> Json.obj("name" -> "CaseObservableCreated"), "notifiers" -> notifiers)
      val configured   = V1Test.call("PUT", "/api/v1/notification/organisation", notification.toString)
      assertEquals(204, configured.status, configured.body)

      val created = V1Test.call("POST", "/api/v1/case", Json.obj("title" -> s"case $suffix", "description" -> "d").toString)
      assertEquals(201, created.status, created.body)
      val observable = V1Test.call("POST", s"/api/v1/case/${(created.json \ "_id").as[String]}/observable", """{"dataType": "ip", "data": "10.20.30.40"}""")
      assertEquals(201, observable.status, observable.body)

      // Waits up to 20 seconds for the message the listener queued.
      val fromRedis = Json.parse(Option(redisQueue.poll(20, TimeUnit.SECONDS)).getOrElse(fail("no message on the Redis channel")))
      val fromKafka = KafkaBroker.next(s"audits-$suffix")
      // Both carry the same envelope: version 1, the create audit, the observable as object, the
      // case as context and the organisation.
      Seq(fromKafka, fromRedis).foreach { message =>
        assertEquals(1, (message \ "version").as[Int], message.toString)
        assertEquals("create", (message \ "audit" \ "action").as[String], message.toString)
        assertEquals("10.20.30.40", (message \ "object" \ "data").as[String], message.toString)
        assertEquals(s"case $suffix", (message \ "context" \ "title").as[String], message.toString)
        assertEquals(V1Test.organisation, (message \ "organisation" \ "name").as[String], message.toString)
      }
    } finally V1Test.call("DELETE", s"/api/v1/notification/organisation/audits-$suffix")
  }
}
