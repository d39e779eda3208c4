/*
 * Checks HTTP basic credentials against the lines of a htpasswd file and, when they match, builds
 * the auth context of the user with the same login. The file is read again on every check, and a
 * file that can't be read gives no users. Credentials that don't match or can't be decoded pass to
 * the next action function.
 */
package org.cyvetra.thehive.services

import org.apache.commons.codec.digest.{Crypt, Md5Crypt}
import org.cyvetra.scalligraph.auth.{AuthSrv, UserSrv}
import org.cyvetra.scalligraph.controllers.AuthenticatedRequest
import org.cyvetra.scalligraph.EntityIdOrName
import play.api.mvc.{ActionFunction, Request, Result}

import java.nio.charset.StandardCharsets
import java.nio.file.{Files, Path}
import java.security.MessageDigest
import java.util.Base64
import scala.concurrent.{ExecutionContext, Future}
import scala.jdk.CollectionConverters._
import scala.util.Try

/**
 * Authenticates the requests that carry HTTP basic credentials of a user of a htpasswd file
 * (`login:hash` lines, hashed with apr1 MD5, SHA-1 or crypt); the user must also be known here.
 * Other credentials go to the next service.
 */
class HtPasswdAuthSrv(config: HtPasswdAuthSrv.HtPasswordConfig, userSrv: UserSrv) extends AuthSrv {
  override val name: String = "htpasswd"

  private def passwords: Map[String, String] =
    // Each line is split on its first colon and both parts are trimmed. Lines without a colon are
    // skipped, and a later line for a login replaces an earlier one.
    Try(Files.readAllLines(config.file, StandardCharsets.UTF_8).asScala.flatMap(_.split(":", 2) match {
      case Array(login, hash) => Some(login.trim -> hash.trim)
      case _                  => None
    }).toMap).getOrElse(Map.empty)

  def checkPassword(login: String, password: String): Boolean =
    // An unknown login gives false. The hash prefix picks the scheme: "$apr1$" is recomputed with
    // the stored salt, and "{SHA}" is compared with the Base64 SHA-1 of the UTF-8 password. Any
    // other hash goes to crypt, and a crypt error counts as a mismatch.
    passwords.get(login).exists {
      case hash if hash.startsWith("$apr1$") => Md5Crypt.apr1Crypt(password, hash) == hash
      case hash if hash.startsWith("{SHA}") =>
        hash.drop(5) == Base64.getEncoder.encodeToString(MessageDigest.getInstance("SHA-1").digest(password.getBytes(StandardCharsets.UTF_8)))
      case hash => Try(Crypt.crypt(password, hash) == hash).getOrElse(false)
    }

  override def actionFunction(next: ActionFunction[Request, AuthenticatedRequest]): ActionFunction[Request, AuthenticatedRequest] =
    new ActionFunction[Request, AuthenticatedRequest] {
      override protected def executionContext: ExecutionContext = ExecutionContext.parasitic

      override def invokeBlock[A](request: Request[A], block: AuthenticatedRequest[A] => Future[Result]): Future[Result] =
        request.headers.get("Authorization").filter(_.startsWith("Basic ")) match {
          case Some(header) =>
            Try(new String(Base64.getDecoder.decode(header.drop(6)), StandardCharsets.UTF_8).split(":", 2)).toOption match {
              case Some(Array(login, password)) if checkPassword(login, password) =>
                // The organisation comes from the X-Organisation header when present, otherwise
                // getAuthContext gets None.
                val organisation = request.headers.get("X-Organisation").map(EntityIdOrName(_))
                userSrv
                  .getAuthContext(login, organisation)
                  .fold(Future.failed, authContext => AuthenticatedRequest(authContext, request, block))
              case _ => next.invokeBlock(request, block)
            }
          case None => next.invokeBlock(request, block)
        }
    }
}

object HtPasswdAuthSrv {
  case class HtPasswordConfig(file: Path)
}
