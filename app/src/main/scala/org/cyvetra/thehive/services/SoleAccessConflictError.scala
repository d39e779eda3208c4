/*
 * Defines a GenericError with status 530 whose JSON adds the user id and the affected case numbers
 * to the base error fields.
 */
package org.cyvetra.thehive.services

import org.cyvetra.scalligraph.{EntityId, GenericError}
import org.cyvetra.thehive.services.SoleAccessConflictError.CaseDetail
import play.api.libs.functional.syntax.{unlift, _}
import play.api.libs.json.{Json, JsonConfiguration, JsObject, JsPath, OWrites}

object SoleAccessConflictError {
  object CaseDetail {
    /**
     * Default naming is identity, so CaseDetail(5) writes as {"number":5}.
     */
    implicit val writes: OWrites[CaseDetail] = {
      (JsPath \ JsonConfiguration.default.naming("number")).write[Int].contramap(unlift(CaseDetail.unapply))
    }
  }
  case class CaseDetail(number: Int)
}

case class SoleAccessConflictError(userId: EntityId, cases: Seq[CaseDetail])
    extends GenericError(
      type_ = "SoleAccessConflictError",
      status = 530,
      message = "This user cannot be deleted because they are the only one with access to one or more cases"
    ) {

  /**
   * JsObject + replaces any base field already named userId or cases.
   */
  override def toJson: JsObject = super.toJson + ("userId" -> Json.toJson(userId)) + ("cases" -> Json.toJson(cases))
}
