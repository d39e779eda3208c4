/*
 * Converts alert feeder DTOs into the stored AlertFeeder model and back, using Chimney
 * transformations with some fields overridden. A create input maps straight to the model and gets
 * defaults for missing fields. An update input is first rebuilt into a create input that carries
 * the given name, function name and auth, and then goes through toAlertFeeder. A test input skips
 * the function, and output turns the model's durations back into intervals.
 */
package org.cyvetra.thehive.connector.alertfeeder.controllers

import io.scalaland.chimney.dsl._
import org.cyvetra.client.{Authentication, ClientProxyWSConfig, NoAuthentication}
import org.cyvetra.scalligraph.models.Entity
import org.cyvetra.scalligraph.traversal.TraversalOps
import org.cyvetra.thehive.connector.alertfeeder.dto.v1._
import org.cyvetra.thehive.controllers.v1.Conversion._
import org.cyvetra.thehive.dto.{LongPositive, Method}
import org.cyvetra.thehive.dto.v1.ClientProxyWSConfigDto
import org.cyvetra.thehive.dto.v1.{Header, Interval, IntervalUnit, OutputAuth}
import org.cyvetra.thehive.enterprise.controllers.Conversion._
import org.cyvetra.thehive.models.{AlertFeeder, Function}
import play.api.libs.json.Json

import java.util.concurrent.TimeUnit
import scala.concurrent.duration.FiniteDuration

trait AlertFeederConversion extends TraversalOps {

  implicit class AlertFeederOps(inputAlertFeeder: InputAlertFeeder) {

    /**
     * Absent values get defaults: NoAuthentication, ClientProxyWSConfig.empty, a 10 second timeout
     * and a response max size of 10485760 (10 × 1024 × 1024). The function name is trimmed, and
     * the header list becomes a map, so for duplicate keys the last value wins.
     */
    def toAlertFeeder: AlertFeeder =
      inputAlertFeeder
        .into[AlertFeeder]
        .withFieldComputed(_.functionName, _.functionName.trim)
        .withFieldComputed(_.method, _.method.value)
        .withFieldComputed(_.interval, _.interval.toFiniteDuration)
        .withFieldComputed(_.auth, _.auth.map(_.transformInto[Authentication]).getOrElse(NoAuthentication))
        .withFieldComputed(_.wsConfig, _.proxyConfig.map(_.toClientProxyWSConfig).getOrElse(ClientProxyWSConfig.empty))
        .withFieldComputed(_.requestTimeout, _.requestTimeout.map(_.toFiniteDuration).getOrElse(FiniteDuration(10, TimeUnit.SECONDS)))
        .withFieldComputed(_.responseMaxSize, _.responseMaxSize.getOrElse(10485760L: LongPositive).value)
        .withFieldComputed(_.headers, _.headers.map(l => l.map(h => (h.key, h.value)).toMap).getOrElse(Map.empty))
        .transform
  }

  implicit class UpdateAlertFeederOps(updateAlertFeeder: InputUpdateAlertFeeder) {

    /**
     * The caller supplies the name and function name, which override whatever the update carries.
     * Any auth in the update is resolved through toCreateAuth with currentAuth, so the stored auth
     * can be carried over.
     */
    def toInputAlertFeeder(name: String, functionName: String, currentAuth: Authentication): InputAlertFeeder =
      updateAlertFeeder
        .into[InputAlertFeeder]
        .withFieldConst(_.name, name)
        .withFieldConst(_.functionName, functionName)
        .withFieldComputed(_.auth, _.auth.map(_.toCreateAuth(currentAuth)))
        .transform
  }

  implicit class AlertFeederTestOps(inputAlertFeeder: InputTestAlertFeeder) {

    /**
     * Uses the same defaults as toAlertFeeder, but the function name is always set to the empty
     * string. Auth is resolved against existingAuth before it is converted.
     */
    def toAlertFeeder(existingAuth: Authentication): AlertFeeder =
      inputAlertFeeder
        .into[AlertFeeder]
        .withFieldComputed(_.functionName, _ => "")
        .withFieldComputed(_.method, _.method.value)
        .withFieldComputed(_.interval, _.interval.toFiniteDuration)
        .withFieldComputed(_.auth, c => c.auth.map(_.toCreateAuth(existingAuth).transformInto[Authentication]).getOrElse(NoAuthentication))
        .withFieldComputed(
          _.wsConfig,
          _.proxyConfig
            .map(_.toClientProxyWSConfig)
            .getOrElse(ClientProxyWSConfig.empty)
        )
        .withFieldComputed(_.requestTimeout, _.requestTimeout.map(_.toFiniteDuration).getOrElse(FiniteDuration(10, TimeUnit.SECONDS)))
        .withFieldComputed(_.responseMaxSize, _.responseMaxSize.getOrElse(10485760L: LongPositive).value)
        .withFieldComputed(_.headers, _.headers.map(l => l.map(h => (h.key, h.value)).toMap).getOrElse(Map.empty))
        .transform
  }

  implicit class OutputAlertFeederOps(alertFeeder: AlertFeeder) {

    def toOutput(function: Function with Entity): OutputAlertFeeder =
      // Intervals are truncated to whole units, so a 90 second interval becomes 1 minute and a
      // 1500 ms timeout becomes 1 second. An unknown method string falls back to Get. The proxy
      // config is written to JSON and read back into the DTO, which gives None if that read fails.
      OutputAlertFeeder(
        name = alertFeeder.name,
        description = alertFeeder.description,
        method = Method.fromString(alertFeeder.method).getOrElse(Method.Get),
        url = alertFeeder.url,
        interval = Interval(alertFeeder.interval.toMinutes.toInt, IntervalUnit.Minutes),
        function = function.toOutput,
        headers = Some(alertFeeder.headers.toList.map {
          // Headers are always wrapped in Some, so an empty map gives Some of an empty list.
          case (key, value) => Header(key, value)
        }),
        auth = Some(alertFeeder.auth.transformInto[OutputAuth]),
        body = alertFeeder.body,
        enabled = alertFeeder.enabled,
        wsConfig = ClientProxyWSConfigDto.format.reads(Json.toJson(alertFeeder.wsConfig)).asOpt,
        requestTimeout = Interval(alertFeeder.requestTimeout.toSeconds.toInt, IntervalUnit.Seconds),
        responseMaxSize = alertFeeder.responseMaxSize
      )
  }
}
