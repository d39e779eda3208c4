/*
 * Stores SLA rules as graph vertices scoped to an organisation, validates them on create and
 * update, and turns each target's JSON conditions into filters that can be tested against a case,
 * alert or task. registerConditionProperties fills a per-entity-type registry of the properties a
 * condition may use. compile and conditionMatches read that registry, so a type that was never
 * registered fails in compile and throws in conditionMatches. Create and update each run
 * validation before writing the audit entry. Deleting a rule first removes its SlaState entries
 * from cases, alerts and tasks, then records the per-type counts in the audit details.
 */
package org.cyvetra.thehive.services

import java.util.Date

import cats.implicits._
import org.apache.tinkerpop.gremlin.process.traversal.P
import org.cyvetra.scalligraph.auth.AuthContext
import org.cyvetra.scalligraph.filter.{AndFilter, Filter, FilterOp, FilterParser, OpFilter}
import org.cyvetra.scalligraph.models.Entity
import org.cyvetra.scalligraph.query.InputFilter.RichFilter
import org.cyvetra.scalligraph.query.{InputFilter, PropertyUpdater, PublicProperties}
import org.cyvetra.scalligraph.services.{VertexSrv, VisibilityFilter}
import org.cyvetra.scalligraph.traversal.Graph
import org.cyvetra.scalligraph.{BadRequestError, EntityId, EntityIdOrName, GenericError, InternalError, LazyMutableSeq, RichSeq}
import org.cyvetra.thehive.models.{HasOrganisationIds, SlaEntityType, SlaRule, SlaState, SlaStateP, SlaStatus, SlaTarget}
import org.cyvetra.thehive.services.audits.AuditSrv
import play.api.http.Status
import play.api.libs.json.{JsError, JsObject, JsSuccess, Json, Reads}
import play.api.Configuration

import scala.reflect.runtime.{universe => ru}
import scala.util.{Failure, Success, Try}

/**
 * Holds the error types and the allow-lists that the service checks rules and condition properties
 * against.
 */
object SlaRuleSrv {
  /**
   * Registry entry: properties cut down to the allowed fields, plus the runtime type needed to
   * resolve them when a filter is built or applied.
   */
  case class SlaConditionProperties(entityType: SlaEntityType, properties: PublicProperties, tpe: ru.Type)

  /**
   * The organisation name is None when the rule has no organisation id or the first one is not
   * visible to the caller.
   */
  case class RuleWithOrganisation(
      _id: EntityId,
      isEnabled: Boolean,
      name: String,
      maybeVisibleOrganisationName: Option[String]
  )

  case class InvalidCondition(message: String) extends GenericError("BadRequest", Status.BAD_REQUEST, message)

  /**
   * Returned by validateOperatorTree whenever the condition tree has a shape it does not accept.
   */
  case object UnsupportedOperator
      extends GenericError("BadRequest", Status.BAD_REQUEST, "Only _and, _eq and _match operators are supported as top-level SLA condition")

  val supportedEntities: Set[String] = Set("case", "alert", "task")

  /**
   * Keys are lowercased SlaEntityType entry names. Validation uses getOrElse with an empty set, so
   * an entity type missing here has every metric rejected.
   */
  val supportedMetricsForEntity: Map[String, Set[String]] = Map(
    "case"  -> Set("timeToDetect", "timeToTriage", "timeToAcknowledge", "timeToResolve", "timeToQualify"),
    "alert" -> Set("timeToDetect", "timeToQualify", "timeToTriage", "timeToAcknowledge"),
    "task"  -> Set("timeToHandle")
  )

  /**
   * Read with Map.apply in registerConditionProperties, so registering an entity type without a
   * key here throws. The "customFields" entry admits every property whose name starts with
   * "customFields.", not a property literally named customFields.
   */
  val supportedFieldsForEntity: Map[String, Set[String]] = Map(
    "case" -> Set(
      "title",
      "description",
      "summary",
      "assignee",
      "severity",
      "tlp",
      "pap",
      "status",
      "impactStatus",
      "stage",
      "tags",
      "flag",
      "owningOrganisation",
      "customFields"
    ),
    "alert" -> Set(
      "type",
      "source",
      "sourceRef",
      "externalLink",
      "title",
      "description",
      "severity",
      "tags",
      "tlp",
      "pap",
      "follow",
      "status",
      "summary",
      "stage",
      "assignee",
      "case",
      "customFields"
    ),
    "task" -> Set("title", "group", "description", "status", "flag", "mandatory", "assignee")
  )
}

/**
 * The case, alert and task services are by-name parameters, so they are resolved on each use
 * rather than at construction.
 */
class SlaRuleSrv(
    configuration: Configuration,
    configSrv: ConfigSrv,
    override protected val organisationSrv: OrganisationSrv,
    caseSrv: => CaseSrv,
    alertSrv: => AlertSrv,
    taskSrv: => TaskSrv,
    auditSrv: AuditSrv
) extends VertexSrv[SlaRule]
    with VisibilityFilter
    with TheHiveOpsNoDeps
    with SlaRuleOps {

  import SlaRuleSrv._

  /**
   * Appended to by registerConditionProperties and read only through slaConditionPropertiesMap.
   */
  private val slaConditionProperties: LazyMutableSeq[SlaConditionProperties] = LazyMutableSeq[SlaConditionProperties]()
  def registerConditionProperties(entityType: SlaEntityType, properties: PublicProperties, tpe: ru.Type): Unit = {
    val allowedFields = SlaRuleSrv
      .supportedFieldsForEntity(entityType.entryName.toLowerCase)

    val matchedProperties = properties
      .list(tpe)
      .filter(p => allowedFields.contains(p.propertyName) || (allowedFields.contains("customFields") && p.propertyName.startsWith("customFields.")))

    // Example: if "severity" is allowed but tpe has no severity property, missing is {severity}. A
    // warning is logged and conditions on severity cannot compile.
    val missing = (allowedFields - "customFields") -- matchedProperties.map(_.propertyName).toSet
    if (missing.nonEmpty)
      logger.warn(s"SlaRuleSrv.supportedFieldsForEntity($entityType) references properties not found on $tpe, not supported in SLA conditions: ${missing
        .mkString(", ")}")

    // Builds a fresh PublicProperties holding only the matched properties, so conditions cannot
    // reach any other field.
    val restricted = matchedProperties.foldLeft(PublicProperties.empty)(_ :+ _)
    // Registering the same entity type twice appends a second entry. Because toMap keeps the last
    // pair, the latest registration wins.
    slaConditionProperties += SlaConditionProperties(entityType, restricted, tpe)
  }
  /**
   * Rebuilt from the registry on every call, so registrations made after startup are picked up.
   */
  private def slaConditionPropertiesMap                                 = slaConditionProperties.map(p => p.entityType -> p).toMap
  /**
   * These limits are read from configuration on every call. configuration.get throws if a key is
   * missing.
   */
  private[services] def maxRules: Int                                   = configuration.get[Int]("sla.maxRules")
  private def maxTargetsInRule: Int                                     = configuration.get[Int]("sla.maxTargetsInRule")
  private def maxConditionsInTarget: Int                                = configuration.get[Int]("sla.maxConditionsInTarget")
  /**
   * Rules are visible only when their organisationIds include the current user's organisation.
   */
  override def visibleFilter(implicit graph: Graph, authContext: AuthContext): InputFilter =
    HasOrganisationIds.visibleFilterForOrganisation(organisationSrv.currentId)

  def listRules()(implicit graph: Graph): Seq[SlaRule with Entity] = startTraversal.toSeq

  def listRulesWithOrganisation()(implicit graph: Graph, authContext: AuthContext): Seq[RuleWithOrganisation] =
    listRules().map { rule =>
      // Only the first organisation id is used.
      val maybeOrganisationName = rule
        .organisationIds
        .headOption
        .filter(organisationSrv.isVisible)
        .map(organisationSrv.getName)

      RuleWithOrganisation(rule._id, rule.enabled, rule.name, maybeOrganisationName)
    }

  /**
   * A per-organisation setting overrides the global default. A stored value that is not a boolean
   * falls back to the default.
   */
  def slaEnabled(orgName: EntityIdOrName)(implicit graph: Graph): Boolean =
    configSrv
      .organisation
      .getConfigValue(orgName, "sla.enabled")
      .flatMap(_.definition.asOpt[Boolean])
      .getOrElse(configuration.get[Boolean]("organisation.defaults.sla.enabled"))

  /**
   * The empty check runs before the size check. Each target is then validated against the rule's
   * entity type.
   */
  private def validateTargets(rule: SlaRule): Try[Unit] =
    Try(rule)
      .ensure(BadRequestError("An SLA rule must have at least one target"))(_.targets.nonEmpty)
      .ensure(BadRequestError(s"Too many targets in rule (max $maxTargetsInRule)"))(_.targets.size <= maxTargetsInRule)
      .flatMap(r => r.targets.toTry(validateTarget(rule.entityType, _)))
      .void

  private def validateForCreate(rule: SlaRule)(implicit graph: Graph, authContext: AuthContext): Try[Unit] = {

    val orgId = organisationSrv.currentId
    // A def, so each use below starts a new traversal instead of consuming a shared one.
    def otherRulesForOrg =
      startTraversal.hasEq(_.organisationIds, orgId)

    val currentCount: Long = otherRulesForOrg.clone().getCount
    val otherNames         = otherRulesForOrg.toSeq.map(_.name)
    // The limit check is strict: with a max of 10 and 10 existing rules, creation is refused.
    Try(rule)
      .ensure(BadRequestError(s"SLA rule limit reached for this organisation (max $maxRules)"))(_ => currentCount < maxRules)
      .ensure(BadRequestError(s"An other SLA rule already exists with this name in the current organisation"))(_ => !otherNames.contains(rule.name))
      .ensure(BadRequestError(s"metricType ${rule.metricType} is not supported for entity ${rule.entityType}"))(
        _ => supportedMetricsForEntity.getOrElse(rule.entityType.entryName.toLowerCase, Set.empty).contains(rule.metricType)
      )
      .flatTap(r => validateTargets(r))
      .void
  }

  /**
   * Unlike create, this has no rule-count limit. The rule's own _id is excluded, so keeping its
   * current name passes.
   */
  private def validateForUpdate(rule: SlaRule with Entity)(implicit graph: Graph, authContext: AuthContext): Try[Unit] = {
    val orgId = organisationSrv.currentId
    val otherNames = startTraversal
      .hasEq(_.organisationIds, orgId)
      .toSeq
      .filter(_._id != rule._id)
      .map(_.name)

    Try(rule)
      .ensure(BadRequestError(s"An other SLA rule already exists with this name in the current organisation"))(_ => !otherNames.contains(rule.name))
      .ensure(BadRequestError(s"metricType ${rule.metricType} is not supported for entity ${rule.entityType}"))(
        _ => supportedMetricsForEntity.getOrElse(rule.entityType.entryName.toLowerCase, Set.empty).contains(rule.metricType)
      )
      .flatTap(r => validateTargets(r))
      .void
  }

  /**
   * On success, returns the filter together with the number of counted conditions, which
   * validateConditions compares with the per-target limit.
   */
  def compile(entityType: SlaEntityType, conditions: JsObject): Try[(InputFilter, Int)] =
    slaConditionPropertiesMap.get(entityType) match {
      case None => Failure(InternalError(s"No SLA condition properties registered for entity type $entityType"))
      case Some(conditionProperties) =>
        // A lazy val that refers to itself, so nested filters are parsed by the same reader.
        implicit lazy val globalReader: Reads[Either[InputFilter with Product, Filter]] = FilterParser.reads[InputFilter](globalReader)
        globalReader.reads(conditions) match {
          case JsSuccess(Right(tree), _) =>
            validateOperatorTree(tree, 0)
              .toTry
              .flatMap(
                _ =>
                  tree.custom.toInputFilter(conditionProperties.properties, conditionProperties.tpe) match {
                    case JsSuccess(inputFilter, _) => Success(inputFilter -> conditionCount(tree))
                    case e: JsError                => Failure(InvalidCondition(s"Condition must be a valid filter: ${Json.stringify(JsError.toJson(e))}"))
                  }
              )
          // A Left result is a raw InputFilter rather than a Filter tree, and it is rejected here.
          case JsSuccess(_, _) => Failure(InvalidCondition(s"Condition must be a valid filter, got invalid: ${Json.stringify(conditions)}"))
          case e: JsError      => Failure(InvalidCondition(s"Condition must be a valid filter: ${Json.stringify(JsError.toJson(e))}"))
        }
    }

  // Only a top-level _and of _eq/_match/yes filters, or a single such filter, is accepted
  private def validateOperatorTree(filter: Filter, depth: Int): Either[UnsupportedOperator.type, Unit] =
    filter match {
      // An _and nested inside another _and is seen at depth 1 and falls through to the last case,
      // so nesting is rejected. Left sub-filters are rejected as well.
      case AndFilter(subFilters) if depth == 0 =>
        subFilters
          .map {
            case Right(subFilter) => validateOperatorTree(subFilter, depth + 1)
            case _                => Left[UnsupportedOperator.type, Unit](UnsupportedOperator)
          }
          .sequence
          .void
      // Example: {"_and":[{"_eq":…},{"_match":…}]} passes, while {"_or":…} at any level fails.
      case of: OpFilter if of.operator == FilterOp.eq || of.operator == FilterOp.`match`
        || of.operator == FilterOp.yes => Right[UnsupportedOperator.type, Unit](())
      case _ => Left[UnsupportedOperator.type, Unit](UnsupportedOperator)
    }

  // `yes` filters match everything and are not counted as conditions
  private def conditionCount(filter: Filter): Int = filter match {
    // Left sub-filters are skipped by collect. Example: an _and of two _eq filters and one yes
    // filter counts 2.
    case AndFilter(subFilters) =>
      subFilters.collect { case Right(subFilter) => conditionCount(subFilter) }.sum
    case of: OpFilter if of.operator == FilterOp.yes => 0
    case _                                           => 1
  }

  def conditionMatches(entityId: EntityId, entityType: SlaEntityType, filter: InputFilter)(implicit graph: Graph, authContext: AuthContext): Boolean = {
    // Map.apply throws for an entity type that was never registered.
    val conditionProperties = slaConditionPropertiesMap(entityType)
    val traversal = entityType match {
      case SlaEntityType.Case  => caseSrv.getByIds(entityId).cast[Product, Any]
      case SlaEntityType.Alert => alertSrv.getByIds(entityId).cast[Product, Any]
      case SlaEntityType.Task  => taskSrv.getByIds(entityId).cast[Product, Any]
    }
    // The filter is applied to a traversal of that single entity. The result is false when the
    // entity does not exist or does not satisfy the filter.
    filter(conditionProperties.properties)(conditionProperties.tpe, traversal, authContext).exists
  }

  private def validateConditions(entityType: SlaEntityType, conditions: JsObject): Try[Unit] =
    compile(entityType, conditions)
      .flatMap {
        case (_, count) =>
          Try(count)
            .ensure(BadRequestError(s"Too many conditions in target (max $maxConditionsInTarget)"))(_ <= maxConditionsInTarget)
      }
      .void

  private def validateTarget(entityType: SlaEntityType, target: SlaTarget): Try[Unit] =
    Try(target)
      .ensure(BadRequestError("durationValue must be > 0"))(_.durationValue > 0)
      .ensure(BadRequestError("warningThresholdRatio must be in ]0, 1["))(t => t.warningThresholdRatio >= 0.01f && t.warningThresholdRatio <= 0.99f)
      .flatMap(x => x.conditions.map(validateConditions(entityType, _)).getOrElse(Success(())))
      .void

  def createRule(rule: SlaRule)(implicit graph: Graph, authContext: AuthContext): Try[SlaRule with Entity] =
    for {
      _       <- validateForCreate(rule)
      // Any organisation ids the caller supplied are replaced by the current organisation.
      created <- createEntity(rule.copy(organisationIds = Set(organisationSrv.currentId)))
      _       <- auditSrv.slaRule.create(created, auditDetails(created))
    } yield created

  /**
   * All three properties must match exactly.
   */
  def listRules(orgId: EntityId, entityType: SlaEntityType, enabled: Boolean)(implicit graph: Graph): Seq[SlaRule with Entity] =
    startTraversal
      .hasEq(_.organisationIds, orgId)
      .hasEq(_.entityType, entityType)
      .hasEq(_.enabled, enabled)
      .toSeq

  def updateRule(rule: SlaRule with Entity, propertyUpdaters: Seq[PropertyUpdater])(
      implicit graph: Graph,
      authContext: AuthContext
  ): Try[SlaRule with Entity] =
    for {
      (traversal, diff) <- update(get(rule), propertyUpdaters)
      updatedRule       <- traversal.getOrFail("SlaRule")
      _                 <- validateForUpdate(updatedRule)
      _                 <- auditSrv.slaRule.update(updatedRule, diff)
    } yield updatedRule

  /**
   * SLA states are cleaned up and the audit is written before the vertex is removed. The result is
   * true if at least one vertex was removed.
   */
  def deleteRule(rule: SlaRule with Entity)(implicit graph: Graph, authContext: AuthContext): Try[Boolean] =
    for {
      org              <- organisationSrv.getOrFail(authContext.organisation)
      affectedEntities <- Try(deleteRuleInSlaStates(rule._id))
      _ <- auditSrv.slaRule.delete(
        rule,
        org,
        Some(auditDetails(rule) + ("affectedEntities" -> Json.toJson(affectedEntities)))
      )
    } yield get(rule).remove() > 0L

  def deleteRuleInSlaStates(ruleId: EntityId)(implicit graph: Graph): Map[String, Int] = {
    val noDate     = new Date(0L)
    val predicate  = SlaStateP(P.eq(SlaState(ruleId, "", noDate, noDate, noDate, SlaStatus.empty)), identity[SlaState])

    // Each matching case has its slaStates rewritten without this rule's entries. count counts
    // only successful rewrites; a failure is logged and does not stop the loop.
    val caseCount = caseSrv
      .startTraversal
      .has(_.slaStates, predicate)
      .toIterator
      .count { caze =>
        caseSrv
          .get(caze)
          .update(_.slaStates, caze.slaStates.filterNot(_.ruleId == ruleId))
          .getOrFail("Case")
          .fold(
            e => {
              logger.error(s"Unable to remove SlaState $ruleId for Case ${caze._id}", e)
              false
            },
            _ => true
          )
      }

    // Same cleanup for alerts, counted separately.
    val alertCount = alertSrv
      .startTraversal
      .has(_.slaStates, predicate)
      .toIterator
      .count { alert =>
        alertSrv
          .get(alert)
          .update(_.slaStates, alert.slaStates.filterNot(_.ruleId == ruleId))
          .getOrFail("Alert")
          .fold(
            e => {
              logger.error(s"Unable to remove SlaState $ruleId from Alert ${alert._id}", e)
              false
            },
            _ => true
          )
      }

    // Same cleanup for tasks.
    val taskCount = taskSrv
      .startTraversal
      .has(_.slaStates, predicate)
      .toIterator
      .count { task =>
        taskSrv
          .get(task)
          .update(_.slaStates, task.slaStates.filterNot(_.ruleId == ruleId))
          .getOrFail("Task")
          .fold(
            e => {
              logger.error(s"Unable to remove SlaState $ruleId from Task ${task._id}", e)
              false
            },
            _ => true
          )
      }
    // Types with no rewrites are dropped. Example: 2 cases, 0 alerts and 1 task gives
    // {"Case":2,"Task":1}.
    Map("Case" -> caseCount, "Alert" -> alertCount, "Task" -> taskCount)
      .filter(_._2 > 0)
  }

  /**
   * Shared by create and delete; on delete, the affected-entity counts are added to it.
   */
  private def auditDetails(rule: SlaRule): JsObject = Json.obj(
    "name"       -> rule.name,
    "enabled"    -> rule.enabled,
    "entityType" -> rule.entityType.entryName,
    "metricType" -> rule.metricType,
    "targets"    -> rule.targets
  )
}
