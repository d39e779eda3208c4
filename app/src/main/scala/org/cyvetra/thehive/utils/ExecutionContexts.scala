package org.cyvetra.thehive.utils

import java.util.concurrent.{Executors, ThreadFactory}
import java.util.concurrent.atomic.AtomicInteger
import scala.concurrent.ExecutionContext

/** The execution context of the jobs that run in the background, apart from the requests. */
class BackgroundExecutionContext(val ec: ExecutionContext) extends ExecutionContext {
  override def execute(runnable: Runnable): Unit     = ec.execute(runnable)
  override def reportFailure(cause: Throwable): Unit = ec.reportFailure(cause)
}

/** The execution context of the GDPR cleanup: one thread, so that the cleanup never competes with itself. */
class GdprCleanupExecutionContext private (underlying: ExecutionContext) extends ExecutionContext {
  override def execute(runnable: Runnable): Unit     = underlying.execute(runnable)
  override def reportFailure(cause: Throwable): Unit = underlying.reportFailure(cause)
}

object GdprCleanupExecutionContext {
  private val count = new AtomicInteger

  def create: GdprCleanupExecutionContext = {
    val threadFactory: ThreadFactory = { runnable =>
      val thread = new Thread(runnable, s"gdpr-cleanup-${count.incrementAndGet()}")
      thread.setDaemon(true)
      thread
    }
    new GdprCleanupExecutionContext(ExecutionContext.fromExecutorService(Executors.newSingleThreadExecutor(threadFactory)))
  }
}

/** The value of the Authorization header that carries a bearer token */
object BearerToken {
  def apply(token: String): String = s"Bearer $token"
}
