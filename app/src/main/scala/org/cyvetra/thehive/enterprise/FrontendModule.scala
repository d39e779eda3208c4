/*
 * Serves the web frontend through a router added to the application. GET paths beginning with
 * "static" return the asset directly. Any other GET path not beginning with "api" or "portal" gets
 * index.html, with its API URL and base href rewritten to the configured HTTP context.
 */
package org.cyvetra.thehive.enterprise

import _root_.controllers.ExternalAssets
import org.apache.pekko.util.ByteString
import org.cyvetra.scalligraph.{ErrorHandler, ScalligraphApplication, ScalligraphModule}
import play.api.http.{HttpEntity, HttpErrorHandler}
import play.api.libs.streams.Accumulator
import play.api.mvc.{Action, EssentialAction, Result}
import play.api.routing.SimpleRouter
import play.api.routing.sird._
import play.api.{Logger, Mode}

class FrontendModule(app: ScalligraphApplication) extends ScalligraphModule {

  lazy val logger: Logger = Logger(getClass)

  lazy val extAssets = new ExternalAssets(
    app.context.environment)(
    app.executionContext,
    app.fileMimeTypes
  )
  private lazy val httpContext = app.httpConfiguration.context

  override val errorHandler: HttpErrorHandler = ErrorHandler
  private val assetsProductionLocation        = "/frontend"

  private val assetsDevLocation = "frontend/thehive-front/build"

  /**
   * In Prod mode assets come from the packaged "/frontend" location; in any other mode they are
   * read from the build directory on disk.
   */
  def getAsset(file: String): Action[play.api.mvc.AnyContent] =
    app.context.environment.mode match {
      case Mode.Prod => app.assets.at(assetsProductionLocation, file)
      case _         => extAssets.at(assetsDevLocation, file)
    }

  // Rewrites the frontend's root-relative API URL and base href to honour the configured HTTP context
  private lazy val replacements: Map[String, String] = {
    // For example, a context of "/thehive" becomes "/thehive/", so the API URL turns into
    // "/thehive/api". A context of "/" leaves the page unchanged.
    val withTrailingSlash = if (httpContext.endsWith("/")) httpContext else httpContext + "/"
    Map(
      "window.API_URL=\"/api\""         -> ("window.API_URL=\"" + withTrailingSlash + "api\""),
      "<base href=\"/\""                -> ("<base href=\"" + withTrailingSlash + "\"")
    )
  }

  private def replaceHTTPContextInResponse(accumulator: Accumulator[ByteString, Result]): Accumulator[ByteString, Result] =
    accumulator
      .map { result =>
        val newBody = result.body match {
          case HttpEntity.Strict(data, contentType) =>
            // Each replacement is applied in turn to the whole body decoded as UTF-8, and every
            // occurrence is replaced.
            val newData = replacements.foldLeft(data.utf8String) {
              case (text, (search, replacement)) => text.replace(search, replacement)
            }
            HttpEntity.Strict(ByteString(newData), contentType)
          case HttpEntity.Streamed(data, _, contentType) =>
            // All chunks are joined before replacing, so a search string split across chunks is
            // still found. The length is dropped because the text may change size.
            val newData = data.fold(ByteString.empty)(_ ++ _).map { bytes =>
              val newText = replacements.foldLeft(bytes.utf8String) {
                case (text, (search, replacement)) => text.replace(search, replacement)
              }
              ByteString(newText)
            }
            HttpEntity.Streamed(newData, None, contentType)
          // Chunked and other entities pass through unrewritten.
          case other => other
        }
        result.copy(body = newBody)
      }(app.executionContext)

  app.routers += (() =>
    SimpleRouter {
      // This case comes first, so static paths are never routed to the index.html fallback.
      case GET(p"/$file*") if file.startsWith("static") =>
        getAsset(file)

      case GET(p"/$path*") if !path.startsWith("api") && !path.startsWith("portal") =>
        EssentialAction(getAsset("index.html").andThen(replaceHTTPContextInResponse))
    }
  )
}
