/*
 * Output shape of a v1 API user with their organisation memberships, carrying a derived tapir
 * schema and Play JSON format so documentation and serialisation follow the same fields.
 */
package org.cyvetra.thehive.dto.v1

import org.cyvetra.scalligraph.EntityId
import org.cyvetra.thehive.dto.{EmailAddress, String128}
import org.cyvetra.thehive.dto.v1.CustomSchemaImplicits._
import play.api.libs.json.{Json, OFormat}
import sttp.tapir.Schema

case class OutputUserWithOrganisations(
    _id: EntityId,
    login: EmailAddress,
    name: String128,
    avatar: Option[String],
    organisations: Seq[OutputUserOrganisation]
)

object OutputUserWithOrganisations {
  /**
   * Derivation needs an implicit schema for every field type, found in the imports or companion
   * objects in scope.
   */
  implicit val schema: Schema[OutputUserWithOrganisations]  = Schema.derived
  /**
   * JSON keys match the field names, so renaming a field changes the wire format, and a None
   * avatar is left out of the output.
   */
  implicit val format: OFormat[OutputUserWithOrganisations] = Json.format[OutputUserWithOrganisations]
}
