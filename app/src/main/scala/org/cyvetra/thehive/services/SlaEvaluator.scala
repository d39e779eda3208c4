/*
 * Computes SLA timing for cases, alerts and tasks. evaluateTarget turns a target's duration and
 * warning ratio into warning and breach dates counted from a base time. getBaseTimeForMetric picks
 * that base time for each entity type and metric name, and getMetricDuration reads the measured
 * value for the same pairs. An unknown entity type or metric name throws UnsupportedEntity or
 * UnsupportedMetric, while None only reflects an empty optional field on the entity.
 */
package org.cyvetra.thehive.services

import org.cyvetra.thehive.models._

import java.util.Date
import scala.concurrent.duration.{DurationInt, FiniteDuration}

/**
 * anchorDate is the base time passed to evaluateTarget, returned unchanged so callers keep the
 * reference point.
 */
final case class SlaEvaluationResult(anchorDate: Date, warningDate: Date, breachDate: Date)

final case class UnsupportedEntity(entityType: String) extends Exception(s"Unsupported entity type $entityType")

final case class UnsupportedMetric(metricType: String, entityType: String)
    extends Exception(s"Unsupported metric type $metricType for entity $entityType")

object SlaEvaluator {
  def evaluateTarget(target: SlaTarget, baseTime: Date): SlaEvaluationResult = {
    val baseMs                 = baseTime.getTime
    val targetBreachDurationMs = SlaEvaluator.asDuration(target.durationValue, target.durationUnit).toMillis
    val breachDate             = new Date(baseMs + targetBreachDurationMs)
    // Warning falls at a fraction of the breach span, for example 2 hours with ratio 0.75 gives
    // 7,200,000 × 0.75 = 5,400,000 ms, so warning at 90 minutes and breach at 120; toLong drops
    // any fractional millisecond.
    val warningDate            = new Date(baseMs + (targetBreachDurationMs.toDouble * target.warningThresholdRatio).toLong)

    SlaEvaluationResult(baseTime, warningDate, breachDate)
  }

  private def asDuration(value: Int, timeUnit: SlaDurationUnit): FiniteDuration =
    timeUnit match {
      case SlaDurationUnit.Minutes => value.minutes
      case SlaDurationUnit.Hours   => value.hours
      case SlaDurationUnit.Days    => value.days
    }

  private[services] def getBaseTimeForMetric[E <: HasSla](entity: E, metricType: String): Option[Date] =
    entity match {
      case c: Case  => getCaseMetricBaseTime(c, metricType)
      case a: Alert => getAlertMetricBaseTime(a, metricType)
      case t: Task  => getTaskMetricBaseTime(t, metricType)
      // Any HasSla type besides these three is rejected, with the runtime simple class name in the
      // message.
      case _ =>
        throw UnsupportedEntity(entity.getClass.getSimpleName)
    }

  def getCaseMetricBaseTime(caze: Case, metricType: String): Option[Date] =
    metricType match {
      // Falls back to the case start date when no alert date exists, so this metric always has a
      // base time.
      case "timeToDetect"      => Some(caze.alertDate.getOrElse(caze.startDate))
      case "timeToTriage"      => Some(caze.newDate)
      case "timeToAcknowledge" => Some(caze.alertDate.getOrElse(caze.startDate))
      case "timeToQualify"     => caze.alertNewDate
      // Uses the earlier of the two in-progress dates that are set, for example 10:00 and 09:30
      // gives 09:30; if neither is set, minByOption yields None.
      case "timeToResolve"     => List(caze.inProgressDate, caze.alertInProgressDate).flatten.minByOption(_.getTime())
      case unsupported         => throw UnsupportedMetric(unsupported, "Case")
    }

  def getAlertMetricBaseTime(alert: Alert, metricType: String): Option[Date] =
    metricType match {
      case "timeToDetect"      => Some(alert.date)
      case "timeToTriage"      => Some(alert.newDate)
      case "timeToAcknowledge" => Some(alert.date)
      case "timeToQualify"     => Some(alert.newDate)
      case unsupported         => throw UnsupportedMetric(unsupported, "Alert")
    }

  def getTaskMetricBaseTime(task: Task, metricType: String): Option[Date] =
    metricType match {
      case "timeToHandle" => task.startDate
      case unsupported    => throw UnsupportedMetric(unsupported, "Task")
    }

  /**
   * Accepts the same entity and metric pairs as getBaseTimeForMetric, so a pair valid for one is
   * valid for the other; Case and Alert timeToDetect are always Some.
   */
  private[services] def getMetricDuration[E <: HasSla](entity: E, metricType: String): Option[Long] =
    entity match {
      case c: Case =>
        metricType match {
          case "timeToDetect"      => Some(c.timeToDetect)
          case "timeToTriage"      => c.timeToTriage
          case "timeToAcknowledge" => c.timeToAcknowledge
          case "timeToQualify"     => c.timeToQualify
          case "timeToResolve"     => c.timeToResolve
          case unsupported         => throw UnsupportedMetric(unsupported, "Case")
        }
      case a: Alert =>
        metricType match {
          case "timeToDetect"      => Some(a.timeToDetect)
          case "timeToTriage"      => a.timeToTriage
          case "timeToAcknowledge" => a.timeToAcknowledge
          case "timeToQualify"     => a.timeToQualify
          case unsupported         => throw UnsupportedMetric(unsupported, "Alert")
        }
      case t: Task =>
        metricType match {
          case "timeToHandle" => t.timeToHandle
          case unsupported    => throw UnsupportedMetric(unsupported, "Task")
        }
      case _ =>
        throw UnsupportedEntity(entity.getClass.getSimpleName)
    }
}
