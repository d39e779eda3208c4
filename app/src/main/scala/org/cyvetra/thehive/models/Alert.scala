/*
 * Graph model of an alert. It holds the Alert vertex with its lifecycle dates, durations and SLA
 * states; the AlertStatus vertices that name the statuses an alert can take; and the empty edge
 * classes that link an alert to its status, organisation, case, observables and procedures. Each
 * companion builds its model with Model.vertex or Model.edge from its case class. RichAlert wraps
 * a stored alert for output: it passes the alert's fields through and adds the number and title of
 * the case it went into and a count of similar cases.
 */
package org.cyvetra.thehive.models

import org.cyvetra.scalligraph.EntityId
import org.cyvetra.scalligraph.models._
import org.cyvetra.thehive.services.{HasAssignee, HasAttachments, HasCustomFields, HasTags}

import java.util.Date

/**
 * Fields with defaults may be left out when building an alert. A new one then starts at stage New
 * with no assignee, with organisationId and caseId set to EntityId.empty, and with timeToDetect at
 * 0. newDate is the moment of construction, because Scala evaluates the new Date default again on
 * each call.
 */
case class Alert(
    `type`: String,
    source: String,
    sourceRef: String,
    externalLink: Option[String],
    @FullTextIndex title: String,
    @FullTextOnlyIndex description: String,
    severity: Int,
    date: Date,
    lastSyncDate: Date,
    tlp: Int,
    pap: Int,
    follow: Boolean,
    tags: Seq[String],
    status: String,
    @FullTextOnlyIndex summary: Option[String],
    customFields: Seq[CustomFieldValue],
    stage: AlertStage = AlertStage.New,
    assignee: Option[String] = None,
    organisationId: EntityId = EntityId.empty,
    caseId: EntityId = EntityId.empty,
    newDate: Date = new Date,
    inProgressDate: Option[Date] = None,
    closedDate: Option[Date] = None,
    importedDate: Option[Date] = None,
    timeToDetect: Long = 0L,
    timeToTriage: Option[Long] = None,
    timeToQualify: Option[Long] = None,
    timeToAcknowledge: Option[Long] = None,
    slaStates: Set[SlaState] = Set.empty,
    organisationIds: Set[EntityId] = Set.empty,
    caseTemplate: Option[String] = None
) extends HasTags
    with HasAssignee
    with HasCustomFields
    with HasSla
    with HasOrganisationIds
    with HasAttachments

object Alert extends HasModel {
  val model: Model.Vertex[Alert] = Model.vertex[Alert]
}

/** An alert, the case it was imported in, and the number of cases with similar observables */
case class RichAlert(alert: Alert with Entity, caseNumber: Option[Int], caseTitle: Option[String], similarCaseCount: Int) {
  /**
   * Each accessor reads through to the wrapped alert, so RichAlert stores nothing beyond
   * caseNumber, caseTitle and similarCaseCount. organisationId, organisationIds and caseTemplate
   * are not passed through.
   */
  def _id: EntityId                       = alert._id
  def _createdBy: String                  = alert._createdBy
  def _updatedBy: Option[String]          = alert._updatedBy
  def _createdAt: Date                    = alert._createdAt
  def _updatedAt: Option[Date]            = alert._updatedAt
  def `type`: String                      = alert.`type`
  def source: String                      = alert.source
  def sourceRef: String                   = alert.sourceRef
  def externalLink: Option[String]        = alert.externalLink
  def title: String                       = alert.title
  def description: String                 = alert.description
  def severity: Int                       = alert.severity
  def date: Date                          = alert.date
  def lastSyncDate: Date                  = alert.lastSyncDate
  def tags: Seq[String]                   = alert.tags
  def tlp: Int                            = alert.tlp
  def pap: Int                            = alert.pap
  def follow: Boolean                     = alert.follow
  def status: String                      = alert.status
  def stage: AlertStage                   = alert.stage
  def summary: Option[String]             = alert.summary
  def assignee: Option[String]            = alert.assignee
  def customFields: Seq[CustomFieldValue] = alert.customFields
  /**
   * This is the only accessor that reshapes its field: it keeps the stored id as Some only when
   * isDefined holds for it, and otherwise returns None. This is the value the default
   * EntityId.empty is meant to produce when an alert is not in a case.
   */
  def caseId: Option[EntityId]            = Some(alert.caseId).filter(_.isDefined)
  def slaStates: Set[SlaState]            = alert.slaStates
  def newDate: Date                       = alert.newDate
  def inProgressDate: Option[Date]        = alert.inProgressDate
  def closedDate: Option[Date]            = alert.closedDate
  def importedDate: Option[Date]          = alert.importedDate
  def timeToDetect: Long                  = alert.timeToDetect
  def timeToTriage: Option[Long]          = alert.timeToTriage
  def timeToQualify: Option[Long]         = alert.timeToQualify
  def timeToAcknowledge: Option[Long]     = alert.timeToAcknowledge
}

/**
 * A status an alert can take; value is its name. Left to their defaults, a status has no
 * description, colour #000000, order 0 and hidden false.
 */
case class AlertStatus(
    value: String,
    stage: AlertStage,
    @FullTextOnlyIndex description: Option[String] = None,
    colour: String = "#000000",
    order: Int = 0,
    hidden: Boolean = false
)

object AlertStatus extends HasModel {
  /**
   * The six built-in statuses have orders 0 to 5 and are listed in that order in initialValues.
   * Ignored, Duplicated and FalsePositive share the Closed stage, so among closed alerts only the
   * status tells them apart.
   */
  val new_ : AlertStatus       = AlertStatus("New", AlertStage.New, Some("The alert is new"), "#2196F3", 0)
  /**
   * This is the same instance as new_, so the two names are interchangeable; the backquoted name
   * is needed because new is a keyword.
   */
  val `new`: AlertStatus       = new_
  val inProgress: AlertStatus  = AlertStatus("InProgress", AlertStage.InProgress, Some("The alert is being qualified"), "#FF9800", 1)
  val imported: AlertStatus    = AlertStatus("Imported", AlertStage.Imported, Some("The alert was imported in a case"), "#4CAF50", 2)
  val ignored: AlertStatus     = AlertStatus("Ignored", AlertStage.Closed, Some("The alert is ignored"), "#9E9E9E", 3)
  val duplicated: AlertStatus  = AlertStatus("Duplicated", AlertStage.Closed, Some("The alert is a duplicate"), "#795548", 4)
  val falsePositive: AlertStatus = AlertStatus("FalsePositive", AlertStage.Closed, Some("The alert is a false positive"), "#607D8B", 5)
  val initialValues: Seq[AlertStatus] = Seq(new_, inProgress, imported, ignored, duplicated, falsePositive)
  val uniqueConstraints: Seq[String]  = Seq("value")

  val model: Model.Vertex[AlertStatus] = Model.vertex[AlertStatus]
}

/**
 * These edge classes carry no properties. Each one only names a relation, and its model is derived
 * from that empty class.
 */
case class AlertAlertStatus()
object AlertAlertStatus extends HasModel { val model: Model.Edge[AlertAlertStatus] = Model.edge[AlertAlertStatus] }

case class AlertOrganisation()
object AlertOrganisation extends HasModel { val model: Model.Edge[AlertOrganisation] = Model.edge[AlertOrganisation] }

case class AlertCase()
object AlertCase extends HasModel { val model: Model.Edge[AlertCase] = Model.edge[AlertCase] }


case class AlertObservable()
object AlertObservable extends HasModel { val model: Model.Edge[AlertObservable] = Model.edge[AlertObservable] }


case class AlertProcedure()
object AlertProcedure extends HasModel { val model: Model.Edge[AlertProcedure] = Model.edge[AlertProcedure] }

