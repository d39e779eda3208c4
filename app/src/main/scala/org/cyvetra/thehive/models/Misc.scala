package org.cyvetra.thehive.models

import enumeratum.{Enum, EnumEntry, PlayInsensitiveJsonEnum}
import org.cyvetra.scalligraph.EntityId
import org.cyvetra.scalligraph.auth.AuthContext
import org.cyvetra.scalligraph.models._
import org.cyvetra.scalligraph.query.{BasicFilter, InputFilter}
import play.api.libs.json.JsObject

import java.util.Date

/** An entity that belongs to organisations */
trait HasOrganisationIds {
  val organisationIds: Set[EntityId]
}

object HasOrganisationIds {
  def visibleFilterForOrganisation[T <: HasOrganisationIds](organisationId: EntityId): InputFilter =
    BasicFilter.unsafe("organisationIds", organisationId, UMapping.entityId)
}

sealed trait CommentEntityType extends EnumEntry

object CommentEntityType extends Enum[CommentEntityType] with PlayInsensitiveJsonEnum[CommentEntityType] {
  case object Case  extends CommentEntityType
  case object Alert extends CommentEntityType

  val values: IndexedSeq[CommentEntityType] = findValues

  implicit val mapping: SingleMapping[CommentEntityType, String] = UMapping.enumeratum(CommentEntityType, Case)
}

sealed trait HealthStatus extends EnumEntry

object HealthStatus extends Enum[HealthStatus] with PlayInsensitiveJsonEnum[HealthStatus] {
  case object Ok      extends HealthStatus
  case object Warning extends HealthStatus
  case object Error   extends HealthStatus

  val values: IndexedSeq[HealthStatus] = findValues
}

/**
 * A change of an entity: who did what on which object, in which request. The context is the entity
 * whose history shows the change (the case of a task); the visibility is that of the context.
 */
case class Audit(
    requestId: String,
    action: String,
    mainAction: Boolean,
    objectId: Option[EntityId],
    objectType: Option[String],
    @NoIndex details: Option[String],
    relatedId: Option[EntityId] = None,
    contextId: Option[EntityId] = None,
    contextType: Option[String] = None,
    organisationIds: Set[EntityId] = Set.empty,
    access: Option[Access] = None,
    accessUsers: Set[String] = Set.empty
)

object Audit extends HasModel {
  val create: String = "create"
  val update: String = "update"
  val delete: String = "delete"

  def apply(action: String, entity: Product with Entity, details: Option[String])(implicit authContext: AuthContext): Audit =
    Audit(authContext.requestId, action, mainAction = false, Some(entity._id), Some(entity._label), details)

  def apply(action: String, entity: Product with Entity, details: Option[String], authContext: AuthContext)(implicit d: DummyImplicit): Audit =
    apply(action, entity, details)(authContext)

  val model: Model.Vertex[Audit] = Model.vertex[Audit]
}




/** An event of the timeline of a case */
case class TimelineEvent(date: Date, kind: String, entityType: String, entityId: EntityId, details: JsObject = JsObject.empty, endDate: Option[Date] = None)

case class TimeLine(events: Seq[TimelineEvent])

/** How many of its observables a similar case or alert shares: (similar, all) observables, (similar, all) IOCs, counts by data type */
case class SimilarStats(observable: (Int, Int), ioc: (Int, Int), types: Map[String, Int])

case class RichSimilarCase(richCase: RichCase, extraData: JsObject, stats: SimilarStats, observables: Seq[RichObservable])
