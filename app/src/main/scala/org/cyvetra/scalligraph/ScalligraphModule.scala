package org.cyvetra.scalligraph

import play.api.http.HttpErrorHandler

/**
 * A part of the program, listed in `scalligraph.modules` and built by the application with a
 * constructor `(app: ScalligraphApplication)`. Its constructor registers what it serves in
 * `app.routers`; `init()` runs once every listed module is built.
 */
trait ScalligraphModule {
  val errorHandler: HttpErrorHandler = ErrorHandler
  def init(): Unit                   = ()
}
