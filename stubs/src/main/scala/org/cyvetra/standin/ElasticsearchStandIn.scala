/*
 * Serves a small in-memory imitation of the Elasticsearch REST API over HTTP on 127.0.0.1. handle
 * splits and decodes the path, then runs route under the object's lock, so one request at a time
 * touches indices, templates and policies. Writes go through write. Search, count and
 * delete-by-query go through matching, which resolves the index pattern and tests each document
 * with matches. An exception while routing is answered as a 400.
 */
package org.cyvetra.standin

import com.sun.net.httpserver.{HttpExchange, HttpServer}
import play.api.libs.json._

import java.net.{InetSocketAddress, URLDecoder}
import java.nio.charset.StandardCharsets
import java.util.UUID
import java.util.concurrent.Executors
import scala.collection.mutable
import scala.util.Try

/**
 * STAND-IN for an Elasticsearch server (no registry serves one that runs in-process here). A small
 * HTTP server on 127.0.0.1 that holds its documents in memory and answers the requests of
 * `org.cyvetra.elasticsearch.client.ESClient`:
 *   GET  /_cluster/health                           green, never timed out
 *   GET|PUT /_ilm/policy/{name}, HEAD|PUT /_index_template/{name}   kept as given
 *   HEAD|PUT|DELETE /{index}                        exists / create (400 if it exists) / drop
 *   PUT /{index}/_settings, POST /{index}/_refresh  accepted
 *   POST /{from}/_clone/{to}                        a copy of the documents
 *   PUT /{index}/_create/{id}, POST /{index}/_doc   one document (409 if the id exists)
 *   POST [/{index}]/_bulk                           create, index and delete actions
 *   POST /{index}/_search, _count, _delete_by_query  on the documents that match the query
 * An index is made by its first write. Queries: bool (must, filter, should, must_not), match_all,
 * match_none, ids, term, terms, range, prefix, wildcard, match, match_phrase, regexp, exists, nested;
 * search has sort, from and size (10 by default). Index names may be comma lists and hold `*`.
 */
class ElasticsearchStandIn(port: Int = 0) extends AutoCloseable {
  private val indices   = mutable.LinkedHashMap.empty[String, mutable.LinkedHashMap[String, JsObject]]
  private val templates = mutable.Map.empty[String, JsValue]
  private val policies  = mutable.Map.empty[String, JsValue]
  private val server    = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0)
  server.setExecutor(Executors.newFixedThreadPool(4))
  server.createContext("/", (exchange: HttpExchange) => handle(exchange))
  server.start()

  /** The address to give as Elasticsearch host */
  def address: String = s"127.0.0.1:${server.getAddress.getPort}"

  /** The documents of an index, by id */
  def documents(index: String): Map[String, JsObject] = synchronized(indices.get(index).fold(Map.empty[String, JsObject])(_.toMap))

  override def close(): Unit = server.stop(0)

  private def handle(exchange: HttpExchange): Unit = {
    val body   = new String(exchange.getRequestBody.readAllBytes(), StandardCharsets.UTF_8)
    val path   = exchange.getRequestURI.getPath.split('/').filter(_.nonEmpty).map(URLDecoder.decode(_, "UTF-8")).toList
    val (status, response) = Try(synchronized(route(exchange.getRequestMethod, path, body))).recover {
      case e => 400 -> Json.obj("error" -> Json.obj("type" -> "parsing_exception", "reason" -> String.valueOf(e.getMessage)), "status" -> 400)
    }.get
    val bytes = Json.toBytes(response)
    exchange.getResponseHeaders.add("Content-Type", "application/json")
    if (exchange.getRequestMethod == "HEAD") exchange.sendResponseHeaders(status, -1)
    else {
      exchange.sendResponseHeaders(status, bytes.length.toLong)
      exchange.getResponseBody.write(bytes)
    }
    exchange.close()
  }

  private def json(body: String): JsObject = if (body.trim.isEmpty) JsObject.empty else Json.parse(body).as[JsObject]
  private val ack                          = 200 -> Json.obj("acknowledged" -> true)
  private def notFound(what: String)       = 404 -> Json.obj("error" -> Json.obj("type" -> "index_not_found_exception", "reason" -> s"no such index [$what]"), "status" -> 404)
  private def kept(map: mutable.Map[String, JsValue], name: String) = map.get(name).fold(notFound(name))(v => 200 -> Json.obj(name -> v))

  private def route(method: String, path: List[String], body: String): (Int, JsValue) =
    (method, path) match {
      // The status is always green here, while Elasticsearch reports yellow or red when shards are
      // unassigned.
      case ("GET", "_cluster" :: "health" :: Nil)             => 200 -> Json.obj("status" -> "green", "timed_out" -> false)
      // GET answers with the stored body as {name: body}. Elasticsearch wraps a policy with its
      // version and modified_date, and answers a template GET with an index_templates array.
      case ("GET" | "HEAD", "_ilm" :: "policy" :: name :: Nil) => kept(policies, name)
      case ("PUT", "_ilm" :: "policy" :: name :: Nil)          => policies(name) = json(body); ack
      case ("GET" | "HEAD", "_index_template" :: name :: Nil)  => kept(templates, name)
      case ("PUT", "_index_template" :: name :: Nil)           => templates(name) = json(body); ack
      case ("POST", "_bulk" :: Nil)                            => bulk(None, body)
      case ("POST", index :: "_bulk" :: Nil)                   => bulk(Some(index), body)
      case ("HEAD" | "GET", index :: Nil)                      => if (indices.contains(index)) 200 -> Json.obj(index -> Json.obj()) else notFound(index)
      case ("PUT", index :: Nil) if indices.contains(index)    => 400 -> Json.obj("error" -> Json.obj("type" -> "resource_already_exists_exception"), "status" -> 400)
      // The request body, with any settings or mappings, is ignored here, while Elasticsearch
      // applies it to the new index.
      case ("PUT", index :: Nil)                               => indices(index) = mutable.LinkedHashMap.empty; 200 -> Json.obj("acknowledged" -> true, "index" -> index)
      case ("DELETE", index :: Nil)                            => indices.remove(index).fold(notFound(index))(_ => ack)
      case ("PUT", index :: "_settings" :: Nil)                => if (indices.contains(index)) ack else notFound(index)
      // Does nothing here, since every write is searchable at once. In Elasticsearch a write shows
      // in search only after a refresh.
      case ("POST", index :: "_refresh" :: Nil)                => if (indices.contains(index)) 200 -> Json.obj("_shards" -> Json.obj("failed" -> 0)) else notFound(index)
      // Copies the documents without any check. Elasticsearch refuses to clone a source index that
      // is not write-blocked.
      case ("POST", from :: "_clone" :: to :: Nil)             => indices.get(from).fold(notFound(from)) { docs => indices(to) = docs.clone(); ack }
      case ("PUT" | "POST", index :: "_create" :: id :: Nil)   => write(index, id, json(body), create = true)
      case ("POST", index :: "_doc" :: Nil)                    => write(index, UUID.randomUUID().toString, json(body), create = true)
      case ("PUT" | "POST", index :: "_doc" :: id :: Nil)      => write(index, id, json(body), create = false)
      case ("GET" | "POST", index :: "_search" :: Nil)         => search(index, json(body))
      case ("GET" | "POST", index :: "_count" :: Nil)          => matching(index, json(body)).map(m => 200 -> Json.obj("count" -> m.size)).getOrElse(notFound(index))
      case ("POST", index :: "_delete_by_query" :: Nil) =>
        matching(index, json(body)).fold(notFound(index)) { m =>
          m.foreach { case (i, id, _) => indices(i).remove(id) }
          200 -> Json.obj("deleted" -> m.size, "failures" -> Json.arr())
        }
      case _ => 400 -> Json.obj("error" -> Json.obj("type" -> "illegal_argument_exception", "reason" -> s"$method /${path.mkString("/")} is not served"), "status" -> 400)
    }

  private def write(index: String, id: String, doc: JsObject, create: Boolean): (Int, JsObject) = {
    val docs = indices.getOrElseUpdate(index, mutable.LinkedHashMap.empty)
    if (create && docs.contains(id))
      409 -> Json.obj("error" -> Json.obj("type" -> "version_conflict_engine_exception", "reason" -> s"[$id]: document already exists"), "status" -> 409)
    else {
      val status = if (docs.contains(id)) 200 else 201
      docs(id) = doc
      status -> Json.obj("_index" -> index, "_id" -> id, "result" -> (if (status == 201) "created" else "updated"), "status" -> status)
    }
  }

  private def bulk(defaultIndex: Option[String], body: String): (Int, JsValue) = {
    val lines = body.split('\n').iterator.map(_.trim).filter(_.nonEmpty).map(Json.parse(_).as[JsObject])
    val items = mutable.Buffer.empty[JsObject]
    while (lines.hasNext) {
      val (action, meta) = lines.next().fields.head
      val index          = (meta \ "_index").asOpt[String].orElse(defaultIndex).get
      val id             = (meta \ "_id").asOpt[String].getOrElse(UUID.randomUUID().toString)
      val (status, result) = action match {
        case "delete" =>
          indices.get(index).flatMap(_.remove(id)).fold(404 -> Json.obj("_id" -> id, "result" -> "not_found"))(_ => 200 -> Json.obj("_id" -> id, "result" -> "deleted"))
        case _ => write(index, id, lines.next(), create = action == "create")
      }
      items += Json.obj(action -> (result ++ Json.obj("_index" -> index, "_id" -> id, "status" -> status)))
    }
    200 -> Json.obj("took" -> 1, "errors" -> items.exists(i => (i.values.head \ "status").as[Int] >= 300), "items" -> items)
  }

  /** The documents (index, id, source) of the indices named by the pattern that match the query of the body; None if a named index is missing */
  private def matching(pattern: String, body: JsObject): Option[Seq[(String, String, JsObject)]] = {
    val names = pattern.split(',').toSeq.map { name =>
      if (name.contains('*')) Some(indices.keys.filter(_.matches(name.split("\\*", -1).map(java.util.regex.Pattern.quote).mkString(".*"))).toSeq)
      else Option.when(indices.contains(name))(Seq(name))
    }
    Option.when(names.forall(_.isDefined)) {
      val query = (body \ "query").asOpt[JsObject].getOrElse(Json.obj("match_all" -> Json.obj()))
      names.flatten.flatten.distinct.flatMap(i => indices(i).toSeq.collect { case (id, doc) if matches(query, id, doc) => (i, id, doc) })
    }
  }

  private def search(index: String, body: JsObject): (Int, JsValue) =
    matching(index, body).fold(notFound(index)) { found =>
      val sorts  = (body \ "sort").asOpt[Seq[JsValue]].getOrElse(Nil).map {
        case JsString(field) => field -> "asc"
        case o: JsObject =>
          val (field, order) = o.fields.head
          field -> order.asOpt[String].orElse((order \ "order").asOpt[String]).getOrElse("asc")
        case other => throw new IllegalArgumentException(s"bad sort $other")
      }
      val sorted = sorts.reverse.foldLeft(found) {
        case (docs, (field, order)) =>
          val s = docs.sortWith((a, b) => compare(values(a._3, field).headOption, values(b._3, field).headOption) < 0)
          // Reversing for desc puts documents that lack the field first. By default Elasticsearch
          // puts missing values last in either order.
          if (order == "desc") s.reverse else s
      }
      val from = (body \ "from").asOpt[Int].getOrElse(0)
      val size = (body \ "size").asOpt[Int].getOrElse(10)
      // Every hit gets a score of 1, and without a sort the hits keep their stored order.
      // Elasticsearch scores and ranks hits by relevance.
      val hits = sorted.slice(from, from + size).map { case (i, id, doc) => Json.obj("_index" -> i, "_id" -> id, "_score" -> 1, "_source" -> doc) }
      200 -> Json.obj("took" -> 1, "timed_out" -> false, "hits" -> Json.obj("total" -> Json.obj("value" -> found.size, "relation" -> "eq"), "hits" -> hits))
    }

  /** The values at a dotted path, arrays flattened */
  private def values(doc: JsValue, field: String): Seq[JsValue] =
    field.split('.').foldLeft(Seq(doc)) { (vs, key) =>
      vs.flatMap {
        case o: JsObject => o.value.get(key).toSeq
        case _           => Nil
      }.flatMap {
        case JsArray(a) => a.toSeq
        case v          => Seq(v)
      }
    }.filterNot(_ == JsNull)

  private def compare(a: Option[JsValue], b: Option[JsValue]): Int =
    (a, b) match {
      case (Some(JsNumber(x)), Some(JsNumber(y))) => x.compare(y)
      case (Some(x), Some(y))                     => text(x).compare(text(y))
      case (None, Some(_))                        => 1
      case (Some(_), None)                        => -1
      case _                                      => 0
    }

  private def text(v: JsValue): String = v match {
    case JsString(s) => s
    case other       => other.toString
  }

  private def same(a: JsValue, b: JsValue): Boolean = compare(Some(a), Some(b)) == 0

  private def clauses(v: JsValue): Seq[JsObject] = v match {
    case JsArray(a)  => a.toSeq.map(_.as[JsObject])
    case o: JsObject => Seq(o)
    case _           => Nil
  }

  private def words(s: String): Seq[String] = s.toLowerCase.split("\\W+").toSeq.filter(_.nonEmpty)

  private def glob(pattern: String): String =
    pattern.foldLeft(("", false)) {
      case ((acc, true), c)  => (acc + java.util.regex.Pattern.quote(c.toString), false)
      case ((acc, _), '\\')  => (acc, true)
      case ((acc, _), '*')   => (acc + ".*", false)
      case ((acc, _), '?')   => (acc + ".", false)
      case ((acc, _), c)     => (acc + java.util.regex.Pattern.quote(c.toString), false)
    }._1

  private def matches(query: JsObject, id: String, doc: JsValue): Boolean = {
    val (kind, arg) = query.fields.head
    def fieldArg: (String, JsValue) = arg.as[JsObject].fields.head
    def valueOf(v: JsValue, key: String): JsValue = v match {
      case o: JsObject => (o \ key).getOrElse(o)
      case other       => other
    }
    kind match {
      case "match_all"  => true
      case "match_none" => false
      case "bool" =>
        val must    = clauses((arg \ "must").getOrElse(JsNull)) ++ clauses((arg \ "filter").getOrElse(JsNull))
        val should  = clauses((arg \ "should").getOrElse(JsNull))
        val mustNot = clauses((arg \ "must_not").getOrElse(JsNull))
        must.forall(matches(_, id, doc)) && mustNot.forall(!matches(_, id, doc)) &&
        (should.isEmpty || should.exists(matches(_, id, doc)))
      case "ids"    => (arg \ "values").as[Seq[String]].contains(id)
      case "exists" => values(doc, (arg \ "field").as[String]).nonEmpty
      case "nested" =>
        val path = (arg \ "path").as[String]
        values(doc, path).exists(n => matches((arg \ "query").as[JsObject], id, Json.obj(path -> n)))
      case "term" =>
        val (field, v) = fieldArg
        // The stored value is compared as it is. Elasticsearch matches a term on a text field
        // against the field's analyzed tokens.
        values(doc, field).exists(same(_, valueOf(v, "value")))
      case "terms" =>
        val (field, vs) = fieldArg
        values(doc, field).exists(d => vs.as[Seq[JsValue]].exists(same(d, _)))
      case "range" =>
        val (field, bounds) = fieldArg
        values(doc, field).exists { d =>
          bounds.as[JsObject].fields.forall {
            case ("gte", b) => compare(Some(d), Some(b)) >= 0
            case ("gt", b)  => compare(Some(d), Some(b)) > 0
            case ("lte", b) => compare(Some(d), Some(b)) <= 0
            case ("lt", b)  => compare(Some(d), Some(b)) < 0
            case _          => true
          }
        }
      case "prefix" =>
        val (field, v) = fieldArg
        values(doc, field).exists(d => text(d).startsWith(text(valueOf(v, "value"))))
      case "wildcard" =>
        val (field, v) = fieldArg
        values(doc, field).exists(d => text(d).matches(glob(text(valueOf(v, "value")))))
      case "regexp" =>
        val (field, v) = fieldArg
        values(doc, field).exists(d => text(d).matches(text(valueOf(v, "value"))))
      case "match" =>
        val (field, v) = fieldArg
        // Words are lower-cased and split on non-word characters whatever the field's mapping.
        // Elasticsearch analyzes the text with the analyzer mapped for the field.
        val wanted     = words(text(valueOf(v, "query")))
        val all        = (v \ "operator").asOpt[String].contains("and")
        values(doc, field).exists { d =>
          val present = words(text(d)).toSet
          if (all) wanted.forall(present) else wanted.exists(present)
        }
      case "match_phrase" =>
        val (field, v) = fieldArg
        values(doc, field).exists(d => words(text(d)).mkString(" ").contains(words(text(valueOf(v, "query"))).mkString(" ")))
      case other => throw new IllegalArgumentException(s"query [$other] is not served")
    }
  }
}

object ElasticsearchStandIn {

  /** Serves on the port given (9200 by default) until the process is stopped */
  def main(args: Array[String]): Unit = {
    val es = new ElasticsearchStandIn(args.headOption.fold(9200)(_.toInt))
    println(s"Elasticsearch stand-in on ${es.address}")
  }
}
