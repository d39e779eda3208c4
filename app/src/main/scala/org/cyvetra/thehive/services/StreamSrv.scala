package org.cyvetra.thehive.services

import org.apache.pekko.actor.{Actor, ActorSystem, Props}
import org.cyvetra.scalligraph.EntityId
import org.cyvetra.scalligraph.auth.AuthContext
import org.cyvetra.scalligraph.services.EventSrv
import org.cyvetra.thehive.services.audits.{AuditStreamMessage, StreamTopic}

import java.util.UUID
import scala.collection.concurrent.TrieMap

/**
 * The streams of the audits that the users wait for: each stream keeps the ids of the main audits
 * visible in the organisation of its user until they are read.
 */
class StreamSrv(eventSrv: EventSrv, system: ActorSystem) {
  private case class Stream(login: String, organisationId: EntityId, audits: Vector[EntityId])
  private val streams: TrieMap[String, Stream] = TrieMap.empty

  eventSrv.subscribe(
    StreamTopic(),
    system.actorOf(Props(new Actor {
      override def receive: Receive = {
        case AuditStreamMessage(audits) =>
          for {
            audit          <- audits if audit.audit.mainAction
            (id, stream)   <- streams
            if audit.isVisible(stream.organisationId, stream.login)
          } streams.updateWith(id)(_.map(s => s.copy(audits = s.audits :+ audit._id)))
      }
    }))
  )

  /** A new stream of the user, in its organisation */
  def create(organisationId: EntityId)(implicit authContext: AuthContext): String = {
    val id = UUID.randomUUID().toString
    streams.put(id, Stream(authContext.userId, organisationId, Vector.empty))
    id
  }

  /** The audits of the stream since it was last read */
  def get(streamId: String): Seq[EntityId] =
    streams.get(streamId).fold(Seq.empty[EntityId]) { stream =>
      if (streams.replace(streamId, stream, stream.copy(audits = Vector.empty))) stream.audits
      else get(streamId)
    }

  /** Closes the streams of the user */
  def stopStream(login: String): Unit = streams.filterInPlace { case (_, stream) => stream.login != login }
}
