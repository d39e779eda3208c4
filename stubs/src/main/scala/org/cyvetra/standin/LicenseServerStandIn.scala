package org.cyvetra.standin

import com.sun.net.httpserver.HttpServer

import java.net.InetSocketAddress
import java.util.concurrent.atomic.AtomicInteger

/**
 * STAND-IN for the licence vendor's server (`license.url`), which can't be had here. A small HTTP
 * server on 127.0.0.1 that refuses every request with 403 and counts the requests it got; it never
 * gives a licence key.
 */
class LicenseServerStandIn(port: Int = 0) {
  private val server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0)
  val requests       = new AtomicInteger
  server.createContext("/", { exchange =>
    requests.incrementAndGet()
    exchange.sendResponseHeaders(403, -1)
    exchange.close()
  })
  server.start()

  def url: String   = s"http://127.0.0.1:${server.getAddress.getPort}/api/license"
  def stop(): Unit  = server.stop(0)
}
