package org.cyvetra.thehive.connector.flow.actors.configdispatcher.adapters

import cats.syntax.either._
import org.cyvetra.thehive.connector.flow.actors.configdispatcher.ports._
import org.cyvetra.thehive.connector.flow.actors.configdispatcher._
import org.cyvetra.thehive.connector.flow.services.OrchestratorSrv
import play.api.http.HttpVerbs
import play.api.libs.json.Writes
import play.api.libs.ws.WSRequest

import scala.concurrent.{ExecutionContext, Future}

/**
  * The class is responsible for dispatching configuration to TheHive orchestrator.
  * It acts as the adapter of [[OrchestratorSrv]] to the [[ForDispatchingSharedConfiguration]] port.
  * @param service The service to use to communicate with TheHive orchestrator.
  * @param executionContext An execution context.
  */
final class SharedConfigurationDispatcher(service: OrchestratorSrv)(implicit executionContext: ExecutionContext)
    extends ForDispatchingSharedConfiguration {
  import play.api.libs.json.Json

  /**
   * The Future holds the HTTP status as received; a non-2xx status does not fail it. A
   * Configuration type without a case here throws a MatchError.
   */
  override def dispatch(connectionConfig: OrchestratorConnectionConfiguration, payload: Configuration): Future[Int] =
    payload match {
      case proxy: ProxyConfiguration               => dispatchJsonConfiguration(connectionConfig, proxy, "/config/proxy")
      case mailer: MailerConfiguration             => dispatchJsonConfiguration(connectionConfig, mailer, "/config/mailer")
      case llmProviders: LlmProvidersConfiguration => dispatchJsonConfiguration(connectionConfig, llmProviders, "/config/llm-providers")
      // Unlike the JSON configurations, which are PUT, the license is POSTed to "/license" with
      // the raw token as its body.
      case license: LicenseConfiguration =>
        signAndExecute(
          connectionConfig,
          service.buildRequest(connectionConfig.baseUrl, "/license", HttpVerbs.POST).withBody(license.token)
        )
    }

  /**
    * Builds, signs and dispatches the configuration payload.
    *
    * @param connectionConfig The connection configuration of TheHive orchestrator.
    * @param configuration The configuration object to send.
    * @param path The path of the route configuration to update. The path must be the full path to the resource, without the base URL part.
    * @tparam C The type of configuration.
    * @return The result from the dispatch. Wrapped in a [[scala.concurrent.Future]].
    */
  private def dispatchJsonConfiguration[C <: Configuration: Writes](
      connectionConfig: OrchestratorConnectionConfiguration,
      configuration: C,
      path: String
  ): Future[Int] = {
    // The body is serialised with the implicit Writes for C, so each configuration type needs one
    // in scope.
    val request = service
      .buildRequest(connectionConfig.baseUrl, path, HttpVerbs.PUT)
      .withBody(Json.toJson(configuration))
    signAndExecute(connectionConfig, request)
  }

  /**
    * Wrapper to sign and execute a request to TheHive orchestrator.
    *
    * @param connectionConfig The connection configuration (base URL and signing key) of TheHive orchestrator.
    * @param request The request to configure.
    * @return The HTTP status value from the responses. Wrapped in a [[scala.concurrent.Future]].
    */
  private def signAndExecute(
      connectionConfig: OrchestratorConnectionConfiguration,
      request: WSRequest
  ): Future[Int] =
    // Signing returns an Either. A Left fails the Future before any request is sent, and execute
    // only runs once signing has succeeded.
    service
      .adminSignRequest(request, connectionConfig.baseUrl, connectionConfig.signingKey)
      .liftTo[Future]
      .flatMap(_.execute())
      .map(_.status)
}
