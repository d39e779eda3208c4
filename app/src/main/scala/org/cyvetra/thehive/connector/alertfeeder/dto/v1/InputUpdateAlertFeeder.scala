/*
 * Defines the request body for updating an alert feeder, reusing the fetch-method validator from
 * InputAlertFeeder and giving tapir schema example values.
 */
package org.cyvetra.thehive.connector.alertfeeder.dto.v1

import org.cyvetra.thehive.connector.alertfeeder.dto.v1.InputAlertFeeder.fetchMethodValidator
import org.cyvetra.thehive.dto.v1.{ClientProxyWSConfigDto, Header, Interval, UpdateAuth}
import org.cyvetra.thehive.dto.Description
import org.cyvetra.thehive.dto.LongPositive
import org.cyvetra.thehive.dto.Method
import org.cyvetra.thehive.dto.StringUrl
import sttp.tapir.Schema.annotations.{encodedExample, validate}

/**
 * Unlike the other optional fields, requestTimeout and responseMaxSize have no defaults, so Scala
 * callers must pass them explicitly, even as None; enabled defaults to true.
 */
case class InputUpdateAlertFeeder(
    description: Description,
    @validate(fetchMethodValidator) method: Method,
    url: StringUrl,
    interval: Interval,
    body: Option[String] = None,
    headers: Option[List[Header]] = None,
    @encodedExample(true) enabled: Boolean = true,
    auth: Option[UpdateAuth] = None,
    proxyConfig: Option[ClientProxyWSConfigDto] = None,
    requestTimeout: Option[Interval],
    @encodedExample(10485760L) responseMaxSize: Option[LongPositive]
)
