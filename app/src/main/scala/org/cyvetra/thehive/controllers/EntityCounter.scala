/*
 * Counts the entities with the given labels that the current user may see, first through an
 * Elasticsearch/OpenSearch index query and, if that fails, through a graph traversal. Both paths
 * require that the entity belongs to the current organisation, through either organisation field,
 * and that it is either not user-restricted or lists the user in its access users. An optional
 * JSON filter is parsed with the mixed-in reader and joined to that rule.
 */
package org.cyvetra.thehive.controllers

import org.apache.tinkerpop.gremlin.process.traversal.P
import org.cyvetra.scalligraph.auth.AuthContext
import org.cyvetra.scalligraph.models.UMapping
import org.cyvetra.scalligraph.query.{AggCount, AndFilter, BasicFilter, ElasticsearchQueryContext, InputSort, IndexQuery, InputFilter, OrFilter, PublicProperties}
import org.cyvetra.scalligraph.InvalidJsonError
import org.cyvetra.scalligraph.traversal.Graph
import org.cyvetra.scalligraph.utils.FunctionalCondition._
import org.cyvetra.thehive.models.Access
import org.cyvetra.thehive.services.{HasAccess, OrganisationSrv, TheHiveOps}
import play.api.Logger
import play.api.libs.json.{JsNumber, JsResultException, JsValue, Reads}

import scala.reflect.runtime.{universe => ru}
import scala.util.{Failure, Success}

/**
 * The self-type means only classes that also mix in TheHiveOps can mix in this trait.
 */
trait EntityCounter { this: TheHiveOps =>

  val logger: Logger
  val publicProperties: PublicProperties
  val organisationSrv: OrganisationSrv
  val reader: Reads[InputFilter]

  /**
   * Builds the index-side visibility rule: an entity passes only if both OR groups hold.
   */
  protected def visibilityFilterImp()(implicit graph: Graph, authContext: AuthContext): InputFilter = {
    val orgId = organisationSrv.currentId
    AndFilter(
      OrFilter(
        BasicFilter.unsafe("organisationId", orgId, mapping = UMapping.entityId) ::
          BasicFilter.unsafe("organisationIds", orgId, mapping = UMapping.entityId) :: Nil
      ),
      OrFilter(
        BasicFilter.of[HasAccess].forFieldWithPredicate(_.access, P.neq(Access.UserAccess))(UMapping.option(Access.mapping))
          :: BasicFilter.of[HasAccess].forField(_.accessUsers, authContext.userId)(UMapping.set(UMapping.string))
          :: Nil
      )
    )
  }

  def countEntities(
      userId: String,
      labels: Seq[String],
      traversalType: ru.Type,
      metaProperties: PublicProperties,
      maybeFilterJs: Option[JsValue]
  )(implicit
      graph: Graph,
      authContext: AuthContext
  ): JsNumber = {
    // Malformed filter JSON throws InvalidJsonError at once instead of triggering the graph
    // fallback.
    val filter = maybeFilterJs.map(jsValue =>
      reader.reads(jsValue).recoverTotal(jsError => throw InvalidJsonError(Some(JsResultException(jsError.errors))))
    )
    // Any failure here, whether getting the context, running the query or an unexpected result
    // shape, ends in getOrElse below.
    ElasticsearchQueryContext(graph)
      .flatMap(queryContext =>
        queryContext
          .executeQuery(
            IndexQuery(
              labels,
              ru.typeOf[Nothing],
              _ => AndFilter((visibilityFilterImp() :: Nil) ++ filter),
              InputSort(),
              None,
              None,
              withTotal = false,
              _.cast,
              ru.typeOf[Nothing],
              authContext
            ),
            Seq(AggCount(None, None)),
            metaProperties,
            graph
          )
          .flatMap {
            // A single AggCount request should yield exactly one result pair, and its value is the
            // total.
            case Seq((_, count: JsNumber)) => Success(count)
            case other                     => Failure(new org.cyvetra.scalligraph.InternalError(s"Unknown result from ES/Opensearch $other"))
          }
      )
      .getOrElse {
        // Fall back to counting through a graph traversal when the index query fails
        logger.warn(s"Indexed query didn't succeed with $maybeFilterJs")
        // This path checks the userId argument rather than authContext.userId, and merge applies
        // the parsed filter only when one was given.
        JsNumber(
          graph
            .VV()
            .unsafeHas("_label", P.within(labels: _*))
            .or(
              _.unsafeHas("organisationId", organisationSrv.currentId.value),
              _.unsafeHas("organisationIds", organisationSrv.currentId.value)
            )
            .or(_.unsafeHas("access", P.neq(Access.UserAccess.entryName)), _.unsafeHas("accessUsers", P.eq(userId)))
            .merge(filter)((t, f) => f.apply(publicProperties ++ metaProperties, traversalType, t.cast, authContext).cast.unsetConverter)
            .getCount
        )
      }
  }
}
