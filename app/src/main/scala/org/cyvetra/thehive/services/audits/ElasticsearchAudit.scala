/*
 * Defines the document stored for each audit in Elasticsearch, together with its JSON format and
 * index mapping. fromAudit builds a document from an Audit plus its context, object, root and
 * visibility. The instance methods turn a document read back from a search into the Audit, Audit
 * entity or AuditWithContext the service works with. The summary travels as a JSON string and is
 * parsed again on demand.
 */
package org.cyvetra.thehive.services.audits

import org.cyvetra.scalligraph.EntityId
import org.cyvetra.scalligraph.models.Entity
import org.cyvetra.thehive.models.{Access, Audit}
import org.cyvetra.thehive.services.audits.AuditSrv.Summary
import play.api.libs.json._

import java.util.Date
import scala.util.Try

/**
 * _id is None on documents built by fromAudit, while auditRequest needs it to be present on
 * documents read back.
 */
case class ElasticsearchAudit(
    _id: Option[String],
    _createdBy: String,
    `@timestamp`: Date,
    organisationIds: Set[EntityId],
    access: Access,
    accessUsers: Set[String],
    requestId: String,
    action: String,
    details: Option[String],
    mainAction: Boolean,
    objectId: EntityId,
    objectType: String,
    contextId: EntityId,
    contextType: String,
    rootId: EntityId,
    rootType: String,
    summary: String,
    kamonTraceId: Option[String]
) {
  /**
   * Returns None when summary is not a JSON object of objects of integers; the "{}" stored for
   * audits without a summary yields Some of an empty map.
   */
  def summaryMap: Option[Summary] = Try(Json.parse(summary).as[Map[String, Map[String, Int]]]).toOption

  def toAudit: Audit =
    Audit(requestId, action, mainAction, Some(objectId), Some(objectType), details, Some(rootId))

  /**
   * Wraps the audit fields in an Entity that has the given id, label "Audit", creator and creation
   * time from this document, and no update data.
   */
  def toAuditEntity(id: String): Audit with Entity =
    new Audit(requestId, action, mainAction, Some(objectId), Some(objectType), details, Some(rootId)) with Entity {
      override def _id: EntityId       = EntityId(id)
      override def _label: String      = "Audit"
      override def _createdBy: String  = ElasticsearchAudit.this._createdBy
      override def _updatedBy: Option[String] = None
      override def _createdAt: Date    = ElasticsearchAudit.this.`@timestamp`
      override def _updatedAt: Option[Date]   = None
    }

  def toAuditWithContext(id: String, summary: Summary): AuditWithContext =
    AuditWithContext(
      EntityId(id),
      _createdBy,
      `@timestamp`,
      toAudit,
      AuditVisibility(organisationIds, access, accessUsers),
      contextId,
      contextType,
      summary
    )
}

object ElasticsearchAudit {
  /**
   * Entity ids are written and read as bare JSON strings, which the derived format below needs for
   * the EntityId fields.
   */
  implicit val entityIdFormat: Format[EntityId] = Format[EntityId](
    Reads.StringReads.map(EntityId.apply),
    Writes.StringWrites.contramap[EntityId](_.value)
  )
  implicit val format: OFormat[ElasticsearchAudit] = Json.format[ElasticsearchAudit]

  /**
   * Values set on the audit take precedence. objectId and objectType come from the audit when
   * present, else from the object entity, and rootId comes from the audit's relatedId when set,
   * else from the rootId argument.
   */
  def fromAudit(
      audit: Audit,
      summary: Option[JsObject],
      context: Product with Entity,
      `object`: Product with Entity,
      rootId: EntityId,
      rootType: String,
      visibility: AuditVisibility,
      userId: String,
      kamonTraceId: Option[String],
      createdAt: Option[Date] = None
  ): ElasticsearchAudit =
    fromAudit(
      audit,
      summary,
      context._id,
      context._label,
      audit.objectId.getOrElse(`object`._id),
      audit.objectType.getOrElse(`object`._label),
      audit.relatedId.getOrElse(rootId),
      rootType,
      visibility,
      userId,
      kamonTraceId,
      createdAt
    )

  def fromAudit(
      audit: Audit,
      summary: Option[JsObject],
      contextId: EntityId,
      contextType: String,
      objectId: EntityId,
      objectType: String,
      rootId: EntityId,
      rootType: String,
      visibility: AuditVisibility,
      userId: String,
      kamonTraceId: Option[String],
      createdAt: Option[Date]
  ): ElasticsearchAudit =
    // Without a summary the document stores "{}"; without createdAt the timestamp is the time of
    // this call.
    ElasticsearchAudit(
      None,
      userId,
      createdAt.getOrElse(new Date),
      visibility.organisationIds,
      visibility.access,
      visibility.accessUsers,
      audit.requestId,
      audit.action,
      audit.details,
      audit.mainAction,
      objectId,
      objectType,
      contextId,
      contextType,
      rootId,
      rootType,
      summary.fold("{}")(_.toString),
      kamonTraceId
    )

  /**
   * Timestamps are indexed as epoch milliseconds and most fields as keywords for exact term
   * queries, while details and summary are full text.
   */
  def elasticsearchMapping: JsObject =
    Json.obj(
      "properties" -> Json.obj(
        "version"         -> Json.obj("type" -> "integer"),
        "_createdBy"      -> Json.obj("type" -> "keyword"),
        "@timestamp"      -> Json.obj("type" -> "date", "format" -> "epoch_millis"),
        "organisationIds" -> Json.obj("type" -> "keyword"),
        "access"          -> Json.obj("type" -> "keyword"),
        "accessUsers"     -> Json.obj("type" -> "keyword"),
        "requestId"       -> Json.obj("type" -> "keyword"),
        "action"          -> Json.obj("type" -> "keyword"),
        "details"         -> Json.obj("type" -> "text"),
        "mainAction"      -> Json.obj("type" -> "boolean"),
        "objectId"        -> Json.obj("type" -> "keyword"),
        "objectType"      -> Json.obj("type" -> "keyword"),
        "contextId"       -> Json.obj("type" -> "keyword"),
        "contextType"     -> Json.obj("type" -> "keyword"),
        "rootId"          -> Json.obj("type" -> "keyword"),
        "rootType"        -> Json.obj("type" -> "keyword"),
        "summary"         -> Json.obj("type" -> "text")
      )
    )
}
