/*
 * Serializes stored user sessions, each with the set of clients (remote address and user agent)
 * that used it, through play-json macro formats and tapir schemas without annotations.
 */
package org.cyvetra.thehive.dto.v1

import play.api.libs.json.{Json, OFormat}
import sttp.tapir.Schema

import java.util.Date

/**
 * A stored session of a user, with the clients that used it.
 */
case class OutputSession(
    id: String,
    startDate: Date,
    expirationDate: Option[Date],
    lastRequestDate: Date,
    inactivityDate: Option[Date],
    clients: Set[OutputClient],
    userId: String,
    userName: String,
    organisation: String,
    permissions: Set[String]
)

case class OutputClient(remoteAddress: String, userAgent: String)

object OutputClient {
  implicit val format: OFormat[OutputClient] = Json.format[OutputClient]
  implicit val schema: Schema[OutputClient]  = Schema.derived
}

/**
 * The format of `clients` comes from OutputClient's companion; the set is written as a JSON array,
 * and equal clients collapse into one.
 */
object OutputSession {
  implicit val format: OFormat[OutputSession] = Json.format[OutputSession]
  implicit val schema: Schema[OutputSession]  = Schema.derived
}
