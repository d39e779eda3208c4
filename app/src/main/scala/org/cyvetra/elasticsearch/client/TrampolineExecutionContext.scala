package org.cyvetra.elasticsearch.client

import scala.concurrent.{ExecutionContext, ExecutionContextExecutor}

/** Runs the callbacks on the thread that completes the future (for short, non-blocking callbacks) */
object TrampolineExecutionContext extends ExecutionContextExecutor {
  override def execute(runnable: Runnable): Unit     = ExecutionContext.parasitic.execute(runnable)
  override def reportFailure(cause: Throwable): Unit = ExecutionContext.parasitic.reportFailure(cause)
}
