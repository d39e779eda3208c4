package org.cyvetra.client

import org.apache.pekko.stream.Materializer
import org.slf4j.MDC
import play.api.Logger
import play.api.libs.ws.ahc.AhcWSClient
import play.api.libs.ws.{WSClient, WSRequestExecutor, WSRequestFilter}

import scala.concurrent.ExecutionContext

/** A WSClient configured by a ProxyWSConfig; every request goes through the proxy of the configuration, if any. */
class ProxyWS(config: ProxyWSConfig, mat: Materializer) extends WSClient {
  private lazy val logger: Logger = Logger(getClass)
  private val client: AhcWSClient = AhcWSClient(config.wsConfig)(mat)
  logger.debug(s"HTTP client ${config.name} created${config.proxyConfig.fold("")(p => s" with proxy ${p.host}:${p.port}")}")

  override def underlying[T]: T = client.underlying[T]

  override def url(url: String): MdcSafeWSRequest = {
    val request = client.url(url).withRequestFilter(ProxyWS.mdcFilter)
    config.proxyConfig.fold(request)(request.withProxyServer)
  }

  override def close(): Unit = client.close()
}

object ProxyWS {

  /**
   * The response is completed on a thread that has the MDC of the caller, so the execution contexts
   * that carry the MDC to their tasks (ActionExecutionContext) keep it in the callbacks.
   */
  private val mdcFilter: WSRequestFilter = WSRequestFilter { executor =>
    WSRequestExecutor { request =>
      val context = MDC.getCopyOfContextMap
      executor(request).transform(r => r)(new ExecutionContext {
        override def execute(runnable: Runnable): Unit = {
          val previous = MDC.getCopyOfContextMap
          if (context == null) MDC.clear() else MDC.setContextMap(context)
          try runnable.run()
          finally if (previous == null) MDC.clear() else MDC.setContextMap(previous)
        }
        override def reportFailure(cause: Throwable): Unit = ExecutionContext.parasitic.reportFailure(cause)
      })
    }
  }
}
