/*
 * Serves the v1 API for custom field definitions: create, list, update and delete actions, plus
 * the query operations the query engine uses to start from, fetch, page and output fields. Writes
 * run in authTransaction and the list in a read-only transaction, and a Failure from any step of a
 * for-comprehension ends it before the later steps. Update and delete both ask
 * customFieldSrv.isUsed first, to refuse a type change or a plain delete of a field that still has
 * values. Updates go through modelUpdater, and the result is read back before it is audited.
 */
package org.cyvetra.thehive.controllers.v1

import org.cyvetra.scalligraph.controllers._
import org.cyvetra.scalligraph.models.{Database, Entity}
import org.cyvetra.scalligraph.query.{ParamQuery, PublicProperties, Query, RangeQuery}
import org.cyvetra.scalligraph.traversal.{Graph, Traversal}
import org.cyvetra.scalligraph.{BadRequestError, EntityIdOrName, EntityIdOrNameQueryParam}
import org.cyvetra.thehive.CapabilityEndpoint
import org.cyvetra.thehive.controllers.v1.Conversion._
import org.cyvetra.thehive.dto.v1.{InputCustomField, InputUpdateCustomField, OutputCustomField}
import org.cyvetra.thehive.endpoints.v1.CustomFieldEndpoints
import org.cyvetra.thehive.models._
import org.cyvetra.thehive.services._
import org.cyvetra.thehive.services.audits.AuditSrv

import scala.util.{Failure, Success, Try}

class CustomFieldCtrl(
    withEndpoint: CapabilityEndpoint,
    properties: Properties,
    db: Database,
    override val customFieldSrv: CustomFieldSrv,
    auditSrv: AuditSrv
) extends BaseCtrl
    with QueryableCtrl
    with CustomFieldRenderer
    with TheHiveOpsNoDeps {

  /**
   * Lazy because the actions are vals declared below; a strict val here would read them before
   * they are initialised and hold nulls.
   */
  override lazy val actions: Seq[ActionWrapper[_, _]] = Seq(create, list, update, delete)

  override val entityName: String                 = "customField"
  override val publicProperties: PublicProperties = properties.customField
  override val initialQuery: Query                = Query.init[CustomField](customFieldSrv)
  /**
   * The auth context, the third argument, is ignored, so an id or a name resolves with no
   * visibility filter.
   */
  override val getQuery: ParamQuery[EntityIdOrNameQueryParam] =
    Query.initWithParam[EntityIdOrNameQueryParam, Traversal.V[CustomField]](
      "getCustomField",
      (param, graph, _) => customFieldSrv.get(param.idOrName)(graph)
    )
  override def pageQuery: ParamQuery[_] =
    Query.page[OutputParam, Traversal.V[CustomField]] {
      case OutputParam(from, to, extraData) =>
        // A count is taken only when extraData holds "total"; that key is then removed so the
        // renderer gets only the other extra names, and each field is projected as a pair of the
        // field and its rendered extra data.
        RangeQuery(from, to, extraData.contains("total")) { (traversal, _) =>
          traversal.project(_.by.by(customFieldRenderer(extraData - "total")))
        }
    }
  override val outputQuery: Query = Query.output[CustomField with Entity]

  val create: AuthCallableAction[InputCustomField, OutputCustomField] =
    withEndpoint(CustomFieldEndpoints.create)
      .authTransaction(db) { implicit request => implicit graph =>
        customFieldSrv.create(request.body.toCustomField).map(_.toOutput)
      }

  val list: AuthCallableAction[Unit, Seq[OutputCustomField]] =
    withEndpoint(CustomFieldEndpoints.list)
      .authRoTransaction(db) { _ => implicit graph =>
        // The sort runs in memory on the Scala strings, so it is case-sensitive: "Zeta" sorts
        // before "alpha".
        Success(customFieldSrv.startTraversal.toSeq.sortBy(_.name).map(_.toOutput))
      }

  val update: AuthCallableAction[(EntityIdOrName, InputUpdateCustomField), Unit] =
    withEndpoint(CustomFieldEndpoints.update)
      .authTransaction(db) { implicit request => implicit graph =>
        val (idOrName, patch) = request.body
        for {
          customField <- customFieldSrv.getOrFail(idOrName)
          _ <-
            if (patch.`type`.exists(_.entryName != customField.`type`.name) && customFieldSrv.isUsed(customField))
              Failure(BadRequestError(s"The type of custom field ${customField.name} can't change: it is used"))
            else Success(())
          (traversal, details) <- customFieldSrv.update(customFieldSrv.get(customField), modelUpdater.fromPatch(patch))
          updated              <- traversal.getOrFail("CustomField")
          _                    <- auditSrv.customField.update(updated, details)
        } yield ()
      }

  /** Refused while a case, an alert or a case template has a value of the field, unless forced: then the values go too */
  val delete: AuthCallableAction[(EntityIdOrName, Boolean), Unit] =
    // A field not in use is deleted whatever force says; removeValues is wrapped in Try so an
    // exception becomes a Failure and the delete below does not run.
    withEndpoint(CustomFieldEndpoints.delete)
      .authTransaction(db) { implicit request => implicit graph =>
        val (idOrName, force) = request.body
        for {
          customField <- customFieldSrv.getOrFail(idOrName)
          _ <-
            if (!customFieldSrv.isUsed(customField)) Success(())
            else if (force) Try(removeValues(customField.name))
            else Failure(BadRequestError(s"Custom field ${customField.name} is used; delete it with force=true to remove its values too"))
          _ <- customFieldSrv.delete(customField)
        } yield ()
      }

  private def removeValues(name: String)(implicit graph: Graph): Unit = {
    // Each entity kind is loaded in full and filtered in memory by field name; each match is
    // rewritten with its customFields minus every entry of that name, and iterate() is what
    // executes the update.
    graph.V[Case]().toSeq.filter(_.customFields.exists(_.name == name)).foreach { c =>
      graph.V[Case](c._id).update(_.customFields, c.customFields.filterNot(_.name == name)).iterate()
    }
    graph.V[Alert]().toSeq.filter(_.customFields.exists(_.name == name)).foreach { a =>
      graph.V[Alert](a._id).update(_.customFields, a.customFields.filterNot(_.name == name)).iterate()
    }
    graph.V[CaseTemplate]().toSeq.filter(_.customFields.exists(_.name == name)).foreach { t =>
      graph.V[CaseTemplate](t._id).update(_.customFields, t.customFields.filterNot(_.name == name)).iterate()
    }
  }

  private val modelUpdater: ModelUpdater[CustomField, InputUpdateCustomField] =
    ModelUpdaterBuilder[CustomField, InputUpdateCustomField](CustomField.model)
      .withUpdateField(_.displayName.map(_.value), _.displayName)
      .withUpdateField(_.group.map(_.value), _.group)
      .withUpdateField(_.description.map(_.value), _.description)
      .withUpdateField(_.`type`.flatMap(t => org.cyvetra.thehive.models.CustomFieldType.withName(t.entryName)), _.`type`)
      .withUpdateField(_.options.map(_.values), _.options)
      .withUpdateField(_.mandatory, _.mandatory)
      .build
}
