package org.cyvetra.scalligraph

import org.apache.pekko.actor.typed.ActorSystem
import org.slf4j.MDC

import scala.concurrent.ExecutionContext

/** Runs the tasks of the actions, with the logging context of the code that submits them. */
class ActionExecutionContext(underlying: ExecutionContext) extends ExecutionContext {
  override def execute(runnable: Runnable): Unit = {
    val context = MDC.getCopyOfContextMap
    underlying.execute { () =>
      val previous = MDC.getCopyOfContextMap
      if (context == null) MDC.clear() else MDC.setContextMap(context)
      try runnable.run()
      finally if (previous == null) MDC.clear() else MDC.setContextMap(previous)
    }
  }
  override def reportFailure(cause: Throwable): Unit = underlying.reportFailure(cause)
}

/** The execution context of an actor system, for the futures of its actors. */
case class ActorExecutionContext(system: ActorSystem[_]) extends ExecutionContext {
  override def execute(runnable: Runnable): Unit     = system.executionContext.execute(runnable)
  override def reportFailure(cause: Throwable): Unit = system.executionContext.reportFailure(cause)
}
