package org.cyvetra.thehive.connector.cortex.models

import org.cyvetra.scalligraph.models._
import org.cyvetra.scalligraph.{BuildVertexEntity, EntityId}
import org.cyvetra.thehive.models.{Access, HasOrganisationIds}
import org.cyvetra.thehive.services.HasAccess
import play.api.libs.json.JsObject

import java.util.Date

/**
 * A responder run by a Cortex server on a case, task, log, observable or alert (`objectType`,
 * `objectId`); `relatedId` is the case or alert it belongs to, whose organisations see it (as the
 * counts of entities read them). Once the job has ended: its report and the operations the responder
 * asked for.
 */
@BuildVertexEntity
case class Action(
    responderId: String,
    responderName: Option[String],
    responderDefinition: Option[String],
    status: JobStatus,
    @NoIndex parameters: JsObject,
    startDate: Date,
    endDate: Option[Date] = None,
    @NoIndex report: Option[JsObject] = None,
    cortexId: Option[String] = None,
    cortexJobId: Option[String] = None,
    @NoIndex operations: Seq[JsObject] = Nil,
    objectType: String,
    objectId: String,
    relatedId: EntityId = EntityId.empty,
    organisationIds: Set[EntityId] = Set.empty,
    access: Option[Access] = Some(HasAccess.defaultAccess),
    accessUsers: Set[String] = HasAccess.defaultAccessUsers
) extends HasOrganisationIds

/** From the action to the entity it ran on (of any type) */
case class ActionContext()

object ActionContext extends HasModel {
  val model: Model.Edge[ActionContext] = Model.edge[ActionContext]
}

case class RichAction(action: Action with Entity, context: Product with Entity) {
  def _id: EntityId                       = action._id
  def _createdBy: String                  = action._createdBy
  def _updatedBy: Option[String]          = action._updatedBy
  def _createdAt: Date                    = action._createdAt
  def _updatedAt: Option[Date]            = action._updatedAt
  def responderId: String                 = action.responderId
  def responderName: Option[String]       = action.responderName
  def responderDefinition: Option[String] = action.responderDefinition
  def status: JobStatus                   = action.status
  def startDate: Date                     = action.startDate
  def endDate: Option[Date]               = action.endDate
  def report: Option[JsObject]            = action.report
  def cortexId: Option[String]            = action.cortexId
  def cortexJobId: Option[String]         = action.cortexJobId
  def operations: Seq[JsObject]           = action.operations
  def objectType: String                  = action.objectType
  def objectId: String                    = action.objectId
}
