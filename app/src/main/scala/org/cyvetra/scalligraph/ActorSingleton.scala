package org.cyvetra.scalligraph

import org.apache.pekko.actor.typed.scaladsl.adapter._
import org.apache.pekko.actor.typed.{ActorRef, Behavior}
import org.apache.pekko.cluster.typed.{ClusterSingleton, SingletonActor}

/** Mixed into the modules that start cluster singletons (`ClusterSingleton(...).init(...)`). */
trait ActorSingletonUtils

/** An actor of which a single instance runs in the cluster (on its oldest node). */
trait ActorBehaviorSingleton[T] {
  val app: ScalligraphApplication
  val name: String
  def behavior(): Behavior[T]

  /** Starts the singleton if needed; messages to this reference reach it wherever it runs */
  lazy val actor: ActorRef[T] = ClusterSingleton(app.actorSystem.toTyped).init(SingletonActor(behavior(), name))
}
