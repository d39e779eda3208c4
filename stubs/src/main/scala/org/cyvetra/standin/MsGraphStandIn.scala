/*
 * Keeps the mailbox in memory as two folder buffers in insertion order. Test code adds mail with
 * deliver and reads folder contents with subjects, and each request is handled under the same
 * lock. A request is checked for the bearer token and then the user, then routed by its method and
 * path segments. Exceptions become a 500 error in Graph's shape.
 */
package org.cyvetra.standin

import com.sun.net.httpserver.{HttpExchange, HttpServer}
import play.api.libs.json._

import java.net.{InetSocketAddress, URLDecoder}
import java.nio.charset.StandardCharsets
import java.time.{Instant, OffsetDateTime}
import java.util.{Base64, UUID}
import java.util.concurrent.Executors
import scala.collection.mutable
import scala.util.Try

/**
 * STAND-IN for Microsoft Graph (graph.microsoft.com), which can't be had here: an HTTP server on
 * 127.0.0.1 holding the mailbox of one user, with two folders (`Inbox`, `Archive`), answering the
 * mail paths that the Graph SDK sends under `/v1.0/users/{user}`:
 *   GET   mailFolders, mailFolders/{id}/childFolders, mailFolders/{id}/messages?$filter=receivedDateTime gt …Z
 *   GET   messages/{id} (text body), messages/{id}/$value (the raw mail), messages/{id}/attachments
 *   PATCH messages/{id} (isRead)        POST messages/{id}/move (destinationId)
 * Requests without `Authorization: Bearer <accessToken>` get 401. `deliver` puts a mail in the Inbox,
 * received now.
 */
class MsGraphStandIn(user: String, accessToken: String, port: Int = 0) {
  case class Mail(id: String, subject: String, from: String, body: String, attachments: Seq[(String, String, Array[Byte])], received: Instant, var isRead: Boolean = false)

  private val folders = mutable.LinkedHashMap("inbox" -> ("Inbox", mutable.Buffer.empty[Mail]), "archive" -> ("Archive", mutable.Buffer.empty[Mail]))
  private val server  = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0)
  server.setExecutor(Executors.newCachedThreadPool())
  server.createContext("/v1.0/", (exchange: HttpExchange) => Try(handle(exchange)).recover { case e => respond(exchange, 500, error("InternalServerError", e.toString)) })
  server.start()

  /** The base URL to configure (`emailIntake.msGraph.baseUrl`) */
  val url: String = s"http://127.0.0.1:${server.getAddress.getPort}/v1.0"

  def stop(): Unit = server.stop(0)

  def deliver(subject: String, from: String, body: String, attachments: Seq[(String, String, Array[Byte])] = Nil): Unit =
    synchronized(folders("inbox")._2 += Mail(UUID.randomUUID().toString, subject, from, body, attachments, Instant.now()))

  /** The subjects of the mails of a folder (`Inbox`, `Archive`) */
  def subjects(folder: String): Seq[String] = synchronized(folders.values.find(_._1 == folder).toSeq.flatMap(_._2.map(_.subject)))

  private def error(code: String, message: String) = Json.obj("error" -> Json.obj("code" -> code, "message" -> message))

  private def respond(exchange: HttpExchange, status: Int, body: JsValue, contentType: String = "application/json"): Unit =
    respondBytes(exchange, status, Json.stringify(body).getBytes(StandardCharsets.UTF_8), contentType)

  private def respondBytes(exchange: HttpExchange, status: Int, bytes: Array[Byte], contentType: String): Unit = {
    exchange.getResponseHeaders.set("Content-Type", contentType)
    // no kept-alive connection: a client would otherwise reuse one the server has dropped
    exchange.getResponseHeaders.set("Connection", "close")
    exchange.sendResponseHeaders(status, bytes.length.toLong)
    exchange.getResponseBody.write(bytes)
    exchange.close()
  }

  private def folderJson(id: String, name: String, mails: Seq[Mail]) =
    Json.obj("id" -> id, "displayName" -> name, "childFolderCount" -> 0, "totalItemCount" -> mails.size)

  private def address(a: String) = Json.obj("emailAddress" -> Json.obj("address" -> a, "name" -> a))

  private def mailJson(mail: Mail) =
    Json.obj(
      "id"               -> mail.id,
      "subject"          -> mail.subject,
      "receivedDateTime" -> mail.received.toString,
      "hasAttachments"   -> mail.attachments.nonEmpty,
      "isRead"           -> mail.isRead,
      "from"             -> address(mail.from),
      "toRecipients"     -> Json.arr(address(user)),
      "body"             -> Json.obj("contentType" -> "text", "content" -> mail.body)
    )

  private def eml(mail: Mail): Array[Byte] =
    s"From: ${mail.from}\r\nTo: $user\r\nSubject: ${mail.subject}\r\nMessage-ID: <${mail.id}@standin>\r\n\r\n${mail.body}\r\n".getBytes(StandardCharsets.UTF_8)

  /** The field of a request body, whatever the case of its name (the SDK writes `DestinationId`) */
  private def field(exchange: HttpExchange, name: String): Option[JsValue] =
    Json.parse(exchange.getRequestBody.readAllBytes()).asOpt[JsObject].flatMap(_.fields.collectFirst { case (k, v) if k.equalsIgnoreCase(name) => v })

  private def handle(exchange: HttpExchange): Unit = synchronized {
    val path  = exchange.getRequestURI.getPath.stripPrefix("/v1.0/").split('/').toList
    val query = Option(exchange.getRequestURI.getRawQuery).toSeq.flatMap(_.split('&')).flatMap { p =>
      p.split('=') match {
        case Array(k, v) => Some(URLDecoder.decode(k, StandardCharsets.UTF_8) -> URLDecoder.decode(v, StandardCharsets.UTF_8))
        case _           => None
      }
    }.toMap
    def mail(id: String)(f: (Mail, mutable.Buffer[Mail]) => Unit): Unit =
      folders.values.map(_._2).flatMap(mails => mails.find(_.id == id).map(_ -> mails)).headOption match {
        case Some((m, mails)) => f(m, mails)
        case None             => respond(exchange, 404, error("ErrorItemNotFound", "The specified object was not found in the store."))
      }
    (exchange.getRequestMethod, path) match {
      case _ if !Option(exchange.getRequestHeaders.getFirst("Authorization")).contains(s"Bearer $accessToken") =>
        respond(exchange, 401, error("InvalidAuthenticationToken", "Access token is empty or invalid."))
      case (_, "users" :: u :: _) if u != user => respond(exchange, 404, error("ErrorInvalidUser", s"The requested user '$u' is invalid."))
      case ("GET", List(_, _, "mailFolders")) =>
        respond(exchange, 200, Json.obj("value" -> folders.map { case (id, (name, mails)) => folderJson(id, name, mails.toSeq) }))
      // Always an empty list, even for a folder id that does not exist, where Graph answers 404
      // for an unknown folder.
      case ("GET", List(_, _, "mailFolders", _, "childFolders")) => respond(exchange, 200, Json.obj("value" -> Json.arr()))
      case ("GET", List(_, _, "mailFolders", id, "messages")) if folders.contains(id) =>
        // Only a receivedDateTime gt filter is understood; any other expression fails to parse and
        // gets a 500 from the recover, whereas Graph accepts the wider OData filter syntax.
        val after = query.get("$filter").map(f => OffsetDateTime.parse(f.stripPrefix("receivedDateTime gt ").trim).toInstant)
        // The whole folder comes back in one response with no @odata.nextLink, whereas Graph pages
        // its message lists.
        respond(exchange, 200, Json.obj("value" -> folders(id)._2.filter(m => after.forall(m.received.isAfter)).map(mailJson)))
      case ("GET", List(_, _, "messages", id))             => mail(id)((m, _) => respond(exchange, 200, mailJson(m)))
      case ("GET", List(_, _, "messages", id, "$value"))   => mail(id)((m, _) => respondBytes(exchange, 200, eml(m), "text/plain"))
      case ("GET", List(_, _, "messages", id, "attachments")) =>
        mail(id) { (m, _) =>
          respond(
            exchange,
            200,
            Json.obj("value" -> m.attachments.map {
              case (name, contentType, data) =>
                Json.obj(
                  "@odata.type"  -> "#microsoft.graph.fileAttachment",
                  "id"           -> name,
                  "name"         -> name,
                  "contentType"  -> contentType,
                  "size"         -> data.length,
                  "contentBytes" -> Base64.getEncoder.encodeToString(data)
                )
            })
          )
        }
      case ("PATCH", List(_, _, "messages", id)) =>
        val isRead = field(exchange, "isRead").flatMap(_.asOpt[Boolean])
        mail(id) { (m, _) =>
          isRead.foreach(m.isRead = _)
          respond(exchange, 200, mailJson(m))
        }
      case ("POST", List(_, _, "messages", id, "move")) =>
        val destination = field(exchange, "destinationId").flatMap(_.asOpt[String])
        mail(id) { (m, mails) =>
          destination.flatMap(folders.get) match {
            case Some((_, to)) =>
              // The mail keeps its id when moved, whereas Graph by default gives the moved message
              // a new id in the destination folder.
              mails -= m
              to += m
              respond(exchange, 201, mailJson(m))
            case None => respond(exchange, 404, error("ErrorItemNotFound", s"The folder $destination was not found in the store."))
          }
        }
      case (method, _) => respond(exchange, 400, error("BadRequest", s"Unsupported request $method ${exchange.getRequestURI}"))
    }
  }
}
