/*
 * Holds a caller's remote address and user agent, taken from a Play request header or left blank
 * via `empty`.
 */
package org.cyvetra.thehive.services.session

import play.api.mvc.RequestHeader

final case class Client(remoteAddress: String, userAgent: String)

object Client {
  def empty: Client = Client(remoteAddress = "", userAgent = "")

  def apply(request: RequestHeader): Client =
    Client(
      remoteAddress = request.remoteAddress,
      userAgent = request.headers.get("User-Agent").getOrElse("<not set>")
    )
}
