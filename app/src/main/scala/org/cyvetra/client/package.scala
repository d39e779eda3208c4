package org.cyvetra

import play.api.libs.ws.WSRequest

package object client {

  /** A request of a ProxyWS: its response completes under the logging context (MDC) of the code that sent it. */
  type MdcSafeWSRequest = WSRequest
}
