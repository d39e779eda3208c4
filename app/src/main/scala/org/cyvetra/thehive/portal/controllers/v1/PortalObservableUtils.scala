/*
 * Creates observables in a case from portal string observables and file inputs.
 * createObservablesInCase looks up the observable types it needs in one graph query and tags each
 * value, attachment or upload with its type and content. It groups equal type and content pairs
 * and creates one observable per group from a merged template. Each group's result comes back as
 * its own Try, so one failed creation leaves the others intact; an unknown data type fails the
 * whole call with NotFoundError.
 */
package org.cyvetra.thehive.portal.controllers.v1

import eu.timepit.refined.auto._
import org.apache.tinkerpop.gremlin.process.traversal.P
import org.cyvetra.scalligraph.auth.AuthContext
import org.cyvetra.scalligraph.controllers.FFile
import org.cyvetra.scalligraph.models.Entity
import org.cyvetra.scalligraph.traversal.Graph
import org.cyvetra.scalligraph.traversal.TraversalOps._
import org.cyvetra.scalligraph.{BadRequestError, NotFoundError}
import org.cyvetra.thehive.controllers.TapirUtils._
import org.cyvetra.thehive.controllers.v1.ObservableUtils
import org.cyvetra.thehive.models.{Case, Observable, ObservableType, RichObservable}
import org.cyvetra.thehive.portal.controllers.v1.PortalConversion._
import org.cyvetra.thehive.portal.dto.v1.{PortalInputAttachment, PortalInputCreateFile, PortalInputCreateObservable}
import org.cyvetra.thehive.services.{AttachmentSrv, CaseSrv, ObservableTypeSrv}
import shapeless.{:+:, CNil, Coproduct, Poly1}

import scala.util.{Failure, Success, Try}

class PortalObservableUtils(
    attachmentSrv: AttachmentSrv,
    caseSrv: CaseSrv,
    observableTypeSrv: ObservableTypeSrv,
    observableUtils: ObservableUtils
) {
  type ObservableTypeName = String
  /**
   * Coproduct of the four content shapes an input can yield; paired with the type name it is the
   * grouping key, and createRichObservables folds over it to choose a creation path.
   */
  private type AnyObservableContent  = PortalInputAttachment :+: FFile :+: String :+: Array[String] :+: CNil
  private case class ObservableWithType(typeName: String, content: AnyObservableContent, observable: Observable)

  def createObservablesInCase(
      caze: Case with Entity,
      inputObservables: Seq[PortalInputCreateObservable],
      inputFiles: Seq[PortalInputCreateFile]
  )(implicit graph: Graph, authContext: AuthContext): Try[Seq[Try[RichObservable]]] =
    // Empty input returns before any graph query is made.
    if (inputObservables.isEmpty && inputFiles.isEmpty)
      Success(Nil)
    else
      for {
        obsTypes <- tryGetObservableTypes(inputObservables, inputFiles)
        stringDataObservables = inputObservables.flatMap(bindObservableWithType(caze, _, obsTypes))
        fileObservables       = inputFiles.flatMap(bindFileObservableWithType(caze, _, obsTypes))
      } yield (stringDataObservables ++ fileObservables)
        // observables sharing the same type and content are merged into one
        .groupBy(o => (o.typeName, o.content))
        .map {
          // The type name is dropped because all members of a group share it; the group's
          // observables are merged into a single creation.
          case ((_, observableContent), duplicatedObservables) =>
            createRichObservables(caze, observableContent, duplicatedObservables)
        }
        .toSeq

  private def tryGetObservableTypes(
      inputObservables: Seq[PortalInputCreateObservable],
      inputFiles: Seq[PortalInputCreateFile]
  )(implicit graph: Graph): Try[Map[String, ObservableType with Entity]] =
    if (inputObservables.isEmpty && inputFiles.isEmpty)
      Success(Map.empty[String, ObservableType with Entity])
    else {
      // "file" is always requested because file inputs need it, and distinct makes the size check
      // count each name once, e.g. ip, domain, ip gives ip, domain, file, and two matches would
      // fail listing the missing name.
      val dataTypes = (inputObservables.map(_.dataType) :+ "file").distinct
      val foundTypes =
        observableTypeSrv.startTraversal.has(_.name, P.within(dataTypes: _*)).toSeq
      // groupBy with head keeps one type per name if the traversal returns several.
      if (dataTypes.size == foundTypes.size) Success(foundTypes.groupBy(_.name).view.mapValues(_.head).toMap)
      else Failure(NotFoundError("Data type not found: " + (dataTypes.toSet -- foundTypes.map(_.name)).mkString(",")))
    }

  private def bindObservableWithType(
      caze: Case with Entity,
      inputCreateObservable: PortalInputCreateObservable,
      obsTypes: Map[ObservableTypeName, ObservableType with Entity]
  )(implicit
      authContext: AuthContext
  ): Seq[ObservableWithType] = {

    // The dataType was among the names tryGetObservableTypes queried.
    val observableType = obsTypes(inputCreateObservable.dataType)
    val observable =
      inputCreateObservable.toObservable(observableType, caze.accessWithDefault, caze.accessUsers)
    // Blank or whitespace values are skipped; for attachment types a value is split on ';', so
    // "a;b" becomes Array("a", "b") and later goes to observablesFromDataFile.
    inputCreateObservable
      .data
      .values
      .filterNot(_.value.trim.isEmpty)
      .map {
        case str if observableType.isAttachment =>
          ObservableWithType(observableType.name, Coproduct[AnyObservableContent](str.value.split(';')), observable)
        case str =>
          ObservableWithType(observableType.name, Coproduct[AnyObservableContent](str.value), observable)
      }
  }

  private def bindFileObservableWithType(
      caze: Case with Entity,
      inputCreateFile: PortalInputCreateFile,
      obsTypes: Map[ObservableTypeName, ObservableType with Entity]
  )(implicit
      authContext: AuthContext
  ): Seq[ObservableWithType] = {
    // File inputs always use the "file" type, whatever data type they carry.
    val fileType = obsTypes("file")
    val observable =
      inputCreateFile.toObservable(fileType, caze.accessWithDefault, caze.accessUsers)

    // Stored attachments come first, then uploaded files, each as its own entry sharing one
    // observable template.
    inputCreateFile.attachment.attachments.map(a => ObservableWithType(fileType.name, Coproduct[AnyObservableContent](a), observable)) ++
      inputCreateFile.attachment.files.map(f => ObservableWithType(fileType.name, Coproduct[AnyObservableContent](f.toFFile), observable))
  }

  /**
   * Copies an existing attachment under the case's access settings, then creates the observable
   * from the copy; creation errors go through recoverCreateErrors.
   */
  private def observableFromInputAttachment(
      caze: Case with Entity,
      inputAttachment: PortalInputAttachment,
      observable: Observable
  )(implicit graph: Graph, authContext: AuthContext): Try[Option[RichObservable]] =
    for {
      attach <- attachmentSrv.duplicate(
        inputAttachment.name,
        inputAttachment.contentType,
        inputAttachment.id,
        caze.accessWithDefault,
        caze.accessUsers
      )
      obs <- observableUtils.recoverCreateErrors(caseSrv.createObservable(caze, observable, attach))
    } yield obs

  private def createRichObservables(
      caze: Case with Entity,
      observableContent: AnyObservableContent,
      obsWithType: Seq[ObservableWithType]
  )(implicit graph: Graph, authContext: AuthContext): Try[RichObservable] = {
    // Observables that fell into the same group are merged into one template before anything is
    // created.
    val mergedObservable = observableUtils.mergeDuplicateObservable(obsWithType.map(_.observable))

    // Picks the creation function by content shape at compile time; each branch returns
    // Try[Option[RichObservable]].
    object ObservableCreator extends Poly1 {
      implicit val fromFile: Case.Aux[FFile, Try[Option[RichObservable]]] =
        at[FFile](ffile => observableUtils.observableFromFile(caze, ffile, mergedObservable))

      implicit val fromAttachment: Case.Aux[PortalInputAttachment, Try[Option[RichObservable]]] =
        at[PortalInputAttachment](attachment => observableFromInputAttachment(caze, attachment, mergedObservable))

      implicit val fromString: Case.Aux[String, Try[Option[RichObservable]]] =
        at[String](data => observableUtils.observablesFromSimpleData(caze, data, mergedObservable))

      implicit val fromDataArray: Case.Aux[Array[String], Try[Option[RichObservable]]] =
        at[Array[String]](dataArray => observableUtils.observablesFromDataFile(caze, dataArray, mergedObservable))
    }
    observableContent
      .fold(ObservableCreator)
      .flatMap {
        // A None result becomes a BadRequestError, so each group ends in either an observable or a
        // failure.
        case None          => Failure(BadRequestError(s"Could not create Observable with content $observableContent"))
        case Some(richObs) => Success(richObs)
      }
  }
}
