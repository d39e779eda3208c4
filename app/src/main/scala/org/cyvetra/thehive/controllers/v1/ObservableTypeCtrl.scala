/*
 * HTTP actions and query definitions for observable types: reading, creation, deletion and an
 * update that only checks that the type exists. Types are found by id or name with no visibility
 * filter. Deletion is refused while observables still use the type, and creation treats a type as
 * non-file unless the input says otherwise.
 */
package org.cyvetra.thehive.controllers.v1

import org.cyvetra.scalligraph.controllers.{ActionWrapper, AuthCallableAction, BaseCtrl}
import org.cyvetra.scalligraph.models.{Database, Entity, UMapping}
import org.cyvetra.scalligraph.query.{ParamQuery, PublicProperties, PublicPropertyListBuilder, Query, RangeQuery}
import org.cyvetra.scalligraph.traversal.Traversal
import org.cyvetra.scalligraph.{BadRequestError, EntityIdOrName, EntityIdOrNameQueryParam}
import org.cyvetra.thehive.CapabilityEndpoint
import org.cyvetra.thehive.controllers.v1.Conversion._
import org.cyvetra.thehive.dto.v1.{InputObservableType, InputUpdateObservableType, OutputObservableType}
import org.cyvetra.thehive.endpoints.v1.ObservableTypeEndpoints
import org.cyvetra.thehive.models.ObservableType
import org.cyvetra.thehive.services.{ObservableTypeSrv, SearchSrv, TheHiveOpsNoDeps}

import scala.util.{Failure, Success}

/** The types of the observables; a type that observables have can't be deleted */
class ObservableTypeCtrl(
    withEndpoint: CapabilityEndpoint,
    db: Database,
    observableTypeSrv: ObservableTypeSrv,
    searchSrv: SearchSrv
) extends BaseCtrl
    with QueryableCtrl
    with TheHiveOpsNoDeps {

  override lazy val actions: Seq[ActionWrapper[_, _]] = Seq(get, create, delete, update)

  override val entityName: String  = "observableType"
  override val initialQuery: Query = Query.init(observableTypeSrv)
  override def pageQuery: ParamQuery[_] =
    Query.page[OutputParam, Traversal.V[ObservableType]] {
      // The page renders the type vertices themselves, with no extra data beyond the optional
      // total.
      case OutputParam(from, to, extraData) => RangeQuery(from, to, extraData.contains("total"))((traversal, _) => traversal)
    }
  override val outputQuery: Query = Query.output[ObservableType with Entity]
  override val getQuery: ParamQuery[EntityIdOrNameQueryParam] = Query.initWithParam[EntityIdOrNameQueryParam, Traversal.V[ObservableType]](
    "getObservableType",
    (idOrNameParam, graph, _) => observableTypeSrv.get(idOrNameParam.idOrName)(graph)
  )
  override val publicProperties: PublicProperties = ObservableTypeCtrl.publicProperties

  val get: AuthCallableAction[EntityIdOrName, OutputObservableType] =
    withEndpoint(ObservableTypeEndpoints.get)
      .authRoTransaction(db) { implicit request => implicit graph =>
        observableTypeSrv.getOrFail(request.body).map(_.toOutput)
      }

  val create: AuthCallableAction[InputObservableType, OutputObservableType] =
    withEndpoint(ObservableTypeEndpoints.create)
      .authTransaction(db) { implicit request => implicit graph =>
        val input = request.body
        // An input without isAttachment creates a non-file type.
        observableTypeSrv.create(ObservableType(input.name.value, input.isAttachment.getOrElse(false))).map(_.toOutput)
      }

  val delete: AuthCallableAction[EntityIdOrName, Unit] =
    withEndpoint(ObservableTypeEndpoints.delete)
      .authTransaction(db) { implicit request => implicit graph =>
        observableTypeSrv.getOrFail(request.body).flatMap { observableType =>
          // isUsed is asked with the id or name from the request, not with the loaded entity; the
          // name in the error comes from the loaded entity.
          if (observableTypeSrv.isUsed(request.body)) Failure(BadRequestError(s"Observable type ${observableType.name} is used by observables"))
          else observableTypeSrv.delete(observableType).map(_ => ())
        }
      }

  /** Only checks that the type exists: case sensitivity is not kept by the types of this version */
  val update: AuthCallableAction[(EntityIdOrName, InputUpdateObservableType), Unit] =
    withEndpoint(ObservableTypeEndpoints.update)
      .authTransaction(db) { implicit request => implicit graph =>
        // The input is ignored: the action fails when the type is not found and otherwise succeeds
        // without writing anything.
        observableTypeSrv.getOrFail(request.body._1).flatMap(_ => Success(()))
      }
}

object ObservableTypeCtrl {
  /**
   * Both properties are read-only, so the query API can filter and sort on them but can't change
   * them.
   */
  val publicProperties: PublicProperties =
    PublicPropertyListBuilder[ObservableType]
      .property("name", UMapping.string)(_.field.readonly)
      .property("isAttachment", UMapping.boolean)(_.field.readonly)
      .build
}
