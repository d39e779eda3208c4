/*
 * Obtains OAuth2 access tokens for outgoing requests and caches them per client configuration.
 * getClientCredentialsAuthToken serves a cached, unexpired token from the shared concurrent map.
 * Otherwise requestToken posts to the configured token URL. Its result handler parses the reply
 * and refreshes the cache.
 */
package org.cyvetra.thehive.services.auth

import org.cyvetra.client.{OAuth2Authentication, OAuth2Config}
import org.cyvetra.scalligraph.AuthenticationError
import play.api.Logger
import play.api.http.{HttpVerbs, Status}
import play.api.libs.ws.{WSClient, WSResponse}

import scala.collection.concurrent.TrieMap
import scala.concurrent.{ExecutionContext, Future}
import scala.util.{Failure, Success, Try}

class OAuth2Srv(wsClient: WSClient)(implicit ec: ExecutionContext) {
  lazy val logger: Logger = Logger(getClass)

  /** The tokens of each client configuration that give their lifetime (expires_in): type, token, end of life */
  private val tokens: TrieMap[OAuth2Config, (String, String, Long)] = TrieMap.empty

  /** (token type, token): the stored one until it expires, else a new one from the token service */
  def getClientCredentialsAuthToken(oAuth2: OAuth2Authentication): Future[(String, String)] =
    // End of life is in epoch milliseconds. An expired entry is skipped here but stays in the map
    // until a new token overwrites it.
    tokens.get(oAuth2.oAuth2Config).filter(_._3 > System.currentTimeMillis()) match {
      case Some((tokenType, token, _)) => Future.successful(tokenType -> token)
      case None                        => requestToken(oAuth2)
    }

  private def requestToken(oAuth2: OAuth2Authentication): Future[(String, String)] = {
    def handleResult(res: Try[WSResponse]): Try[(String, String)] =
      res match {
        // A success needs HTTP 200 and an access_token field. Any other reply falls to the next
        // case, which puts the status and body in the error.
        case Success(r) if r.status == Status.OK && (r.json \ "access_token").isDefined =>
          // A missing token_type defaults to Bearer. Only replies with expires_in are cached:
          // expires_in 3600 stores now plus 3,600,000 ms. Without expires_in, every call requests
          // a fresh token.
          val token = ((r.json \ "token_type").asOpt[String].getOrElse("Bearer"), (r.json \ "access_token").as[String])
          (r.json \ "expires_in").asOpt[Long].foreach(s => tokens.put(oAuth2.oAuth2Config, (token._1, token._2, System.currentTimeMillis() + s * 1000)))
          Success(token)
        case Success(r) =>
          Failure(AuthenticationError(s"OAuth2 token unexpected response from server (${r.status} ${r.body})"))

        // A failed request also becomes an AuthenticationError, so callers see a single error
        // type.
        case Failure(error) =>
          Failure(AuthenticationError(s"OAuth2 token verification failure ${error.getMessage}"))
      }

    logger.trace(s"""
                    |Request to ${oAuth2.oAuth2Config.tokenUrl} with
                    |  grant_type:    ${oAuth2.oAuth2Config.grantType.entryName}
                    |  client_secret: ***
                    |  scope:         ${oAuth2.oAuth2Config.scope.mkString(" ")}
                    |  client_id:     ${oAuth2.oAuth2Config.clientId}
                    |  additional:    ${oAuth2.oAuth2Config.tokenParameters}
                    |""".stripMargin)
    // transform passes both the successful and the failed outcome of the POST through
    // handleResult.
    oAuth2(wsClient.url(oAuth2.oAuth2Config.tokenUrl)).execute(HttpVerbs.POST).transform(handleResult _)
  }
}
