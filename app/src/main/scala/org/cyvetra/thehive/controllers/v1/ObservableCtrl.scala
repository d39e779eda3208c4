/*
 * HTTP actions over observables: creation in a case or in an alert, reading, updating one or many,
 * deletion and retyping every observable of a type, plus the definitions the query API uses
 * (initial, page, output, get, and steps to case, alert, attachments and shares). Creation
 * resolves the type, then hands the work to ObservableUtils. Both single and bulk updates go
 * through updateObservable, which checks the permission and refuses a change across the file and
 * non-file kinds. It then applies the patch through modelUpdater, whose tag fields are written by
 * changeTags. Writes run in authTransaction and reads in authRoTransaction.
 */
package org.cyvetra.thehive.controllers.v1

import org.cyvetra.scalligraph.auth.AuthContext
import org.cyvetra.scalligraph.controllers.{ActionWrapper, AuthCallableAction, BaseCtrl, ModelUpdater, ModelUpdaterBuilder}
import org.cyvetra.scalligraph.models.{Database, Entity, UpdateOrDelete}
import org.cyvetra.scalligraph.query.{ParamQuery, PublicProperties, Query, RangeQuery}
import org.cyvetra.scalligraph.services.config.HttpContextConfig
import org.cyvetra.scalligraph.traversal.{Graph, Traversal}
import org.cyvetra.scalligraph.{BadRequestError, EntityIdOrName, EntityIdOrNameQueryParam, EntityName, RichSeq}
import org.cyvetra.thehive.CapabilityEndpoint
import org.cyvetra.thehive.controllers.v1.Conversion._
import org.cyvetra.thehive.dto.Permissions
import org.cyvetra.thehive.dto.v1.{InputCreateObservable, InputUpdateObservable, OutputObservable}
import org.cyvetra.thehive.endpoints.v1.{ObservableEndpoints, WithIds}
import org.cyvetra.thehive.models._
import org.cyvetra.thehive.services.{AlertSrv, CaseSrv, ObservableSrv, ObservableTypeSrv, TheHiveOpsNoDeps}
import play.api.libs.json.{JsObject, Json}

import scala.util.{Failure, Success, Try}

/** The observables of the cases and of the alerts */
class ObservableCtrl(
    withEndpoint: CapabilityEndpoint,
    properties: Properties,
    db: Database,
    observableSrv: ObservableSrv,
    observableTypeSrv: ObservableTypeSrv,
    caseSrv: CaseSrv,
    alertSrv: AlertSrv,
    observableUtils: ObservableUtils,
    implicit val httpContextConfig: HttpContextConfig
) extends BaseCtrl
    with QueryableCtrl
    with TheHiveOpsNoDeps {

  override lazy val actions: Seq[ActionWrapper[_, _]] = Seq(createInCase, createInAlert, get, update, bulkUpdate, delete, updateAllTypes)

  override val entityName: String  = "observable"
  override val initialQuery: Query = Query.init(observableSrv)
  override def pageQuery: ParamQuery[_] =
    Query.page[OutputParam, Traversal.V[Observable]] {
      // With "total" in extraData the range also reports the count, and each observable in the
      // range is rendered as a rich observable.
      case OutputParam(from, to, extraData) => RangeQuery(from, to, extraData.contains("total"))((traversal, _) => traversal.richObservable)
    }
  override val outputQuery: Query = Query.output[RichObservable, Traversal.V[Observable]](_.richObservable)
  /**
   * The match is narrowed to observables visible to the caller, so an id the caller can't see
   * gives an empty result.
   */
  override val getQuery: ParamQuery[EntityIdOrNameQueryParam] = Query.initWithParam[EntityIdOrNameQueryParam, Traversal.V[Observable]](
    "getObservable",
    (idOrNameParam, graph, authContext) => observableSrv.get(idOrNameParam.idOrName)(graph).visible(authContext)
  )
  override val publicProperties: PublicProperties = properties.observable
  override def extraQueries: Seq[ParamQuery[_]] =
    Seq(
      Query[Traversal.V[Observable], Traversal.V[Case]]("case", (observables, authContext) => observables.`case`.visible(authContext)),
      Query[Traversal.V[Observable], Traversal.V[Alert]]("alert", (observables, authContext) => observables.alert.visible(authContext)),
      Query[Traversal.V[Observable], Traversal.V[Attachment]]("attachments", (observables, _) => observables.attachments),
      Query[Traversal.V[Observable], Traversal.V[Share]]("shares", (observables, _) => observables.shares)
    )

  /**
   * The body is the case id or name, the input and the optional dataType query parameter, and the
   * result has one output per observable actually created.
   */
  val createInCase: AuthCallableAction[(EntityIdOrName, InputCreateObservable, Option[String]), Seq[OutputObservable]] =
    withEndpoint(ObservableEndpoints.createInCase)
      .authTransaction(db) { implicit request => implicit graph =>
        val (caseId, input, dataType) = request.body
        for {
          // A missing case and a case without the manageObservable permission both fail here,
          // before the type is looked up.
          caze        <- caseSrv.get(caseId).can(Permissions.manageObservable).getOrFail("Case")
          tpe         <- observableUtils.observableType(input, dataType)
          observables <- observableUtils.observablesInCase(caze, input, tpe)
        } yield observables.map(_.toOutput)
      }

  val createInAlert: AuthCallableAction[(EntityIdOrName, InputCreateObservable, Option[String]), Seq[OutputObservable]] =
    withEndpoint(ObservableEndpoints.createInAlert)
      .authTransaction(db) { implicit request => implicit graph =>
        val (alertId, input, dataType) = request.body
        for {
          // As for cases, the alert must exist and allow manageObservable before any observable is
          // built.
          alert       <- alertSrv.get(alertId).can(Permissions.manageObservable).getOrFail("Alert")
          tpe         <- observableUtils.observableType(input, dataType)
          observables <- observableUtils.observablesInAlert(alert, input, tpe)
        } yield observables.map(_.toOutput)
      }

  val get: AuthCallableAction[EntityIdOrName, OutputObservable] =
    withEndpoint(ObservableEndpoints.get)
      .authRoTransaction(db) { implicit request => implicit graph =>
        // Reading requires only visibility, not the manageObservable permission.
        observableSrv.get(request.body).visible.richObservable.getOrFail("Observable").map(_.toOutput)
      }

  /**
   * Shared by update and bulkUpdate, so the same permission and type checks hold for one id or
   * many.
   */
  private def updateObservable(id: EntityIdOrName, patch: InputUpdateObservable)(implicit graph: Graph, authContext: AuthContext): Try[Unit] =
    for {
      observable <- observableSrv.get(id).can(Permissions.manageObservable).getOrFail("Observable")
      // A patch without dataType skips the check. Otherwise the new and current types must both
      // exist and agree on isAttachment: ip to domain passes, ip to file fails with a
      // BadRequestError.
      _ <- patch.dataType.fold[Try[Unit]](Success(())) { dataType =>
        observableTypeSrv.getOrFail(EntityName(dataType.value)).flatMap { tpe =>
          observableTypeSrv.getOrFail(EntityName(observable.dataType)).flatMap { current =>
            if (current.isAttachment == tpe.isAttachment) Success(())
            else Failure(BadRequestError(s"The type of the observable can't change from ${current.name} to ${tpe.name}"))
          }
        }
      }
      // Runs only after every check above has passed; the new dataType itself is written by
      // modelUpdater's dataType field.
      _ <- observableSrv.update(observable, modelUpdater.fromPatch(patch))
    } yield ()

  val update: AuthCallableAction[(EntityIdOrName, InputUpdateObservable), Unit] =
    withEndpoint(ObservableEndpoints.update)
      .authTransaction(db) { implicit request => implicit graph =>
        updateObservable(request.body._1, request.body._2)
      }

  val bulkUpdate: AuthCallableAction[WithIds[InputUpdateObservable], Unit] =
    withEndpoint(ObservableEndpoints.bulkUpdate)
      .authTransaction(db) { implicit request => implicit graph =>
        // Each id receives the same patch through updateObservable, and the per-id units are
        // dropped from the result.
        request.body.ids.toTry(updateObservable(_, request.body.value)).map(_ => ())
      }

  val delete: AuthCallableAction[EntityIdOrName, Unit] =
    withEndpoint(ObservableEndpoints.delete)
      .authTransaction(db) { implicit request => implicit graph =>
        // Deletion needs the manageObservable permission on the observable, like an update.
        observableSrv.get(request.body).can(Permissions.manageObservable).getOrFail("Observable").flatMap(observableSrv.delete).map(_ => ())
      }

  /** Gives all the observables of a type another type, of the same kind (file or not) */
  val updateAllTypes: AuthCallableAction[(EntityIdOrName, EntityIdOrName), Unit] =
    // The body is the source type and the target type. Both must exist and be of the same kind
    // (file or not). The rewrite in the yield runs only after those checks, and it starts from all
    // observables, not only the visible ones, setting dataType to the target name wherever it
    // equals the source name.
    withEndpoint(ObservableEndpoints.updateAllTypes)
      .authTransaction(db) { implicit request => implicit graph =>
        for {
          from <- observableTypeSrv.getOrFail(request.body._1)
          to   <- observableTypeSrv.getOrFail(request.body._2)
          _ <-
            if (from.isAttachment == to.isAttachment) Success(())
            else Failure(BadRequestError(s"The observables of type ${from.name} can't have the type ${to.name}"))
        } yield observableSrv.startTraversal.has(_.dataType, from.name).update(_.dataType, to.name).iterate()
      }

  /**
   * Carries an Update through f and keeps Delete unchanged; None stays None, so a field absent
   * from the patch is left alone. It is used for message.
   */
  private def updateOrDelete[A, B](value: Option[UpdateOrDelete[A]])(f: A => B): Option[UpdateOrDelete[B]] =
    value.map {
      case UpdateOrDelete.Update(v) => UpdateOrDelete.Update(f(v))
      case UpdateOrDelete.Delete    => UpdateOrDelete.Delete
    }

  /**
   * Creates the tags as free tags of the current organisation, then writes the full list on the
   * vertex. The list given replaces the stored one, and the returned object is the change reported
   * for the field.
   */
  private def changeTags(observable: Observable with Entity, graph: Graph, tags: Seq[String])(implicit authContext: AuthContext): Try[JsObject] =
    observableSrv.tagSrv.createFreeTags(observableSrv.organisationSrv.currentId(graph, authContext), tags)(graph, authContext).map { _ =>
      graph.V[Observable](observable._id).update(_.tags, tags).iterate()
      Json.obj("tags" -> tags)
    }

  /**
   * tags replaces the whole list, while addTags and removeTags start from the observable's current
   * tags. With stored [a, b], addTags {b, c} gives [a, b, c] through distinct, and removeTags {a}
   * gives [b].
   */
  private lazy val modelUpdater: ModelUpdater[Observable, InputUpdateObservable] =
    ModelUpdaterBuilder[Observable, InputUpdateObservable]()
      .withUpdateField(_.dataType.map(_.value), _.dataType)
      .withUpdateField(p => updateOrDelete(p.message)(_.value), _.message)
      .withUpdateField(_.tlp.map(_.value), _.tlp)
      .withUpdateField(_.pap.map(_.value), _.pap)
      .withUpdateField(_.ioc, _.ioc)
      .withUpdateField(_.sighted, _.sighted)
      .withUpdateField(_.sightedAt, _.sightedAt)
      .withUpdateField(_.ignoreSimilarity, _.ignoreSimilarity)
      .withUpdateCustomFromOption[Set[String]](_.tags.map(_.map(_.value)), "tags", (tags, o, graph, authContext) => changeTags(o, graph, tags.toSeq)(authContext))
      .withUpdateCustomFromOption[Set[String]](_.addTags.map(_.map(_.value)), "addTags", (tags, o, graph, authContext) => changeTags(o, graph, (o.tags ++ tags).distinct)(authContext))
      .withUpdateCustomFromOption[Set[String]](_.removeTags.map(_.map(_.value)), "removeTags", (tags, o, graph, authContext) => changeTags(o, graph, o.tags.filterNot(tags.contains))(authContext))
      .build
}

