package org.cyvetra.thehive.controllers.v1

import org.cyvetra.scalligraph.auth.AuthContext
import org.cyvetra.scalligraph.controllers.FFile
import org.cyvetra.scalligraph.models.Entity
import org.cyvetra.scalligraph.traversal.{Graph, Traversal}
import org.cyvetra.scalligraph.traversal.TraversalOps._
import org.cyvetra.scalligraph.{BadRequestError, CreateError, EntityId}
import org.cyvetra.thehive.controllers.TapirUtils.PartOps
import org.cyvetra.thehive.controllers.v1.Conversion._
import org.cyvetra.thehive.dto.v1.InputCreateObservable
import org.cyvetra.thehive.models.{Alert, Case, Observable, ObservableType, RichObservable}
import org.cyvetra.thehive.services.{AlertSrv, AttachmentSrv, CaseSrv, HasAccess}

import java.util.Base64
import scala.util.{Failure, Success, Try}

/**
 * The creation of the observables of the cases and the alerts. One input gives an observable for
 * each of its values, files and attachments; the values of a file type are files given as data
 * ("name;contentType;base64 content").
 */
class ObservableUtils(attachmentSrv: AttachmentSrv, alertSrv: AlertSrv, caseSrv: CaseSrv) {

  /** An observable that already exists (CreateError) is not created again: None */
  def recoverCreateErrors(creation: Try[RichObservable]): Try[Option[RichObservable]] =
    creation.map(Some(_)).recover { case _: CreateError => None }

  /**
   * One observable from several inputs of the same data: the tags of all, the strongest TLP and
   * PAP, IOC or sighted if one is, and their distinct messages.
   */
  def mergeDuplicateObservable(observables: Seq[Observable]): Observable =
    observables.reduceOption { (a, b) =>
      a.copy(
        message = (a.message.toSeq ++ b.message.toSeq).distinct.reduceOption(_ + "\n\n" + _),
        tlp = a.tlp.max(b.tlp),
        pap = a.pap.max(b.pap),
        ioc = a.ioc || b.ioc,
        sighted = a.sighted || b.sighted,
        sightedAt = a.sightedAt.orElse(b.sightedAt),
        ignoreSimilarity = (a.ignoreSimilarity ++ b.ignoreSimilarity).reduceOption(_ || _),
        tags = (a.tags ++ b.tags).distinct
      )
    }.getOrElse(throw BadRequestError("No observable to create"))

  /** The observable of the file, stored with the access of the case */
  def observableFromFile(caze: Case with Entity, file: FFile, observable: Observable)(implicit
      graph: Graph,
      authContext: AuthContext
  ): Try[Option[RichObservable]] =
    attachmentSrv
      .create(file, caze.accessWithDefault, caze.accessUsers)
      .flatMap(attachment => recoverCreateErrors(caseSrv.createObservable(caze, observable, attachment)))

  def observablesFromSimpleData(caze: Case with Entity, data: String, observable: Observable)(implicit
      graph: Graph,
      authContext: AuthContext
  ): Try[Option[RichObservable]] =
    recoverCreateErrors(caseSrv.createObservable(caze, observable, data))

  /** The observable of a file given as data: its name, its content type and its content in base64 */
  def observablesFromDataFile(caze: Case with Entity, dataArray: Array[String], observable: Observable)(implicit
      graph: Graph,
      authContext: AuthContext
  ): Try[Option[RichObservable]] =
    for {
      (name, contentType, content) <- ObservableUtils.parseDataFile(dataArray)
      attachment                   <- attachmentSrv.create(name, contentType, content, caze.accessWithDefault, caze.accessUsers)
      created                      <- recoverCreateErrors(caseSrv.createObservable(caze, observable, attachment))
    } yield created

  /** The observable type of the input: its dataType, else the query parameter, else "file" if it has files */
  def observableType(input: InputCreateObservable, dataTypeParam: Option[String])(implicit graph: Graph): Try[ObservableType with Entity] =
    input
      .getDataType(dataTypeParam)
      .fold[Try[ObservableType with Entity]](Failure(BadRequestError("The data type of the observable is missing")))(name =>
        graph.V[ObservableType]().has(_.name, name).getOrFail("ObservableType")
      )

  private def created(results: Seq[Try[Option[RichObservable]]]): Try[Seq[RichObservable]] = {
    val observables = results.collect { case Success(Some(o)) => o }
    results.collectFirst { case Failure(error) => error } match {
      case Some(error) if observables.isEmpty => Failure(error)
      case _                                  => Success(observables)
    }
  }

  /** Creates the observables of the input in the case; an input with nothing to create is refused */
  def observablesInCase(caze: Case with Entity, input: InputCreateObservable, observableType: ObservableType with Entity)(implicit
      graph: Graph,
      authContext: AuthContext
  ): Try[Seq[RichObservable]] = {
    val observable = input.toObservable(observableType).copy(access = caze.access, accessUsers = caze.accessUsers)
    val values     = input.data.values.map(_.value).filterNot(_.trim.isEmpty)
    val results =
      if (observableType.isAttachment)
        input.attachment.files.map(part => observableFromFile(caze, part.toFFile, observable)) ++
          input.attachment.attachments.map { a =>
            attachmentSrv
              .duplicate(a.name.value, a.contentType.value, a.id.value, caze.accessWithDefault, caze.accessUsers)
              .flatMap(attachment => recoverCreateErrors(caseSrv.createObservable(caze, observable, attachment)))
          } ++
          values.map(value => observablesFromDataFile(caze, value.split(';'), observable))
      else values.map(value => observablesFromSimpleData(caze, value, observable))
    if (results.isEmpty) Failure(BadRequestError("The observable has no data")) else created(results)
  }

  /** Creates the observables of the input in the alert; one that the alert already has is an error */
  def observablesInAlert(alert: Alert with Entity, input: InputCreateObservable, observableType: ObservableType with Entity)(implicit
      graph: Graph,
      authContext: AuthContext
  ): Try[Seq[RichObservable]] = {
    val observable = input.toObservable(observableType)
    val values     = input.data.values.map(_.value).filterNot(_.trim.isEmpty)
    val results: Seq[Try[RichObservable]] =
      if (observableType.isAttachment)
        input.attachment.files.map(part => alertSrv.createObservable(alert, observable, part.toFFile)) ++
          input.attachment.attachments.map { a =>
            attachmentSrv.duplicate(a.name.value, a.contentType.value, a.id.value).flatMap(alertSrv.createObservable(alert, observable, _))
          } ++
          values.map { value =>
            ObservableUtils
              .parseDataFile(value.split(';'))
              .flatMap { case (name, contentType, content) => attachmentSrv.create(name, contentType, content, HasAccess.defaultAccess, HasAccess.defaultAccessUsers) }
              .flatMap(alertSrv.createObservable(alert, observable, _))
          }
      else values.map(value => alertSrv.createObservable(alert, observable, value))
    if (results.isEmpty) Failure(BadRequestError("The observable has no data")) else created(results.map(_.map(Some(_))))
  }

  /** The observables (not ignored by the similarity) that the visible case or alert otherId also has, 100 at most */
  def sharedWith(observables: Traversal.V[Observable], otherId: EntityId)(implicit graph: Graph, authContext: AuthContext): Seq[RichObservable] = {
    import org.cyvetra.thehive.services.TheHiveOpsNoDeps._
    def key(observable: RichObservable): (String, String) =
      observable.dataType -> observable.data.getOrElse(observable.attachment.fold("")(a => s"attachment:${a.attachmentId}"))
    val others =
      if (caseSrv.startTraversal.getByIds(otherId).visible.exists()) caseSrv.startTraversal.getByIds(otherId).visible.observables
      else alertSrv.startTraversal.getByIds(otherId).visible.observables
    val otherKeys = others.richObservable.toSeq.map(key).toSet
    observables.richObservable.toSeq.filter(o => !o.ignoreSimilarity.contains(true) && otherKeys.contains(key(o))).take(100)
  }
}

object ObservableUtils {

  /** "name;contentType;base64 content", split on ';' */
  def parseDataFile(dataArray: Array[String]): Try[(String, String, Array[Byte])] =
    dataArray match {
      case Array(name, contentType, content) =>
        Try(Base64.getDecoder.decode(content.trim))
          .map((name.trim, contentType.trim, _))
          .orElse(Failure(BadRequestError(s"The content of the file $name is not in base64")))
      case _ => Failure(BadRequestError("A file given as data must be \"name;contentType;base64 content\""))
    }
}
