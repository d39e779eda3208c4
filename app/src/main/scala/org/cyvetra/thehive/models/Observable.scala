/*
 * Declares the graph models for observables, their attachments and content hashes, analyzer report
 * tags and the list of observable types, plus the edges that link them. RichObservable gathers an
 * observable with its attachment, a seen flag, an optional full data string and its report tags,
 * preferring data and falling back to the attachment. Hashes are stored as plain strings and
 * written to JSON as bare strings. Data.protectObservableData rewrites data so that it no longer
 * reads as a live address.
 */
package org.cyvetra.thehive.models

import enumeratum.{Enum, EnumEntry, PlayInsensitiveJsonEnum}
import org.cyvetra.scalligraph.EntityId
import org.cyvetra.scalligraph.controllers.Renderer
import org.cyvetra.scalligraph.models._
import org.cyvetra.thehive.services.{HasAccess, HasAccessWithAudit, HasTags}
import play.api.libs.json.{JsString, JsValue, Json, Writes}

import java.util.Date

case class Observable(
    @FullTextOnlyIndex message: Option[String],
    tlp: Int,
    pap: Int,
    ioc: Boolean,
    sighted: Boolean,
    ignoreSimilarity: Option[Boolean],
    isZip: Boolean,
    dataType: String,
    tags: Seq[String],
    @FullTextIndex data: Option[String] = None,
    attachmentId: Option[String] = None,
    sightedAt: Option[Date] = None,
    access: Option[Access] = Some(HasAccess.defaultAccess),
    accessUsers: Set[String] = HasAccess.defaultAccessUsers,
    relatedId: EntityId = EntityId.empty,
    organisationIds: Set[EntityId] = Set.empty
) extends HasAccessWithAudit
    with HasTags

object Observable extends HasModel {
  val model: Model.Vertex[Observable] = Model.vertex[Observable]
}

object Data {

  /** Hides the data of an observable from readers that must not get it as is (`1.2.3.4` → `1[.]2[.]3[.]4`) */
  def protectObservableData(data: String): String =
    data.replace(".", "[.]").replace("http", "hxxp").replace("@", "[@]")
}

sealed trait ReportTagLevel extends EnumEntry

/**
 * The case object names are lower case, so they are also the entry names used in JSON;
 * PlayInsensitiveJsonEnum still reads "MALICIOUS" as malicious.
 */
object ReportTagLevel extends Enum[ReportTagLevel] with PlayInsensitiveJsonEnum[ReportTagLevel] {
  case object info       extends ReportTagLevel
  case object safe       extends ReportTagLevel
  case object suspicious extends ReportTagLevel
  case object malicious  extends ReportTagLevel

  val values: IndexedSeq[ReportTagLevel] = findValues

  implicit val mapping: SingleMapping[ReportTagLevel, String] = UMapping.enumeratum(ReportTagLevel, info)
}

/** A tag that an analyzer gave to an observable in its report */
case class ReportTag(origin: String, level: ReportTagLevel, namespace: String, predicate: String, value: JsValue)

object ReportTag extends HasModel {
  val model: Model.Vertex[ReportTag] = Model.vertex[ReportTag]
}

/** An observable with its attachment, the number of other cases that hold it, and its report tags */
case class RichObservable(
    observable: Observable with Entity,
    attachment: Option[Attachment with Entity],
    seen: Option[Boolean],
    fullData: Option[String],
    reportTags: Seq[ReportTag with Entity]
) {
  /**
   * Every member down to relatedId forwards observable, except data, dataOrAttachment and size.
   */
  def _id: EntityId                = observable._id
  def _createdBy: String           = observable._createdBy
  def _updatedBy: Option[String]   = observable._updatedBy
  def _createdAt: Date             = observable._createdAt
  def _updatedAt: Option[Date]     = observable._updatedAt
  def message: Option[String]      = observable.message
  def tlp: Int                     = observable.tlp
  def pap: Int                     = observable.pap
  def ioc: Boolean                 = observable.ioc
  def sighted: Boolean             = observable.sighted
  def sightedAt: Option[Date]      = observable.sightedAt
  def ignoreSimilarity: Option[Boolean] = observable.ignoreSimilarity
  def isZip: Boolean               = observable.isZip
  def dataType: String             = observable.dataType
  def tags: Seq[String]            = observable.tags
  /**
   * fullData, when given, takes the place of the data stored on the observable.
   */
  def data: Option[String]         = fullData.orElse(observable.data)
  /**
   * Gives the data as Left when there is any, else the attachment as Right; callers need an
   * attachment whenever data is None, since attachment.get is used there.
   */
  def dataOrAttachment: Either[String, Attachment with Entity] = data.toLeft(attachment.get)
  /**
   * Only observables with an attachment have a size; for plain data it is None.
   */
  def size: Option[Long]           = attachment.map(_.size)
  def relatedId: EntityId          = observable.relatedId
}

case class ObservableType(name: String, isAttachment: Boolean)

object ObservableType extends HasModel {
  /**
   * Seed list of types: "file" is the only one whose values are attachments, and all the others
   * hold data.
   */
  val initialValues: Seq[ObservableType] = Seq(
    ObservableType("url", isAttachment = false),
    ObservableType("other", isAttachment = false),
    ObservableType("user-agent", isAttachment = false),
    ObservableType("regexp", isAttachment = false),
    ObservableType("mail-subject", isAttachment = false),
    ObservableType("registry", isAttachment = false),
    ObservableType("mail", isAttachment = false),
    ObservableType("autonomous-system", isAttachment = false),
    ObservableType("domain", isAttachment = false),
    ObservableType("ip", isAttachment = false),
    ObservableType("uri_path", isAttachment = false),
    ObservableType("filename", isAttachment = false),
    ObservableType("hash", isAttachment = false),
    ObservableType("file", isAttachment = true),
    ObservableType("fqdn", isAttachment = false),
    ObservableType("hostname", isAttachment = false)
  )
  /**
   * Names must be unique among ObservableType vertices.
   */
  val uniqueConstraints: Seq[String] = Seq("name")

  val model: Model.Vertex[ObservableType] = Model.vertex[ObservableType]
}

/** A hash of the content of an attachment, in hexadecimal */
case class Hash(value: String) {
  override def toString: String = value
}

object Hash {
  /**
   * A hash is written as a bare JSON string, "abc" rather than {"value":"abc"}, and the renderer
   * reuses this writer; the mapping stores the same string and wraps it back on read without
   * checking it.
   */
  implicit val writes: Writes[Hash]                   = Writes(h => JsString(h.value))
  implicit val renderer: Renderer.Aux[Hash, JsValue]   = Renderer.toJson[Hash, JsValue](h => Json.toJson(h))
  implicit val mapping: SingleMapping[Hash, String]   = SingleMapping[Hash, String](_.value, Hash(_))
}

/** A file stored in the storage of the program; attachmentId is the id of its content there */
case class Attachment(
    name: String,
    size: Long,
    contentType: String,
    hashes: Seq[Hash],
    attachmentId: String,
    access: Option[Access] = Some(HasAccess.defaultAccess),
    accessUsers: Set[String] = HasAccess.defaultAccessUsers,
    organisationIds: Set[EntityId] = Set.empty
) extends HasAccess
    with HasOrganisationIds

object Attachment extends HasModel {
  val model: Model.Vertex[Attachment] = Model.vertex[Attachment]
}

/** The content of the attachments of observables, by its hash, shared by the observables that have it */
case class AttachmentHash(data: String)

object AttachmentHash extends HasModel {
  /**
   * Uniqueness on data means one vertex for each distinct content string.
   */
  val uniqueConstraints: Seq[String]      = Seq("data")
  val model: Model.Vertex[AttachmentHash] = Model.vertex[AttachmentHash]
}

case class ObservableAttachment()
object ObservableAttachment extends HasModel { val model: Model.Edge[ObservableAttachment] = Model.edge[ObservableAttachment] }

case class ObservableAttachmentHash()
object ObservableAttachmentHash extends HasModel { val model: Model.Edge[ObservableAttachmentHash] = Model.edge[ObservableAttachmentHash] }


case class ObservableReportTag()
object ObservableReportTag extends HasModel { val model: Model.Edge[ObservableReportTag] = Model.edge[ObservableReportTag] }

case class ShareObservable()
object ShareObservable extends HasModel { val model: Model.Edge[ShareObservable] = Model.edge[ShareObservable] }

case class UserTemporaryAttachment()
object UserTemporaryAttachment extends HasModel { val model: Model.Edge[UserTemporaryAttachment] = Model.edge[UserTemporaryAttachment] }

case class OrganisationAttachment()
object OrganisationAttachment extends HasModel { val model: Model.Edge[OrganisationAttachment] = Model.edge[OrganisationAttachment] }


case class AlertAttachment()
object AlertAttachment extends HasModel { val model: Model.Edge[AlertAttachment] = Model.edge[AlertAttachment] }

case class LogAttachment()
object LogAttachment extends HasModel { val model: Model.Edge[LogAttachment] = Model.edge[LogAttachment] }
