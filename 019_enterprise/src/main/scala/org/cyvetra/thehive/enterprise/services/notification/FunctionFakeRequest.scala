package org.cyvetra.thehive.enterprise.services.notification

import play.api.libs.typedmap.TypedMap
import play.api.mvc.request.{RemoteConnection, RequestFactory, RequestTarget}
import play.api.mvc.{AnyContentAsEmpty, Headers, Request}

/**
 * The request given to functions run outside any HTTP call (notifiers, scheduled alert feeders):
 * a local GET on "/" with no header and no body.
 */
object FunctionFakeRequest {
  def apply(): Request[AnyContentAsEmpty.type] =
    RequestFactory
      .plain
      .createRequest(
        RemoteConnection("127.0.0.1", secure = false, clientCertificateChain = None),
        "GET",
        RequestTarget("/", "/", Map.empty),
        "HTTP/1.1",
        Headers(),
        TypedMap.empty,
        AnyContentAsEmpty
      )
}
