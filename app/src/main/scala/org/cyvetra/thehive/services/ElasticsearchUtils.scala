/*
 * Builds index-side query pieces. A fixed property list exposes a handful of observable fields. A
 * helper makes a per-field bucket aggregation that counts each bucket by default. esQuery wraps an
 * input filter and a traversal transform into an IndexQuery for entity type E, whose results are
 * read as type I.
 */
package org.cyvetra.thehive.services

import org.apache.tinkerpop.gremlin.structure.Vertex
import org.cyvetra.scalligraph.auth.AuthContext
import org.cyvetra.scalligraph.controllers.FieldsParser
import org.cyvetra.scalligraph.models.UMapping
import org.cyvetra.scalligraph.query.{AggCount, Aggregation, FieldAggregation, IndexQuery, InputFilter, InputSort, PublicProperties, PublicPropertyListBuilder}
import org.cyvetra.scalligraph.traversal.Traversal
import org.cyvetra.thehive.models.Observable

import scala.reflect.runtime.{universe => ru}

object ElasticsearchUtils {

  /**
   * relatedId cannot be updated; the other fields accept string input, and ioc accepts boolean
   * input.
   */
  val observablePublicProperties: PublicProperties = PublicPropertyListBuilder[Observable]
    .property("relatedId", UMapping.string)(_.field.noUpdate)
    .property("_id", UMapping.string)(_.field.updatable(FieldsParser.string))
    .property("_label", UMapping.string)(_.field.updatable(FieldsParser.string))
    .property("ioc", UMapping.boolean)(_.field.updatable(FieldsParser.boolean))
    .property("dataType", UMapping.string)(_.field.updatable(FieldsParser.string))
    .property("data", UMapping.string)(_.field.updatable(FieldsParser.string))
    .property("attachmentId", UMapping.string)(_.field.updatable(FieldsParser.string))
    .build

  def esFieldCountAggregation(
      name: String,
      field: String,
      size: Option[Long] = None,
      sub: Option[Seq[Aggregation]] = None,
      filter: Option[InputFilter] = None
  ): Aggregation =
    // The size is narrowed from Long to Int. Without sub-aggregations, each bucket gets a single
    // count named "count".
    FieldAggregation(Some(name), field, Nil, size.map(_.toInt), false, sub.getOrElse(Seq(AggCount(Some("count"), None))), filter)

  def esQuery[E <: Product: ru.TypeTag, I: ru.TypeTag](
      inputFilter: InputFilter,
      transform: Traversal.Identity[Vertex] => Traversal.Unk,
      limit: Option[Long] = None
  )(implicit authContext: AuthContext): IndexQuery =
    // The index name is E's simple class name, so Observable gives "Observable". The offset 0 is
    // set only when a limit is given, so the query reads the first limit results. Sorting is empty
    // and no total is computed.
    IndexQuery(
      List(ru.typeOf[E].typeSymbol.asClass.name.toString),
      ru.typeOf[Traversal.V[E]],
      _ => inputFilter,
      InputSort(),
      Option.when(limit.isDefined)(0L),
      limit,
      withTotal = false,
      transform(_),
      ru.typeOf[Traversal.Identity[I]],
      authContext
    )
}
