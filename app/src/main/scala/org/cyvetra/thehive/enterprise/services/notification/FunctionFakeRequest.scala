package org.cyvetra.thehive.enterprise.services.notification

import play.api.libs.typedmap.TypedMap
import play.api.mvc.request.{RemoteConnection, RequestFactory, RequestTarget}
import play.api.mvc.{AnyContentAsEmpty, Headers, Request}

/** The request of a function run that no HTTP request started (notifications, alert feeders) */
object FunctionFakeRequest {
  def apply(): Request[AnyContentAsEmpty.type] =
    RequestFactory.plain.createRequest(
      RemoteConnection("127.0.0.1", secure = false, clientCertificateChain = None),
      "POST",
      RequestTarget("/", "/", Map.empty),
      "HTTP/1.1",
      Headers(),
      TypedMap.empty,
      AnyContentAsEmpty
    )
}
