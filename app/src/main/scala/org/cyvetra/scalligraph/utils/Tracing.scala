package org.cyvetra.scalligraph.utils

import kamon.Kamon
import kamon.trace.Trace.SamplingDecision
import org.cyvetra.scalligraph.utils.FunctionalCondition._

/**
 * Runs code in a Kamon span, the current span while the code runs: `Tracing.span("name") { … }`.
 * A root span starts a new trace; `span(name)(component, traceAlways = true) { … }` tags the
 * component and samples the trace whatever the sampler says.
 */
object Tracing {
  class SpanBuilder(name: String, newTrace: Boolean, component: Option[String], traceAlways: Boolean) {
    def apply(component: String, traceAlways: Boolean): SpanBuilder = new SpanBuilder(name, newTrace, Some(component), traceAlways)

    def apply[A](body: => A): A = {
      val builder = Kamon
        .spanBuilder(name)
        .when(newTrace)(_.ignoreParentFromContext())
        .merge(component)(_.tag("component", _))
        .when(traceAlways)(_.samplingDecision(SamplingDecision.Sample))
      Kamon.runWithSpan(builder.start(), finishSpan = true)(body)
    }
  }

  def span(name: String, root: Boolean = false, newRoot: Boolean = false): SpanBuilder = new SpanBuilder(name, root || newRoot, None, traceAlways = false)
}
