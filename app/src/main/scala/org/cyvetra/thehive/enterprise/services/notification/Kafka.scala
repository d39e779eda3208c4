/*
 * Sends each audit event to a Kafka topic as a JSON string. execute renders the audit through the
 * template engine at the configured version, then sendMessage turns the producer's send callback
 * into a Future. Each call builds its own producer and closes it when the chain ends.
 */
package org.cyvetra.thehive.enterprise.services.notification

import java.util.Properties

import org.apache.kafka.clients.producer.{KafkaProducer, ProducerRecord, RecordMetadata}
import org.cyvetra.scalligraph.EntityId
import org.cyvetra.scalligraph.models.Entity
import org.cyvetra.thehive.models.{Audit, Organisation, User}
import org.cyvetra.thehive.services.notification.notifiers.{Notifier, TemplateEngine}
import play.api.Logger

import scala.concurrent.{ExecutionContext, Future, Promise}

class Kafka(version: Int, producerConfig: Properties, topic: String, templateEngine: TemplateEngine) extends Notifier {
  private val logger             = Logger(getClass)
  override val name: String      = "Kafka"

  override def execute(
      audit: Audit,
      context: (EntityId, String),
      organisation: Organisation with Entity,
      user: Option[User with Entity],
      createdBy: Option[User with Entity]
  )(implicit ec: ExecutionContext): Future[Unit] = {
    // A fresh producer per notification means no producer state is shared between calls or
    // threads.
    val producerFuture = Future(new KafkaProducer[String, String](producerConfig))
    // The andThen closes the producer after success or failure; if construction itself failed,
    // producerFuture has no producer and nothing is closed.
    producerFuture
      .flatMap { producer =>
        // auditToJson yields a Try, and Future.fromTry turns a rendering failure into a failed
        // Future, so no record is sent.
        Future(templateEngine.auditToJson(version, audit, user, Some(organisation), createdBy, context))
          .flatMap(Future.fromTry)
          .flatMap { message =>
            val record = new ProducerRecord[String, String](topic, message.toString)
            logger.debug(s"Sending kafka message to topic $topic")
            sendMessage(producer, record).map(_ => ())
          }
      }
      .andThen { case _ => producerFuture.foreach(_.close()) }
  }

  private def sendMessage(producer: KafkaProducer[String, String], record: ProducerRecord[String, String]): Future[Unit] = {
    val promise = Promise[Unit]()
    producer.send(
      record,
      (metadata: RecordMetadata, exception: Exception) => {
        logger.debug(s"Sending finished with metadata $metadata")
        // A non-null exception from Kafka fails the promise; try-completion keeps a second
        // callback invocation from throwing.
        if (exception != null) {
          promise.tryFailure(exception)
        } else {
          promise.trySuccess(())
        }
      }
    )
    promise.future
  }
}
