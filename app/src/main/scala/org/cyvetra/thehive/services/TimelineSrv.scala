/*
 * Builds a date-ordered timeline for cases from the case's own lifecycle dates, visible alerts,
 * procedures, custom events, sighted IOC observables, non-cancelled tasks and task logs flagged
 * for the timeline. caseToTimeLineEvents fetches alerts, procedures and custom events inside one
 * projection of the case traversal. For each projected case it then runs separate queries on the
 * same graph for observables, tasks and logs. getTimelineEvents turns every item into a
 * TimelineEvent carrying rendered JSON details and sorts the result by date;
 * customEventToTimelineEvent builds the event for a single custom event.
 */
package org.cyvetra.thehive.services

import org.apache.tinkerpop.gremlin.process.traversal.{Order, P}
import org.cyvetra.scalligraph.auth.AuthContext
import org.cyvetra.scalligraph.controllers.Renderer
import org.cyvetra.scalligraph.models.Entity
import org.cyvetra.scalligraph.traversal.Converter
import org.cyvetra.scalligraph.traversal.Traversal
import org.cyvetra.scalligraph.utils.FunctionalCondition._
import org.cyvetra.thehive.models._
import play.api.libs.json.Json

import scala.collection.mutable

class TimelineSrv(
    override val organisationSrv: OrganisationSrv,
    override val customFieldSrv: CustomFieldSrv,
    observableSrv: ObservableSrv,
    taskSrv: TaskSrv,
    logSrv: LogSrv
) extends TheHiveOps {

  /**
   * maxElements is applied to each kind of item on its own, so one timeline can hold up to that
   * many alerts, that many procedures and so on, plus the case events.
   */
  def caseToTimeLineEvents(traversal: Traversal.V[Case], maxElements: Option[Int] = None)(
      implicit authContext: AuthContext,
      rendererAlert: Renderer[RichAlert],
      rendererProcedure: Renderer[RichProcedure],
      rendererObservable: Renderer[RichObservable],
      rendererTask: Renderer[RichTask],
      rendererLog: Renderer[RichLog],
      rendererCustomEvent: Renderer[CustomEvent with Entity]
  ): Traversal[TimeLine, java.util.Map[String, Any], Converter[TimeLine, java.util.Map[String, Any]]] = {
    val maxElementsLong = maxElements.map(_.toLong)

    // The first by() keeps the case vertex itself; each fold() gathers a sub-query into one list,
    // so the domainMap below receives a four-element tuple per case.
    traversal
      .project(
        _.by
          .by(
            _.alert
              .visible
              .sort(_.by("date", Order.asc))
              .limitOption(maxElementsLong)
              .richAlert
              .fold
          )
          .by(
            _.procedure
              .sort(_.by("occurDate", Order.asc))
              .limitOption(maxElementsLong)
              .richProcedure
              .fold
          )
          .by(
            _.customEvents
              .sort(_.by("date", Order.asc))
              .limitOption(maxElementsLong)
              .fold
          )
      )
      .domainMap {
        case (caze, alerts, procedures, customEvents) =>
          // Only observables that are IOCs, have been sighted and have a sightedAt value are kept,
          // sorted by that date.
          val observables = observableSrv
            .startTraversal(traversal.graph)
            .visible
            .hasEq(_.relatedId, caze._id)
            .hasEq(_.ioc, true)
            .hasEq(_.sighted, true)
            .has(_.sightedAt)
            .sort(_.by("sightedAt", Order.asc))
            .limitOption(maxElementsLong)
            .richObservable
            .toSeq

          // Both the task queries and the log query build on this traversal, so logs belonging to
          // cancelled tasks are left out as well.
          val taskTraversal = taskSrv
            .startTraversal(traversal.graph)
            .visible
            .has(_.relatedId, P.eq(caze._id))
            .has(_.status, P.neq[TaskStatus](TaskStatus.Cancel))

          // The task ids come from a clone, because adding steps to a Gremlin traversal changes
          // it, and taskTraversal is still needed for both task queries below.
          val taskLogs = logSrv
            .startTraversal(traversal.graph)
            .visible
            .has(_.taskId, P.within(taskTraversal.clone()._id.toSeq.toArray: _*))
            .has(_.includeInTimeline)
            .sort(_.by("includeInTimeline", Order.asc))
            .limitOption(maxElementsLong)
            .richLog
            .toSeq

          // Cloned again so that the query for tasks without a start date can still start from the
          // unfiltered task traversal.
          val tasksWithStartDate = taskTraversal
            .clone()
            .has(_.startDate)
            .sort(_.by("startDate", Order.asc))
            .limitOption(maxElementsLong)
            .richTask
            .toSeq
          // The last use takes the original traversal with no clone. Each query is limited on its
          // own, so with maxElements = 3 up to six tasks come back before the merged list is
          // trimmed.
          val tasksWithoutStartDate = taskTraversal
            .hasNot(_.startDate)
            .sort(_.by("_createdAt", Order.asc))
            .limitOption(maxElementsLong)
            .richTask
            .toSeq
          // tasks without a start date are placed at their creation date, then the list is cut to maxElements
          val tasks = (tasksWithStartDate ++ tasksWithoutStartDate)
            .sortBy(task => task.startDate.getOrElse(task._createdAt))
            .merge(maxElements)(_.take(_))

          getTimelineEvents(caze, alerts, procedures, observables, tasks, taskLogs, customEvents)
      }
  }

  private def getTimelineEvents(
      caze: Case with Entity,
      alerts: Seq[RichAlert],
      procedures: Seq[RichProcedure],
      observables: Seq[RichObservable],
      tasks: Seq[RichTask],
      taskLogs: Seq[RichLog],
      customEvents: Seq[CustomEvent with Entity]
  )(
      implicit rendererAlert: Renderer[RichAlert],
      rendererProcedure: Renderer[RichProcedure],
      rendererObservable: Renderer[RichObservable],
      rendererTask: Renderer[RichTask],
      rendererLog: Renderer[RichLog],
      rendererCustomEvent: Renderer[CustomEvent with Entity]
  ): TimeLine = {

    // Events are appended by kind and sorted once at the end. The stable sortBy keeps this append
    // order for events with equal dates, so case events come before the others.
    val events = mutable.Buffer.empty[TimelineEvent]

    // startDate, _createdAt and newDate are read directly rather than through Option, so every
    // timeline has these three case events.
    events.append(TimelineEvent(caze.startDate, "case.start", "Case", caze._id))
    events.append(TimelineEvent(caze._createdAt, "case.created", "Case", caze._id))
    events.append(TimelineEvent(caze.newDate, "case.new", "Case", caze._id))

    caze.inProgressDate.foreach(d => events.append(TimelineEvent(d, "case.inProgress", "Case", caze._id)))
    caze.closedDate.foreach(d => events.append(TimelineEvent(d, "case.closed", "Case", caze._id)))
    caze.endDate.foreach(d => events.append(TimelineEvent(d, "case.end", "Case", caze._id)))

    alerts.foreach { alert =>
      val details = Json.obj("alert" -> rendererAlert.toJson(alert))
      events.append(TimelineEvent(alert.date, "alert.occurred", "Alert", alert._id, details))
    }

    procedures.foreach { procedure =>
      val details = Json.obj("procedure" -> rendererProcedure.toJson(procedure))
      events.append(TimelineEvent(procedure.occurDate, "procedure.occurred", "Procedure", procedure._id, details))
    }

    observables.foreach { observable =>
      val details = Json.obj("observable" -> rendererObservable.toJson(observable))
      events.append(TimelineEvent(observable.sightedAt.getOrElse(observable._createdAt), "observable.sighted", "Observable", observable._id, details))
    }

    tasks.foreach { task =>
      val details = Json.obj("task" -> rendererTask.toJson(task))
      // The task's endDate is passed to the event, so the event can carry an end as well as a
      // start.
      events.append(TimelineEvent(task.startDate.getOrElse(task._createdAt), "task", "Task", task._id, details, task.endDate))
    }

    // The filter drops logs without a date, which is what lets the .get below return a value.
    taskLogs.filter(_.includeInTimeline.isDefined).foreach { log =>
      val details = Json.obj("log" -> rendererLog.toJson(log))
      events.append(TimelineEvent(log.includeInTimeline.get, "log.created", "Log", log._id, details))
    }

    customEvents.foreach { event =>
      events.append(customEventToTimelineEvent(event))
    }

    TimeLine(events.sortBy(_.date).toSeq)
  }

  def customEventToTimelineEvent(event: CustomEvent with Entity)(implicit rendererCustomEvent: Renderer[CustomEvent with Entity]): TimelineEvent =
    TimelineEvent(event.date, "custom", "CustomEvent", event._id, Json.obj("customEvent" -> rendererCustomEvent.toJson(event)), event.endDate)
}
