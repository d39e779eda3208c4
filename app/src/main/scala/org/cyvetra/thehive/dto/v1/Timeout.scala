/*
 * Connection, idle and request timeouts, each two minutes unless overridden.
 */
package org.cyvetra.thehive.dto.v1

import scala.concurrent.duration._

case class Timeout(connection: Duration = 2.minutes, idle: Duration = 2.minutes, request: Duration = 2.minutes)
