package org.cyvetra.scalligraph.services

import org.apache.pekko.actor.{ActorRef, ActorSystem}
import org.apache.pekko.cluster.pubsub.DistributedPubSub
import org.apache.pekko.cluster.pubsub.DistributedPubSubMediator.{Publish, Subscribe, Unsubscribe}

/** Publishes messages to the actors that subscribed to a topic, on every node of the cluster. */
class EventSrv(system: ActorSystem) {
  private lazy val mediator: ActorRef = DistributedPubSub(system).mediator

  def publish(topic: String)(message: Any): Unit                  = mediator ! Publish(topic, message)
  def subscribe(topic: String, subscriber: ActorRef): Unit        = mediator ! Subscribe(topic, subscriber)
  def unsubscribe(topic: String, subscriber: ActorRef): Unit      = mediator ! Unsubscribe(topic, subscriber)
}
