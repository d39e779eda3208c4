/*
 * Creates, updates and deletes observables and links them to cases, alerts, attachments and
 * content hashes, with an audit entry for each change. Every creation goes through the private
 * create, which checks the data against the observable type and adds any missing free tags before
 * writing. createInCase then applies the case shares and createInAlert adds the alert edge, while
 * createObservablesInCase batches many inputs into transactions it opens itself. ObservableTypeSrv
 * keeps the types, whose names are unique.
 */
package org.cyvetra.thehive.services

import org.cyvetra.scalligraph.auth.AuthContext
import org.cyvetra.scalligraph.controllers.FFile
import org.cyvetra.scalligraph.models.{Database, Entity}
import org.cyvetra.scalligraph.query.{AndFilter, InputFilter, PropertyUpdater}
import org.cyvetra.scalligraph.services.{DedupCheck, EdgeSrv, VertexSrv, VisibilityFilter}
import org.cyvetra.scalligraph.traversal.{Graph, Traversal}
import org.cyvetra.scalligraph.{BadRequestError, CreateError, EntityIdOrName, EntityName, ErrorHandler, RichSeq}
import org.cyvetra.thehive.dto.Scopes
import org.cyvetra.thehive.models._
import org.cyvetra.thehive.services.audits.AuditSrv
import play.api.cache.SyncCacheApi
import play.api.libs.json.{JsObject, JsValue, Json}

import scala.util.{Failure, Success, Try}

/** An attachment already stored, to use in an observable */
case class ObservableNameTypeId(name: String, contentType: String, id: String)

/**
 * The observables of the cases (shared as their tasks are) and of the alerts. The data of an
 * observable is a value, or a file whose content is also kept by its hash, so that observables with
 * the same content are found similar.
 */
class ObservableSrv(
    override val organisationSrv: OrganisationSrv,
    override val customFieldSrv: CustomFieldSrv,
    observableTypeSrv: ObservableTypeSrv,
    attachmentSrv: AttachmentSrv,
    attachmentHashSrv: AttachmentHashSrv,
    shareSrv: ShareSrv,
    auditSrv: AuditSrv,
    db: Database,
    val tagSrv: TagSrv
) extends VertexSrv[Observable]
    with VisibilityFilter
    with TheHiveOps {
  val observableAttachmentSrv     = new EdgeSrv[ObservableAttachment, Observable, Attachment]
  val observableAttachmentHashSrv = new EdgeSrv[ObservableAttachmentHash, Observable, AttachmentHash]
  val alertObservableSrv          = new EdgeSrv[AlertObservable, Alert, Observable]

  override def visibleFilter(implicit graph: Graph, authContext: AuthContext): InputFilter =
    // Both parts must pass: the access filter for the user, which is told whether the user has the
    // portal scope, and the filter for the current organisation.
    AndFilter(
      HasAccess.visibleFilterForAccess(authContext.userId, authContext.hasScope(Scopes.Portal)),
      HasOrganisationIds.visibleFilterForOrganisation(organisationSrv.currentId)
    )

  /** Creates the observable of a value or of an attachment, if its type fits */
  private def create(observable: Observable, data: Either[String, Attachment with Entity])(implicit
      graph: Graph,
      authContext: AuthContext
  ): Try[RichObservable] =
    // The type is found by the observable's dataType, and an unknown type fails before any write.
    observableTypeSrv.getOrFail(EntityName(observable.dataType)).flatMap {
      case tpe if tpe.isAttachment && data.isLeft    => Failure(BadRequestError(s"An observable of type ${tpe.name} must be a file"))
      case tpe if !tpe.isAttachment && data.isRight  => Failure(BadRequestError(s"An observable of type ${tpe.name} can't be a file"))
      // Only a value can be blank, and a value made only of spaces counts as empty.
      case _ if data.left.exists(_.trim.isEmpty)     => Failure(BadRequestError("The data of an observable can't be empty"))
      case _ =>
        // Free tags are created before the observable, so a tag that can't be created stops the
        // creation.
        tagSrv.createFreeTags(organisationSrv.currentId, observable.tags).flatMap(_ => data match {
          // Each branch sets one of data and attachmentId and clears the other, whatever the input
          // held.
          case Left(value) => createEntity(observable.copy(data = Some(value), attachmentId = None)).map(o => RichObservable(o, None, None, None, Nil))
          case Right(attachment) =>
            for {
              created <- createEntity(observable.copy(data = None, attachmentId = Some(attachment.attachmentId)))
              _       <- observableAttachmentSrv.create(ObservableAttachment(), created, attachment)
              // One hash vertex is made for each hash of the attachment and then linked, and a
              // failure at any step stops the steps after it.
              hashes  <- attachment.hashes.toTry(hash => attachmentHashSrv.create(AttachmentHash(hash.value)))
              _       <- hashes.toTry(hash => observableAttachmentHashSrv.create(ObservableAttachmentHash(), created, hash))
            } yield RichObservable(created, Some(attachment), None, None, Nil)
        })
    }

  private def auditDetails(observable: RichObservable): JsObject =
    // Only the attachment's name is recorded, not its content.
    Json.obj("dataType" -> observable.dataType, "data" -> observable.data, "attachment" -> observable.attachment.map(_.name))

  /** Creates the observable in the case, shared as the rules of the shares of the case say */
  def createInCase(caze: Case with Entity, observable: Observable, data: Either[String, Attachment with Entity])(implicit
      graph: Graph,
      authContext: AuthContext
  ): Try[RichObservable] = {
    // The automatic shares are read before the observable exists and applied once it has been
    // created.
    val shares = shareSrv.autoShares(caze, forTasks = false)
    for {
      // The observable takes the case's id and organisations, and the case's access when it has
      // none of its own. Its access users are added to the case's.
      richObservable <- create(
        observable.copy(
          relatedId = caze._id,
          organisationIds = caze.organisationIds,
          access = observable.access.orElse(caze.access),
          accessUsers = observable.accessUsers ++ caze.accessUsers
        ),
        data
      )
      _ <- shareSrv.addObservableShares(richObservable.observable, shares)
      _ <- auditSrv.observable.create(richObservable.observable, caze, auditDetails(richObservable))
    } yield richObservable
  }

  def createInAlert(alert: Alert with Entity, observable: Observable, data: Either[String, Attachment with Entity])(implicit
      graph: Graph,
      authContext: AuthContext
  ): Try[RichObservable] =
    if (data.left.exists(value => alertTraversal(alert).observables.has(_.dataType, observable.dataType).hasEq(_.data, value).exists()))
      // Only values are checked, by type and exact data; files are not checked.
      Failure(CreateError(s"Observable ${data.left.getOrElse("")} already exists in the alert"))
    else
      for {
        // An alert observable belongs to the alert's single organisation.
        richObservable <- create(observable.copy(relatedId = alert._id, organisationIds = Set(alert.organisationId)), data)
        _              <- alertObservableSrv.create(AlertObservable(), alert, richObservable.observable)
        _              <- auditSrv.observableInAlert.create(richObservable.observable, alert, auditDetails(richObservable))
      } yield richObservable

  private def alertTraversal(alert: Alert with Entity)(implicit graph: Graph): Traversal.V[Alert] = graph.V[Alert](alert._id)

  /**
   * Creates the observables of the values, files and attachments in the case, each transaction
   * holding at most maxByTransaction of them. When skipExisting, a value already in the case is
   * reported as a failure instead of being created again. Gives the failures (as their JSON error)
   * and the observables created.
   */
  def createObservablesInCase(
      observable: Observable,
      files: Seq[FFile],
      attachments: Seq[ObservableNameTypeId],
      values: Seq[String],
      caze: Case with Entity,
      observableType: ObservableType with Entity,
      maxByTransaction: Int,
      skipExisting: Boolean
  )(implicit authContext: AuthContext): (Seq[JsValue], Seq[RichObservable]) = {
    // Each input is paired with the JSON naming it in a failure report and with a function that
    // creates it in a given graph, so the same creation can run first in a batch and then alone.
    type Creation = Graph => Try[RichObservable]
    val fromValues: Seq[(JsValue, Creation)] = values.map { value =>
      Json.obj("data" -> value) -> { (graph: Graph) =>
        implicit val g: Graph = graph
        // With skipExisting, a value of the same type already among the case's observables is
        // reported as a failure rather than created again.
        if (skipExisting && graph.V[Case](caze._id).allObservables.has(_.dataType, observableType.name).hasEq(_.data, value).exists())
          Failure(CreateError(s"Observable $value already exists in case #${caze.number}"))
        else createInCase(caze, observable.copy(dataType = observableType.name), Left(value))
      }
    }
    val fromFiles: Seq[(JsValue, Creation)] = files.map { file =>
      Json.obj("filename" -> file.filename) -> { (graph: Graph) =>
        implicit val g: Graph = graph
        // The file is stored inside the creation, so a retry runs the store again in the new
        // transaction.
        attachmentSrv.create(file).flatMap(a => createInCase(caze, observable.copy(dataType = observableType.name), Right(a)))
      }
    }
    val fromAttachments: Seq[(JsValue, Creation)] = attachments.map { attachment =>
      Json.obj("attachment" -> attachment.name) -> { (graph: Graph) =>
        implicit val g: Graph = graph
        // The stored attachment is obtained through duplicate from its name, content type and id.
        attachmentSrv
          .duplicate(attachment.name, attachment.contentType, attachment.id)
          .flatMap(a => createInCase(caze, observable.copy(dataType = observableType.name), Right(a)))
      }
    }
    (fromValues ++ fromFiles ++ fromAttachments)
      .grouped(maxByTransaction.max(1))
      .flatMap { group =>
        // Group sizes below 1 count as 1. A group shares one transaction, and its first failure
        // makes the whole transaction fail. Every item of that group is then run again in its own
        // transaction. Example: maxByTransaction 3 and five values whose fourth already exists:
        // the first three commit together, the group of two fails, and on retry the fourth fails
        // while the fifth is created.
        db.tryTransaction { graph =>
          val results = group.map { case (input, creation) => input -> creation(graph) }
          results
            .collectFirst { case (_, Failure(error)) => Failure(error) }
            .getOrElse[Try[Seq[(JsValue, Try[RichObservable])]]](Success(results))
        }.fold(_ => group.map { case (input, creation) => input -> db.tryTransaction(creation) }, identity)
      }
      .foldLeft((Seq.empty[JsValue], Seq.empty[RichObservable])) {
        // Results keep input order: values, then files, then attachments.
        case ((failures, successes), (_, Success(created))) => (failures, successes :+ created)
        // A failure is reported as the error's JSON body with the input added under object.
        case ((failures, successes), (input, Failure(error))) =>
          (failures :+ (ErrorHandler.toErrorResult(error)._2.as[JsObject] ++ Json.obj("object" -> input)), successes)
      }
  }

  def update(observable: Observable with Entity, propertyUpdaters: Seq[PropertyUpdater])(implicit
      graph: Graph,
      authContext: AuthContext
  ): Try[Observable with Entity] =
    for {
      (traversal, details) <- update(get(observable), propertyUpdaters)
      updated              <- traversal.getOrFail("Observable")
      // An observable in a case is audited with the case. Otherwise its alert is looked up, and an
      // observable with neither fails here.
      _ <- get(updated).`case`.headOption().fold(get(updated).alert.getOrFail("Alert").flatMap(auditSrv.observableInAlert.update(updated, _, details)))(
        auditSrv.observable.update(updated, _, details)
      )
    } yield updated

  override def delete(observable: Observable with Entity)(implicit graph: Graph, authContext: AuthContext): Try[Boolean] =
    for {
      // The audit runs first, while the case or alert link can still be followed.
      _ <- get(observable).`case`.headOption().fold(get(observable).alert.getOrFail("Alert").flatMap(auditSrv.observableInAlert.delete(observable, _)))(
        auditSrv.observable.delete(observable, _)
      )
    } yield get(observable).remove() > 0
}

class ObservableTypeSrv(auditSrv: AuditSrv) extends VertexSrv[ObservableType] with TheHiveOpsNoDeps {
  override def getByName(name: String)(implicit graph: Graph): Traversal.V[ObservableType] = startTraversal.getByName(name)

  def create(observableType: ObservableType)(implicit graph: Graph, authContext: AuthContext): Try[ObservableType with Entity] =
    // Type names are unique.
    if (startTraversal.getByName(observableType.name).exists()) Failure(CreateError(s"Observable type ${observableType.name} already exists"))
    else createEntity(observableType)

  def isUsed(idOrName: EntityIdOrName)(implicit graph: Graph): Boolean =
    // False for an unknown type; otherwise true when any observable has this type's name as its
    // dataType.
    get(idOrName).value(_.name).headOption().exists(name => graph.V[Observable]().has(_.dataType, name).exists())
}

/**
 * Runs the library's DedupCheck on observable types with the given database, type service and
 * cache.
 */
class ObservableTypeIntegrityCheck(override val db: Database, override val service: ObservableTypeSrv, override val cache: SyncCacheApi)
    extends DedupCheck[ObservableType]
