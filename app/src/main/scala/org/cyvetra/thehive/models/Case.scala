/*
 * Graph model of a case and the data around it. It holds the Case vertex with its access, links,
 * SLA states and lifecycle dates; the CaseStatus and ImpactStatus vertices for its possible
 * statuses and impacts; case templates and their rich form; and the empty edge classes that link
 * cases and templates to their neighbours. CaseStage and AsyncProcess are enumerations stored as
 * strings through the UMapping.enumeratum mappings they declare. ExternalLink is stored as a
 * Jackson object node through its own mapping. RichCase and RichCaseTemplate wrap a stored entity
 * for output, passing its fields through.
 */
package org.cyvetra.thehive.models

import enumeratum.{Enum, EnumEntry, PlayInsensitiveJsonEnum}
import org.cyvetra.scalligraph.EntityId
import org.cyvetra.scalligraph.models._
import org.cyvetra.thehive.services.{HasAccess, HasAccessWithAudit, HasAssignee, HasAttachments, HasCustomFields, HasTags}

import java.util.Date

/**
 * The three stages that each case status belongs to. JSON reading ignores letter case, so "closed"
 * and "CLOSED" both read as Closed.
 */
sealed trait CaseStage extends EnumEntry

object CaseStage extends Enum[CaseStage] with PlayInsensitiveJsonEnum[CaseStage] {
  case object New        extends CaseStage
  case object InProgress extends CaseStage
  case object Closed     extends CaseStage

  val values: IndexedSeq[CaseStage] = findValues

  /**
   * Declaring this mapping implicit in the companion lets the compiler find it without an import
   * wherever a SingleMapping[CaseStage, String] is needed. New is passed as a second argument,
   * which the AsyncProcess mapping does not receive.
   */
  implicit val mapping: SingleMapping[CaseStage, String] = UMapping.enumeratum(CaseStage, New)
}

/** The processes that run on a case after a change, while they are pending */
sealed trait AsyncProcess extends EnumEntry

/**
 * AccessPropagation is the only entry. A case names the processes still pending in its
 * pendingProcesses set, which is empty by default.
 */
object AsyncProcess extends Enum[AsyncProcess] with PlayInsensitiveJsonEnum[AsyncProcess] {
  case object AccessPropagation extends AsyncProcess

  val values: IndexedSeq[AsyncProcess] = findValues

  implicit val mapping: SingleMapping[AsyncProcess, String] = UMapping.enumeratum(AsyncProcess)
}

/**
 * The defaults let a case be built from its required fields alone. The new case gets stage New,
 * access and accessUsers from the defaults in HasAccess, empty sets for organisations, links, SLA
 * states and pending processes, and number 0. newDate is the construction time, because the
 * default is evaluated on each call. timeToDetect is a Long that defaults to 0, while the other
 * durations are Options that default to None.
 */
case class Case(
    @FullTextIndex title: String,
    @FullTextOnlyIndex description: String,
    severity: Int,
    startDate: Date,
    endDate: Option[Date],
    flag: Boolean,
    tlp: Int,
    pap: Int,
    status: String,
    @FullTextOnlyIndex summary: Option[String],
    tags: Seq[String],
    assignee: Option[String],
    customFields: Seq[CustomFieldValue],
    number: Int = 0,
    impactStatus: Option[String] = None,
    stage: CaseStage = CaseStage.New,
    access: Option[Access] = Some(HasAccess.defaultAccess),
    accessUsers: Set[String] = HasAccess.defaultAccessUsers,
    organisationIds: Set[EntityId] = Set.empty,
    caseLinks: Set[CaseLink] = Set.empty,
    externalLinks: Set[ExternalLink] = Set.empty,
    slaStates: Set[SlaState] = Set.empty,
    pendingProcesses: Set[AsyncProcess] = Set.empty,
    newDate: Date = new Date,
    inProgressDate: Option[Date] = None,
    closedDate: Option[Date] = None,
    alertDate: Option[Date] = None,
    alertNewDate: Option[Date] = None,
    alertInProgressDate: Option[Date] = None,
    alertImportedDate: Option[Date] = None,
    caseTemplate: Option[String] = None,
    owningOrganisation: EntityId = EntityId.empty,
    timeToDetect: Long = 0L,
    timeToTriage: Option[Long] = None,
    timeToAcknowledge: Option[Long] = None,
    timeToQualify: Option[Long] = None,
    timeToResolve: Option[Long] = None
) extends HasAccessWithAudit
    with HasTags
    with HasAssignee
    with HasCustomFields
    with HasSla
    with HasAttachments

object Case extends HasModel {
  val model: Model.Vertex[Case] = Model.vertex[Case]
}

/** How a new case is shared with an organisation: whether it is, with which profile, and whether its tasks and observables follow */
case class SharingParameter(share: Boolean, profile: Option[String], taskRule: Option[String], observableRule: Option[String])

/** A case and the permissions of the current user on it */
case class RichCase(`case`: Case with Entity, userPermissions: Set[String]) {
  /**
   * Every accessor reads through to the wrapped case; userPermissions is the only data that
   * RichCase adds. pendingProcesses, owningOrganisation and the time-to durations are not passed
   * through.
   */
  def _id: EntityId                        = `case`._id
  def _createdBy: String                   = `case`._createdBy
  def _updatedBy: Option[String]           = `case`._updatedBy
  def _createdAt: Date                     = `case`._createdAt
  def _updatedAt: Option[Date]             = `case`._updatedAt
  def number: Int                          = `case`.number
  def title: String                        = `case`.title
  def description: String                  = `case`.description
  def severity: Int                        = `case`.severity
  def startDate: Date                      = `case`.startDate
  def endDate: Option[Date]                = `case`.endDate
  def tags: Seq[String]                    = `case`.tags
  def flag: Boolean                        = `case`.flag
  def tlp: Int                             = `case`.tlp
  def pap: Int                             = `case`.pap
  def status: String                       = `case`.status
  def stage: CaseStage                     = `case`.stage
  def summary: Option[String]              = `case`.summary
  def impactStatus: Option[String]         = `case`.impactStatus
  def assignee: Option[String]             = `case`.assignee
  def customFields: Seq[CustomFieldValue]  = `case`.customFields
  def access: Option[Access]               = `case`.access
  def accessUsers: Set[String]             = `case`.accessUsers
  def caseTemplate: Option[String]         = `case`.caseTemplate
  def organisationIds: Set[EntityId]       = `case`.organisationIds
  def caseLinks: Set[CaseLink]             = `case`.caseLinks
  def externalLinks: Set[ExternalLink]     = `case`.externalLinks
  def slaStates: Set[SlaState]             = `case`.slaStates
  def newDate: Date                        = `case`.newDate
  def inProgressDate: Option[Date]         = `case`.inProgressDate
  def closedDate: Option[Date]             = `case`.closedDate
  def alertDate: Option[Date]              = `case`.alertDate
  def alertNewDate: Option[Date]           = `case`.alertNewDate
  def alertInProgressDate: Option[Date]    = `case`.alertInProgressDate
  def alertImportedDate: Option[Date]      = `case`.alertImportedDate
}

/**
 * It has the same shape as AlertStatus plus requiresImpact, which defaults to false.
 */
case class CaseStatus(
    value: String,
    stage: CaseStage,
    @FullTextOnlyIndex description: Option[String] = None,
    colour: String = "#000000",
    order: Int = 0,
    hidden: Boolean = false,
    requiresImpact: Boolean = false
)

object CaseStatus extends HasModel {
  /**
   * The seven built-in statuses have orders 0 to 6, and five of them share the Closed stage.
   * Because of this, the stage alone does not tell a true positive from a false positive or a
   * duplicate.
   */
  val new_ : CaseStatus          = CaseStatus("New", CaseStage.New, Some("The case is new"), "#2196F3", 0)
  val inProgress: CaseStatus     = CaseStatus("InProgress", CaseStage.InProgress, Some("The case is in progress"), "#FF9800", 1)
  /**
   * This is the only built-in status that sets requiresImpact to true.
   */
  val truePositive: CaseStatus   = CaseStatus("TruePositive", CaseStage.Closed, Some("The case is a true positive"), "#F44336", 2, requiresImpact = true)
  val falsePositive: CaseStatus  = CaseStatus("FalsePositive", CaseStage.Closed, Some("The case is a false positive"), "#4CAF50", 3)
  val indeterminate: CaseStatus  = CaseStatus("Indeterminate", CaseStage.Closed, Some("The case is indeterminate"), "#9E9E9E", 4)
  val duplicated: CaseStatus     = CaseStatus("Duplicated", CaseStage.Closed, Some("The case is a duplicate"), "#795548", 5)
  val other: CaseStatus          = CaseStatus("Other", CaseStage.Closed, Some("The case is closed for another reason"), "#607D8B", 6)
  val initialValues: Seq[CaseStatus] = Seq(new_, inProgress, truePositive, falsePositive, indeterminate, duplicated, other)
  val uniqueConstraints: Seq[String] = Seq("value")

  val model: Model.Vertex[CaseStatus] = Model.vertex[CaseStatus]
}

/** The impact of a closed case */
case class ImpactStatus(value: String)

/**
 * Three built-in impacts are listed in initialValues. As with the status models, value is the
 * field named in uniqueConstraints.
 */
object ImpactStatus extends HasModel {
  val noImpact: ImpactStatus            = ImpactStatus("NoImpact")
  val withImpact: ImpactStatus          = ImpactStatus("WithImpact")
  val notApplicable: ImpactStatus       = ImpactStatus("NotApplicable")
  val initialValues: Seq[ImpactStatus]  = Seq(noImpact, withImpact, notApplicable)
  val uniqueConstraints: Seq[String]    = Seq("value")

  val model: Model.Vertex[ImpactStatus] = Model.vertex[ImpactStatus]
}

/** A case made from a template, with the template's tasks, custom fields and pages */
case class CaseTemplate(
    name: String,
    displayName: String,
    titlePrefix: Option[String],
    @FullTextOnlyIndex description: Option[String],
    tags: Seq[String],
    flag: Boolean,
    severity: Option[Int],
    tlp: Option[Int],
    pap: Option[Int],
    @FullTextOnlyIndex summary: Option[String],
    customFields: Seq[CustomFieldValue] = Nil,
    organisationIds: Set[EntityId] = Set.empty
) extends HasTags
    with HasCustomFields
    with HasOrganisationIds

object CaseTemplate extends HasModel {
  val model: Model.Vertex[CaseTemplate] = Model.vertex[CaseTemplate]
}

/**
 * tasks are carried alongside the template rather than read from it. The accessors pass through
 * every template field except organisationIds.
 */
case class RichCaseTemplate(caseTemplate: CaseTemplate with Entity, tasks: Seq[Task with Entity]) {
  def _id: EntityId                       = caseTemplate._id
  def _createdBy: String                  = caseTemplate._createdBy
  def _updatedBy: Option[String]          = caseTemplate._updatedBy
  def _createdAt: Date                    = caseTemplate._createdAt
  def _updatedAt: Option[Date]            = caseTemplate._updatedAt
  def name: String                        = caseTemplate.name
  def displayName: String                 = caseTemplate.displayName
  def titlePrefix: Option[String]         = caseTemplate.titlePrefix
  def description: Option[String]         = caseTemplate.description
  def tags: Seq[String]                   = caseTemplate.tags
  def flag: Boolean                       = caseTemplate.flag
  def severity: Option[Int]               = caseTemplate.severity
  def tlp: Option[Int]                    = caseTemplate.tlp
  def pap: Option[Int]                    = caseTemplate.pap
  def summary: Option[String]             = caseTemplate.summary
  def customFields: Seq[CustomFieldValue] = caseTemplate.customFields
}

/** A link of a case to something outside the platform */
case class ExternalLink(`type`: String = "", url: String = "", _createdAt: java.util.Date = new java.util.Date(0))

/**
 * Converts links to and from the Jackson ObjectNode form that the mapping stores, and to JSON
 * through the Play format and renderer.
 */
object ExternalLink {
  val alertExternalLinkType: String = "alert"

  import org.apache.tinkerpop.shaded.jackson.databind.ObjectMapper
  import org.apache.tinkerpop.shaded.jackson.databind.node.ObjectNode
  import org.cyvetra.scalligraph.controllers.Renderer
  import play.api.libs.json.{JsValue, Json, OFormat}

  implicit val format: OFormat[ExternalLink]                 = Json.format[ExternalLink]
  implicit val renderer: Renderer.Aux[ExternalLink, JsValue] = Renderer.toJson[ExternalLink, JsValue](Json.toJson(_))
  /**
   * A single ObjectMapper is shared by every conversion here, and it is used only to create empty
   * object nodes.
   */
  private val objectMapper                                   = new ObjectMapper

  /**
   * Writes the date as epoch milliseconds, so a link with the default date gets _createdAt 0. The
   * three keys written here are the ones that fromObjectNode reads back.
   */
  def toObjectNode(link: ExternalLink): ObjectNode =
    objectMapper.createObjectNode.put("type", link.`type`).put("url", link.url).put("_createdAt", link._createdAt.getTime)

  /**
   * A missing key makes path return a missing node. Its asText("") then gives "" and asLong(0)
   * gives 0, so an empty node reads as ExternalLink("", "", new Date(0)), which matches the
   * case-class defaults. A round trip through toObjectNode gives back an equal link, because Date
   * equality compares milliseconds.
   */
  def fromObjectNode(node: ObjectNode): ExternalLink =
    ExternalLink(node.path("type").asText(""), node.path("url").asText(""), new java.util.Date(node.path("_createdAt").asLong(0)))

  /**
   * The NoValue for ObjectNode is a fresh empty object node, which fromObjectNode would read as
   * ExternalLink("", "", new Date(0)).
   */
  implicit val noValue: NoValue[ObjectNode]                    = NoValue[ObjectNode](objectMapper.createObjectNode)
  implicit val mapping: SingleMapping[ExternalLink, ObjectNode] = SingleMapping[ExternalLink, ObjectNode](toObjectNode, fromObjectNode)
  /**
   * This mapping is derived from the single mapping so that a Set[ExternalLink], such as
   * Case.externalLinks, stores each link as an object node.
   */
  implicit val setMapping: SetMapping[ExternalLink, ObjectNode] = mapping.set
}

/**
 * These classes carry no properties, like the alert edges. Each one names a relation between a
 * case or a template and one of its neighbours.
 */
case class CaseCaseTemplate()
object CaseCaseTemplate extends HasModel { val model: Model.Edge[CaseCaseTemplate] = Model.edge[CaseCaseTemplate] }

case class CaseTemplateOrganisation()
object CaseTemplateOrganisation extends HasModel { val model: Model.Edge[CaseTemplateOrganisation] = Model.edge[CaseTemplateOrganisation] }

case class CaseTemplateTask()
object CaseTemplateTask extends HasModel { val model: Model.Edge[CaseTemplateTask] = Model.edge[CaseTemplateTask] }

case class CaseTemplatePageTemplate()
object CaseTemplatePageTemplate extends HasModel { val model: Model.Edge[CaseTemplatePageTemplate] = Model.edge[CaseTemplatePageTemplate] }



case class CaseProcedure()
object CaseProcedure extends HasModel { val model: Model.Edge[CaseProcedure] = Model.edge[CaseProcedure] }

case class CasePage()
object CasePage extends HasModel { val model: Model.Edge[CasePage] = Model.edge[CasePage] }

