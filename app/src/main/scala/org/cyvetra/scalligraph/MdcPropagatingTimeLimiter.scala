package org.cyvetra.scalligraph

import com.google.common.util.concurrent.TimeLimiter
import org.slf4j.MDC

import java.util.concurrent.{Callable, TimeUnit}

/** A Guava TimeLimiter whose calls run with the logging context (MDC) of the caller. */
class MdcPropagatingTimeLimiter(timeLimiter: TimeLimiter) {

  /** The result of c, or a TimeoutException if it takes longer than timeout */
  def callWithTimeout[T](c: Callable[T], timeout: Long, unit: TimeUnit): T = {
    val context = MDC.getCopyOfContextMap
    timeLimiter.callWithTimeout(
      () => {
        val previous = MDC.getCopyOfContextMap
        if (context == null) MDC.clear() else MDC.setContextMap(context)
        try c.call()
        finally if (previous == null) MDC.clear() else MDC.setContextMap(previous)
      },
      timeout,
      unit
    )
  }
}

object MdcPropagatingTimeLimiter {
  def wrap(timeLimiter: TimeLimiter): MdcPropagatingTimeLimiter = new MdcPropagatingTimeLimiter(timeLimiter)
}
