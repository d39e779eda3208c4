/*
 * Describes the request body for testing an alert feeder: an HTTP fetch definition with method,
 * URL, interval, optional body, headers, auth, proxy and limits, carrying tapir annotations for
 * validation and documented examples.
 */
package org.cyvetra.thehive.connector.alertfeeder.dto.v1

import org.cyvetra.thehive.dto.v1.{ClientProxyWSConfigDto, Header, Interval, UpdateAuth}
import org.cyvetra.thehive.dto._
import sttp.tapir.Schema.annotations.{encodedExample, validate}

case class InputTestAlertFeeder(
    name: String128,
    description: Description,
    @validate(InputAlertFeeder.fetchMethodValidator)
    method: Method,
    url: StringUrl,
    interval: Interval,
    body: Option[String] = None,
    headers: Option[List[Header]] = None,
    @encodedExample(true)
    enabled: Boolean = true,
    auth: Option[UpdateAuth] = None,
    proxyConfig: Option[ClientProxyWSConfigDto] = None,
    requestTimeout: Option[Interval],
    @encodedExample(10L * 1024L * 1024L)
    responseMaxSize: Option[LongPositive]
)
