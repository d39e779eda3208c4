/*
 * Exposes SLA rules to HTTP clients and to the query engine through create, get, update, delete
 * and describe actions. Every action except describe runs in an authenticated graph transaction.
 * Get, update and delete first narrow the rule lookup to rules whose organisationIds contain the
 * caller's current organisation, and fail when nothing matches. Update turns the incoming patch
 * into property updaters through modelUpdater before passing them to the service. Describe builds
 * its answer from cached version-1 model descriptions, filtered to the entities, fields and
 * metrics the SLA service supports.
 */
package org.cyvetra.thehive.controllers.v1

import org.cyvetra.scalligraph.auth.AuthContext
import org.cyvetra.scalligraph.controllers._
import org.cyvetra.scalligraph.models.{Database, Entity}
import org.cyvetra.scalligraph.query.{ParamQuery, PublicProperties, Query, RangeQuery}
import org.cyvetra.scalligraph.services.config.ApplicationConfig
import org.cyvetra.scalligraph.traversal.Traversal
import org.cyvetra.scalligraph.utils.ConfigJson.durationFormat
import org.cyvetra.scalligraph.utils.FieldSelector
import org.cyvetra.scalligraph.{EntityId, EntityIdOrName, EntityIdOrNameQueryParam}
import org.cyvetra.thehive.CapabilityEndpoint
import org.cyvetra.thehive.controllers.ModelDescription
import org.cyvetra.thehive.controllers.v1.Conversion._
import org.cyvetra.thehive.dto.v1._
import org.cyvetra.thehive.endpoints.v1.SlaRuleEndpoints
import org.cyvetra.thehive.models.{SlaRule, SlaTarget}
import org.cyvetra.thehive.services.{CustomFieldSrv, OrganisationSrv, SlaRuleSrv, TheHiveOps}
import play.api.cache.SyncCacheApi

import scala.concurrent.duration.Duration
import scala.util.Success

class SlaRuleCtrl(
    withEndpoint: CapabilityEndpoint,
    properties: Properties,
    db: Database,
    slaRuleSrv: SlaRuleSrv,
    val organisationSrv: OrganisationSrv,
    val customFieldSrv: CustomFieldSrv,
    cacheApi: SyncCacheApi,
    applicationConfig: ApplicationConfig,
    versionedModelDescriptions: Seq[(Int, ModelDescription)]
) extends BaseCtrl
    with TheHiveOps
    with QueryableCtrl {

  override val initialQuery: Query =
    Query.init(slaRuleSrv)

  override def pageQuery: ParamQuery[_] =
    Query.page[OutputParam, Traversal.V[SlaRule]] {
      case OutputParam(from, to, extraData) =>
        // Paging adds no filtering of its own: from/to slice the traversal, and the total is
        // counted only when extraData contains "total".
        RangeQuery(from, to, extraData.contains("total"))((traversal: Traversal.V[SlaRule], _: AuthContext) => traversal)
    }
  override val outputQuery: Query = Query.output[SlaRule with Entity]
  /**
   * Unlike the get action, this query lookup is scoped with visible(authContext) rather than the
   * organisationIds filter.
   */
  override val getQuery: ParamQuery[EntityIdOrNameQueryParam] = Query.initWithParam[EntityIdOrNameQueryParam, Traversal.V[SlaRule]](
    "getSlaRule",
    (idOrNameParam, graph, authContext) => slaRuleSrv.get(idOrNameParam.idOrName)(graph).visible(authContext)
  )
  override val entityName: String = "slaRule"
  override val publicProperties: PublicProperties =
    properties.slaRule

  override def actions: Seq[ActionWrapper[_, _]] = Seq(create, get, update, delete, describe)

  val create: AuthCallableAction[InputCreateSlaRule, OutputSlaRule] =
    withEndpoint(SlaRuleEndpoints.create)
      .authTransaction(db) { implicit request => implicit graph =>
        slaRuleSrv
          .createRule(request.body.toSlaRule)
          .map(_.toOutput)
      }

  val get: AuthCallableAction[EntityIdOrName, OutputSlaRule] =
    withEndpoint(SlaRuleEndpoints.get)
      .authTransaction(db) { implicit request => implicit graph =>
        // restricted to the rules of the current organisation
        slaRuleSrv
          .get(request.body)
          .hasEq(_ => new FieldSelector[Set[EntityId]]("organisationIds"), organisationSrv.currentId(graph, request))
          .getOrFail("SlaRule")
          .map(_.toOutput)
      }

  val update: AuthCallableAction[(EntityIdOrName, InputUpdateSlaRule), Unit] =
    withEndpoint(SlaRuleEndpoints.update)
      .authTransaction(db) { implicit request => implicit graph =>
        val (ruleIdOrName, patch) = request.body
        // Updaters are derived from the patch before the rule is looked up, so building them does
        // not depend on the stored rule.
        val propertyUpdaters      = modelUpdater.fromPatch(patch)
        for {
          slaRule <- slaRuleSrv
            .get(ruleIdOrName)
            .hasEq(_ => new FieldSelector[Set[EntityId]]("organisationIds"), organisationSrv.currentId(graph, request))
            .getOrFail("SlaRule")
          // Runs only after the organisation-scoped lookup succeeds; a failed lookup
          // short-circuits the for, and no property is changed.
          _ <- slaRuleSrv.updateRule(slaRule, propertyUpdaters)
        } yield ()
      }

  val delete: AuthCallableAction[EntityIdOrName, Unit] =
    withEndpoint(SlaRuleEndpoints.delete)
      .authTransaction(db) { implicit request => implicit graph =>
        // A failed lookup or delete becomes the action's failure; on success, deleteRule's result
        // is discarded and Unit is returned.
        slaRuleSrv
          .get(request.body)
          .hasEq(_ => new FieldSelector[Set[EntityId]]("organisationIds"), organisationSrv.currentId(graph, request))
          .getOrFail("SlaRule")
          .flatMap(rule => slaRuleSrv.deleteRule(rule).map(_ => ()))
      }

  /**
   * The expiry comes from the describe.cache.expire setting, and cacheExpire reads it again on
   * each describe call, so a changed value applies when the cache is next filled.
   */
  private val cacheExpireConfig = applicationConfig.item[Duration]("describe.cache.expire", "Custom fields refresh in describe")
  private def cacheExpire: Duration =
    cacheExpireConfig.get

  val describe: AuthCallableAction[Unit, OutputSlaDescribe] =
    withEndpoint(SlaRuleEndpoints.describe)
      .auth { _ =>
        // Only descriptions tagged with version 1 are kept and flattened; for example, (0, a), (1,
        // b), (1, c) yields the entity descriptions of b and c, which are recomputed only after
        // the expiry.
        val entityDescriptions = cacheApi.getOrElseUpdate("describe.v1", cacheExpire) {
          versionedModelDescriptions
            .collect { case (1, desc) => desc.entityDescriptions }
            .flatten
        }
        // Labels missing from supportedEntities are dropped, and each kept label is paired with
        // its supported fields and metrics; if two descriptions share a label, toMap keeps the
        // later one.
        val descriptors = entityDescriptions
          .filter(desc => SlaRuleSrv.supportedEntities.contains(desc.label))
          .map(desc =>
            desc.label -> SlaEntityDescription
              .fromEntityDesc(desc, SlaRuleSrv.supportedFieldsForEntity(desc.label).toSeq, SlaRuleSrv.supportedMetricsForEntity(desc.label).toSeq)
              .toOutput
          )
        // Every SlaStatus value is converted to its DTO form, so clients receive the full set of
        // statuses.
        val possibleStatuses = org.cyvetra.thehive.models.SlaStatus.values.map(transformSlaStatusToDto.transform)
        Success(OutputSlaDescribe(descriptors.toMap, possibleStatuses))
      }

  /**
   * Only name, enabled, metricType and targets can be patched, and each writes to the property of
   * the same name.
   */
  val modelUpdater: ModelUpdater[SlaRule, InputUpdateSlaRule] =
    ModelUpdaterBuilder
      .apply[SlaRule, InputUpdateSlaRule](model = SlaRule.model)
      .withUpdateField(_.name, _ => new FieldSelector[String]("name"))
      .withUpdateField(_.enabled, _ => new FieldSelector[Boolean]("enabled"))
      .withUpdateField(_.metricType, _ => new FieldSelector[String]("metricType"))
      .withUpdateField(_.targets, _ => new FieldSelector[Seq[SlaTarget]]("targets"))
      .build
}
