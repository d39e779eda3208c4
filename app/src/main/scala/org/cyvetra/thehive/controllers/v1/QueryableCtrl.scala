package org.cyvetra.thehive.controllers.v1

import org.cyvetra.scalligraph.EntityIdOrNameQueryParam
import org.cyvetra.scalligraph.controllers.FieldsParser
import org.cyvetra.scalligraph.query.{ParamQuery, PublicProperties, Query}
import org.scalactic.Accumulation._

/** A controller that adds queries to the query API */
trait WithExtraQueries {
  def extraQueries: Seq[ParamQuery[_]] = Nil
}

/** A controller of an entity whose properties the queries can filter and sort on */
trait WithEntityProperties extends WithExtraQueries {
  val entityName: String
  val publicProperties: PublicProperties
}

/** A controller whose entity the query API lists (initial query), reads by id (get query), pages and renders */
trait QueryableCtrl extends WithEntityProperties {
  val initialQuery: Query
  def pageQuery: ParamQuery[_]
  val outputQuery: Query
  val getQuery: ParamQuery[EntityIdOrNameQueryParam]
}

/** The parameter of the page queries: `{"_name": "page", "from": 0, "to": 10, "extraData": ["total"]}` */
case class OutputParam(from: Long, to: Long, extraData: Set[String])

object OutputParam {
  implicit val parser: FieldsParser[OutputParam] = FieldsParser[OutputParam]("OutputParam") {
    case (path, field) =>
      withGood(
        FieldsParser.long.on("from")(path, field),
        FieldsParser.long.on("to")(path, field),
        FieldsParser.string.set.on("extraData")(path, field)
      )(OutputParam.apply)
  }
}
