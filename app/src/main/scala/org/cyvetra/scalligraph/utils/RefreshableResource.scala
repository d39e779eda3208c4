package org.cyvetra.scalligraph.utils

import org.apache.pekko.actor.{ActorSystem, Cancellable, Scheduler}
import play.api.Logger

import java.util.concurrent.atomic.AtomicReference
import scala.concurrent.duration.{Duration, FiniteDuration}
import scala.concurrent.{ExecutionContext, Future}

/**
 * A value computed in the background: `value` is the last result of `refresh` (or of `onError`
 * when it fails), `initial` until the first refresh ends. `init()` refreshes it now and then every
 * `interval`; onChange is called with the previous and the new value when a refresh changes it.
 */
class RefreshableResource[T](
    name: String,
    initial: T,
    refresh: () => Future[T],
    onError: Throwable => T,
    interval: FiniteDuration,
    scheduler: Scheduler,
    onChange: PartialFunction[(T, T), Unit] = PartialFunction.empty
)(implicit ec: ExecutionContext) {
  lazy val logger: Logger                 = Logger(getClass)
  private val current: AtomicReference[T] = new AtomicReference(initial)
  private var task: Option[Cancellable]   = None

  def value: T = current.get

  def init(): Unit =
    synchronized {
      if (task.isEmpty) task = Some(scheduler.scheduleWithFixedDelay(Duration.Zero, interval)(() => refreshNow()))
    }

  def refreshNow(): Unit =
    Future
      .delegate(refresh())
      .recover {
        case error =>
          logger.warn(s"Refresh of $name failed", error)
          onError(error)
      }
      .foreach { newValue =>
        val previous = current.getAndSet(newValue)
        if (previous != newValue) onChange.lift((previous, newValue))
      }

  def cancel(): Unit =
    synchronized {
      task.foreach(_.cancel())
      task = None
    }
}

object RefreshableResource {

  /** A resource that refreshes itself from now on, with the scheduler of the actor system */
  def apply[T](name: String, initial: T, onError: Throwable => T, refresh: () => Future[T], interval: FiniteDuration)(
      ec: ExecutionContext,
      actorSystem: ActorSystem
  ): RefreshableResource[T] = {
    val resource = new RefreshableResource[T](name, initial, refresh, onError, interval, actorSystem.scheduler)(ec)
    resource.init()
    resource
  }
}
