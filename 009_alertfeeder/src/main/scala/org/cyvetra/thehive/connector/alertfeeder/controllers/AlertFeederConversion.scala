package org.cyvetra.thehive.connector.alertfeeder.controllers

import io.scalaland.chimney.dsl._
import org.cyvetra.client.{Authentication, ClientProxyWSConfig, NoAuthentication}
import org.cyvetra.scalligraph.models.Entity
import org.cyvetra.scalligraph.traversal.TraversalOps
import org.cyvetra.thehive.connector.alertfeeder.dto.v1.{InputAlertFeeder, InputTestAlertFeeder, InputUpdateAlertFeeder, OutputAlertFeeder}
import org.cyvetra.thehive.controllers.v1.Conversion._
import org.cyvetra.thehive.dto.v1.ClientProxyWSConfigDto
import org.cyvetra.thehive.enterprise.controllers.Conversion.functionOutput
import org.cyvetra.thehive.models.{AlertFeeder, Function}
import play.api.libs.json.Json

import java.util.concurrent.TimeUnit

trait AlertFeederConversion extends TraversalOps {
  implicit class AlertFeederOps(inputAlertFeeder: InputAlertFeeder) {

    /**
     * Absent optional fields fall back to defaults: no auth, empty proxy config, no headers, a
     * 10-second request timeout and a 10 MiB response limit (10 × 1024 × 1024 = 10485760 bytes).
     * Duplicate header keys keep the last value, and the function name is trimmed.
     */
    def toAlertFeeder: AlertFeeder =
      inputAlertFeeder
        .into[AlertFeeder]
        .withFieldComputed(_.functionName, _.functionName.trim)
        .withFieldComputed(_.method, _.method.value)
        .withFieldComputed(_.interval, _.interval.toFiniteDuration)
        .withFieldComputed(_.auth, _.auth.map(_.transformInto[Authentication]).getOrElse(NoAuthentication))
        .withFieldComputed(_.wsConfig, _.proxyConfig.map(_.toClientProxyWSConfig).getOrElse(ClientProxyWSConfig.empty))
        .withFieldComputed(_.requestTimeout, _.requestTimeout.map(_.toFiniteDuration).getOrElse(scala.concurrent.duration.FiniteDuration(10, TimeUnit.SECONDS)))
        .withFieldComputed(_.responseMaxSize, _.responseMaxSize.getOrElse(org.cyvetra.thehive.dto.LongPositive(10L * 1024 * 1024)).value)
        .withFieldComputed(_.headers, _.headers.map(_.map(header => header.key -> header.value).toMap).getOrElse(Map.empty))
        .enableDefaultValues
        .transform
  }

  implicit class UpdateAlertFeederOps(updateAlertFeeder: InputUpdateAlertFeeder) {

    /**
     * Name and function name come from the caller, not the update payload. Any auth given is
     * combined with the feeder's current auth.
     */
    def toInputAlertFeeder(name: String, functionName: String, currentAuth: Authentication): InputAlertFeeder =
      updateAlertFeeder
        .into[InputAlertFeeder]
        .withFieldConst(_.name, org.cyvetra.thehive.dto.String128(name))
        .withFieldConst(_.functionName, functionName)
        .withFieldComputed(_.auth, _.auth.map(_.toCreateAuth(currentAuth)))
        .transform
  }

  implicit class AlertFeederTestOps(inputAlertFeeder: InputTestAlertFeeder) {

    /**
     * Builds a feeder for a test request only. Its function name is not taken from the input, and
     * auth is derived from the existing feeder's auth.
     */
    def toAlertFeeder(existingAuth: Authentication): AlertFeeder =
      inputAlertFeeder
        .into[AlertFeeder]
        .withFieldComputed(_.functionName, _ => "")
        .withFieldComputed(_.method, _.method.value)
        .withFieldComputed(_.interval, _.interval.toFiniteDuration)
        .withFieldComputed(_.auth, _.auth.map(_.toCreateAuth(existingAuth).transformInto[Authentication]).getOrElse(NoAuthentication))
        .withFieldComputed(_.wsConfig, _.proxyConfig.map(_.toClientProxyWSConfig).getOrElse(ClientProxyWSConfig.empty))
        .withFieldComputed(_.requestTimeout, _.requestTimeout.map(_.toFiniteDuration).getOrElse(scala.concurrent.duration.FiniteDuration(10, TimeUnit.SECONDS)))
        .withFieldComputed(_.responseMaxSize, _.responseMaxSize.getOrElse(org.cyvetra.thehive.dto.LongPositive(10L * 1024 * 1024)).value)
        .withFieldComputed(_.headers, _.headers.map(_.map(header => header.key -> header.value).toMap).getOrElse(Map.empty))
        .enableDefaultValues
        .transform
  }

  implicit class OutputAlertFeederOps(alertFeeder: AlertFeeder) {

    def toOutput(function: Function with Entity): OutputAlertFeeder =
      // Interval is reported in whole minutes and the request timeout in whole seconds, both
      // truncated, so 90 seconds shows as 1 minute and 1500 ms as 1 second. An unrecognised stored
      // method is shown as GET.
      OutputAlertFeeder(
        name = org.cyvetra.thehive.dto.String128("name", alertFeeder.name),
        description = org.cyvetra.thehive.dto.Description("description", alertFeeder.description),
        method = org.cyvetra.thehive.dto.Method.fromString(alertFeeder.method).getOrElse(org.cyvetra.thehive.dto.Method.Get),
        url = org.cyvetra.thehive.dto.StringUrl("url", alertFeeder.url),
        interval = org.cyvetra.thehive.dto.v1
          .Interval(org.cyvetra.thehive.dto.IntPositive(alertFeeder.interval.toMinutes.toInt), org.cyvetra.thehive.dto.v1.IntervalUnit.Minutes),
        function = function.toOutput,
        headers = Some(
          alertFeeder.headers.toList.map {
            // Headers are always emitted, as an empty list when none are stored.
            case (key, value) =>
              org.cyvetra.thehive.dto.v1.Header(org.cyvetra.thehive.dto.StringAscii("key", key), org.cyvetra.thehive.dto.String8192("value", value))
          }
        ),
        auth = Some(alertFeeder.auth.transformInto[org.cyvetra.thehive.dto.v1.Auth]),
        body = alertFeeder.body,
        enabled = alertFeeder.enabled,
        wsConfig = ClientProxyWSConfigDto.format.reads(Json.toJson(alertFeeder.wsConfig)(ClientProxyWSConfig.writes)).asOpt,
        requestTimeout =
          org.cyvetra.thehive.dto.v1.Interval(org.cyvetra.thehive.dto.IntPositive(alertFeeder.requestTimeout.toSeconds.toInt), org.cyvetra.thehive.dto.v1.IntervalUnit.Seconds),
        responseMaxSize = org.cyvetra.thehive.dto.LongPositive(alertFeeder.responseMaxSize)
      )
  }
}
