package org.cyvetra.scalligraph

import org.cyvetra.scalligraph.controllers.FieldsParser

/** The parameter of the queries that start from one entity: `{"_name": "getCase", "idOrName": "~123"}` */
case class EntityIdOrNameQueryParam(idOrName: EntityIdOrName)

object EntityIdOrNameQueryParam {
  implicit val parser: FieldsParser[EntityIdOrNameQueryParam] =
    FieldsParser.string.on("idOrName").map("idOrName")(s => EntityIdOrNameQueryParam(EntityIdOrName(s)))
}
