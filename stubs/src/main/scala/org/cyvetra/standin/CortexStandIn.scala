package org.cyvetra.standin

import com.sun.net.httpserver.{HttpExchange, HttpServer}
import play.api.libs.json._

import java.net.{InetSocketAddress, URLDecoder}
import java.nio.charset.StandardCharsets
import java.util.concurrent.{ConcurrentHashMap, Executors, TimeUnit}
import scala.concurrent.duration.Duration
import scala.jdk.CollectionConverters._
import scala.util.Try

/**
 * STAND-IN for a Cortex analysis server (the outside engine that runs analyzers on observables and
 * responders on cases, alerts…), which can't be had here. A small HTTP server on 127.0.0.1 that answers
 * the paths of the Cortex API that `org.cyvetra.cortex.client.CortexClient` sends:
 *   GET  /api/user/current                 the user of the API key
 *   GET  /api/analyzer, /api/analyzer/{id}, /api/analyzer/type/{dataType}
 *   GET  /api/responder/type/{dataType}
 *   POST /api/analyzer/{id}/run, /api/responder/{id}/run   a job, Waiting
 *   GET  /api/job/{id}/waitreport?atMost=…                 the job once it has ended, or as it is after atMost
 * Workers are given at construction. A job runs after `runDelay` on a thread of its own: an analyzer
 * reports what it received (full: dataType, data, message, parameters; one taxonomy `info` with the
 * data type and the length of the data; the observables listed in its `parameters.artifacts` as
 * found); a responder reports the operations listed in its `parameters.operations`. A job on a data type its worker doesn't accept fails. With `apiKey` set,
 * requests without `Authorization: Bearer <apiKey>` get 401.
 */
class CortexStandIn(
    analyzers: Seq[CortexStandIn.Worker],
    responders: Seq[CortexStandIn.Worker] = Nil,
    apiKey: Option[String] = None,
    port: Int = 0,
    runDelay: Duration = Duration(200, TimeUnit.MILLISECONDS)
) {
  import CortexStandIn._

  private val jobs     = new ConcurrentHashMap[String, JsObject]()
  private val runner   = Executors.newSingleThreadScheduledExecutor()
  private val server   = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0)
  private var jobCount = 0

  server.setExecutor(Executors.newCachedThreadPool())
  server.createContext("/api/", (exchange: HttpExchange) => Try(handle(exchange)).recover { case e => respond(exchange, 500, Json.obj("message" -> e.toString)) })
  server.start()

  val url: String = s"http://127.0.0.1:${server.getAddress.getPort}"

  /** The jobs received so far */
  def jobCountSoFar: Int = synchronized(jobCount)

  def stop(): Unit = {
    server.stop(0)
    runner.shutdownNow()
    ()
  }

  private def respond(exchange: HttpExchange, status: Int, body: JsValue): Unit = {
    val bytes = Json.stringify(body).getBytes(StandardCharsets.UTF_8)
    exchange.getResponseHeaders.set("Content-Type", "application/json")
    exchange.sendResponseHeaders(status, bytes.length.toLong)
    exchange.getResponseBody.write(bytes)
    exchange.close()
  }

  private def handle(exchange: HttpExchange): Unit = {
    val method = exchange.getRequestMethod
    val path   = exchange.getRequestURI.getRawPath.stripPrefix("/api/").split('/').toList.map(URLDecoder.decode(_, StandardCharsets.UTF_8))
    lazy val body = Json.parse(exchange.getRequestBody.readAllBytes())
    val query = Option(exchange.getRequestURI.getRawQuery).toSeq.flatMap(_.split('&')).flatMap { p =>
      p.split('=') match {
        case Array(k, v) => Some(k -> URLDecoder.decode(v, StandardCharsets.UTF_8))
        case _           => None
      }
    }.toMap
    val authorized = apiKey.forall(k => Option(exchange.getRequestHeaders.getFirst("Authorization")).contains(s"Bearer $k"))
    def notFound(what: String): Unit = respond(exchange, 404, Json.obj("type" -> "NotFoundError", "message" -> s"$what not found"))
    (method, path) match {
      case _ if !authorized                               => respond(exchange, 401, Json.obj("type" -> "AuthenticationError", "message" -> "Authentication failure"))
      case ("GET", List("user", "current"))               => respond(exchange, 200, Json.obj("id" -> "standin", "name" -> "stand-in user", "roles" -> Seq("read", "analyze")))
      case ("GET", List("analyzer"))                      => respond(exchange, 200, Json.toJson(analyzers.map(_.toJson)))
      case ("GET", List("analyzer", "type", dataType))    => respond(exchange, 200, Json.toJson(analyzers.filter(_.dataTypeList.contains(dataType)).map(_.toJson)))
      case ("GET", List("responder", "type", dataType))   => respond(exchange, 200, Json.toJson(responders.filter(_.dataTypeList.contains(dataType)).map(_.toJson)))
      case ("GET", List("analyzer", id))                  => analyzers.find(_.id == id).fold(notFound(s"Analyzer $id"))(w => respond(exchange, 200, w.toJson))
      case ("POST", List("analyzer", id, "run"))          => analyzers.find(_.id == id).fold(notFound(s"Analyzer $id"))(w => respond(exchange, 200, run(w, body, isResponder = false)))
      case ("POST", List("responder", id, "run"))         => responders.find(_.id == id).fold(notFound(s"Responder $id"))(w => respond(exchange, 200, run(w, body, isResponder = true)))
      case ("GET", List("job", id, "waitreport"))         =>
        val deadline = System.currentTimeMillis() + query.get("atMost").flatMap(d => Try(Duration(d).toMillis).toOption).getOrElse(0L)
        def ended(j: JsObject) = Seq("Success", "Failure").contains((j \ "status").as[String])
        while (Option(jobs.get(id)).exists(j => !ended(j)) && System.currentTimeMillis() < deadline) Thread.sleep(20)
        Option(jobs.get(id)).fold(notFound(s"Job $id"))(respond(exchange, 200, _))
      case _ => respond(exchange, 404, Json.obj("type" -> "NotFoundError", "message" -> s"$method ${exchange.getRequestURI} not found"))
    }
  }

  private def run(worker: Worker, input: JsValue, isResponder: Boolean): JsObject = {
    val dataType = (input \ "dataType").as[String]
    val id       = synchronized { jobCount += 1; s"job-$jobCount" }
    val now      = System.currentTimeMillis()
    val job = Json.obj(
      "id"                 -> id,
      "workerId"           -> worker.id,
      "workerName"         -> worker.name,
      "workerDefinitionId" -> worker.definitionId,
      "dataType"           -> dataType,
      "status"             -> "Waiting",
      "date"               -> now
    )
    jobs.put(id, job)
    runner.schedule(
      (() => {
        val report =
          if (!worker.dataTypeList.contains(dataType)) Json.obj("success" -> false, "errorMessage" -> s"${worker.name} doesn't accept $dataType")
          else if (isResponder) Json.obj("success" -> true, "full" -> Json.obj("message" -> s"${worker.name} done"), "operations" -> (input \ "parameters" \ "operations").asOpt[JsArray].getOrElse[JsArray](JsArray.empty))
          else {
            val data = (input \ "data").asOpt[String].getOrElse(Json.stringify((input \ "data").getOrElse(JsNull)))
            Json.obj(
              "success" -> true,
              "summary" -> Json.obj("taxonomies" -> Json.arr(Json.obj("level" -> "info", "namespace" -> worker.name, "predicate" -> dataType, "value" -> data.length))),
              "full"    -> Json.obj("dataType" -> dataType, "data" -> data, "message" -> (input \ "message").asOpt[String], "parameters" -> (input \ "parameters").asOpt[JsObject]),
              "artifacts" -> (input \ "parameters" \ "artifacts").asOpt[JsArray].getOrElse[JsArray](JsArray.empty)
            )
          }
        val status = if ((report \ "success").as[Boolean]) "Success" else "Failure"
        jobs.put(id, job ++ Json.obj("status" -> status, "startDate" -> now, "endDate" -> System.currentTimeMillis(), "report" -> report))
      }): Runnable,
      runDelay.toMillis,
      TimeUnit.MILLISECONDS
    )
    job
  }
}

object CortexStandIn {
  case class Worker(id: String, name: String, version: String, description: String, dataTypeList: Seq[String]) {
    def definitionId: String = s"${name}_$version".replace('.', '_')
    def toJson: JsObject =
      Json.obj("id" -> id, "name" -> name, "version" -> version, "description" -> description, "dataTypeList" -> dataTypeList, "workerDefinitionId" -> definitionId)
  }

  /** Runs the stand-in for the program: `CortexStandIn [port] [apiKey]` (port 9001 by default), with one analyzer and one responder */
  def main(args: Array[String]): Unit = {
    val standIn = new CortexStandIn(
      Seq(Worker("echo", "Echo", "1.0", "Reports the data it receives", Seq("ip", "domain", "url", "fqdn", "hash", "mail", "filename", "other"))),
      Seq(Worker("tagger", "Tagger", "1.0", "Returns the operations given in its parameters", Seq("thehive:case", "thehive:alert", "thehive:case_artifact", "thehive:case_task"))),
      args.lift(1),
      args.headOption.fold(9001)(_.toInt)
    )
    println(s"Cortex stand-in on ${standIn.url}")
    Thread.currentThread().join()
  }
}
