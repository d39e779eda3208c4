package org.cyvetra.thehive.connector.emailintake.providers.api

import cats.syntax.all._
import com.azure.core.http.HttpClient
import com.azure.core.http.okhttp.implementation.ProxyAuthenticator
import com.azure.core.http.policy.{ExponentialBackoffOptions, RetryOptions}
import com.azure.identity.ClientSecretCredentialBuilder
import com.github.benmanes.caffeine.cache.Caffeine
import com.microsoft.graph.core.authentication.AzureIdentityAuthenticationProvider
import com.microsoft.graph.serviceclient.GraphServiceClient
import com.microsoft.graph.users.item.UserItemRequestBuilder
import org.cyvetra.client.{ClientProxyWSConfig, ProxyWSConfig, ProxyWSConfigProvider}
import org.cyvetra.scalligraph.{ApiError, ApiErrorDetail}
import org.cyvetra.scalligraph.services.config._
import org.cyvetra.scalligraph.utils.FunctionalCondition._
import org.cyvetra.thehive.connector.emailintake.models.config.{EmailIntakeApiMailbox, EmailIntakeConfig, EmailIntakeOAuth2, EmailIntakeProviderName}
import org.cyvetra.thehive.connector.emailintake.providers._
import org.cyvetra.thehive.endpoints.v1.GenericError.EmailIntakeError
import play.api.Logger
import play.api.libs.ws.WSProxyServer

import java.net.InetSocketAddress
import java.time.Duration
import java.util.concurrent.TimeUnit
import scala.util.{Failure, Try}

/**
 * A provider building Microsoft Graph clients to access a microsoft 365 mailbox
 *
 * @param configuration the application configuration
 */
class MsGraphIntakeApiProvider(
    wsProvider: ProxyWSConfigProvider,
    configuration: ApplicationConfig
) extends EmailIntakeProvider {

  import MsGraphIntakeApiProvider._

  private val logger: Logger                 = Logger(getClass)
  override val name: EmailIntakeProviderName = EmailIntakeProviderName.MSGraph365
  private val scope                          = "https://graph.microsoft.com/.default"

  lazy private val baseUrlAppConfig    = configuration.optionItem[String]("emailIntake.msGraph.baseUrl", s"specific base url for microsoft graph")
  lazy private val httpClientAppConfig = configuration.item[ClientProxyWSConfig]("msGraph.client", "ms graph HTTP client config")
  private def httpClientConfig: ProxyWSConfig = httpClientAppConfig.get.toProxyWsConfig("email-intake-msgraph-client", wsProvider)

  /**
   * Clients are cached per proxy so calls through the same proxy reuse them; an entry is dropped
   * 15 minutes after its last access.
   */
  private val proxiedClients: com.github.benmanes.caffeine.cache.Cache[WSProxyServer, (okhttp3.OkHttpClient, HttpClient)] =
    Caffeine.newBuilder().expireAfterAccess(15, TimeUnit.MINUTES).build[WSProxyServer, (okhttp3.OkHttpClient, HttpClient)]

  /**
   * Builds (and caches) the HTTP clients going through the given proxy
   *
   * @param proxyServer the proxy to use
   * @return the okhttp client and the azure http client
   */
  private def configuredHttpClients(proxyServer: WSProxyServer): (okhttp3.OkHttpClient, HttpClient) =
    // Caffeine runs the builder at most once per proxy key, even under concurrent calls.
    proxiedClients.get(
      proxyServer,
      (proxy: WSProxyServer) => {
        val okHttpProxy = new java.net.Proxy(java.net.Proxy.Type.HTTP, new InetSocketAddress(proxy.host, proxy.port))
        // A proxy authenticator exists only when both principal and password are set; otherwise
        // the merges below leave the builder unchanged.
        val authenticator = (proxy.principal, proxy.password)
          .mapN { (principal, password) =>
            new ProxyAuthenticator(principal, password)
          }
          .map(NoRetryProxyAuthenticator)
        // Deriving from the unproxied client with newBuilder shares its connection pool and
        // dispatcher while setting a different proxy.
        val okHttpClient =
          unproxiedClient
            .newBuilder()
            .proxy(okHttpProxy)
            .merge(authenticator)(_.proxyAuthenticator(_))
            .merge(authenticator.map(_.authenticator.getProxyAuthenticationInfoInterceptor))(_.addInterceptor(_))
            .build()
        val httpClient: HttpClient = new com.azure.core.http.okhttp.OkHttpAsyncHttpClientBuilder(okHttpClient).build()
        (okHttpClient, httpClient)
      }
    )

  /**
   * Gets an authentication provider configured with your Microsoft Graph application settings
   *
   * @param oAuth2: the oauth2 config
   * @param httpClient: the http client
   * @return an authenticationProvider
   */
  private def getAuthenticationProvider(oAuth2: EmailIntakeOAuth2, httpClient: HttpClient): AzureIdentityAuthenticationProvider = {
    // Token requests are retried once, after a delay starting at 1 second and capped at 10
    // seconds.
    val exponentialOptions  = new ExponentialBackoffOptions().setMaxRetries(1).setBaseDelay(Duration.ofSeconds(1)).setMaxDelay(Duration.ofSeconds(10))
    val builder             = new ClientSecretCredentialBuilder().retryOptions(new RetryOptions(exponentialOptions))
    val clientSecretBuilder = builder.tenantId(oAuth2.tenantId.getOrElse("")).clientId(oAuth2.clientId).clientSecret(oAuth2.secret).httpClient(httpClient)
    // a token service of its own (not the public cloud's) has no instance discovery there
    oAuth2.authority.foreach(builder.authorityHost(_).disableInstanceDiscovery())
    val secretCredential = clientSecretBuilder.build()
    // Without configured scopes, the Graph default scope is requested.
    // the token goes to the host of the configured base URL (by default, to the public Graph hosts only)
    val allowedHosts = baseUrlAppConfig.get.map(url => Array(new java.net.URI(url).getHost)).orNull
    new AzureIdentityAuthenticationProvider(secretCredential, allowedHosts, oAuth2.scopes.getOrElse(Set(scope)).toSeq.toArray: _*)
  }

  /**
   * Gets a graphServiceClient
   *
   * @param oAuth2: the oauth2 config
   * @return a graph service client
   */
  private def getMSGraphClient(oAuth2: EmailIntakeOAuth2): GraphServiceClient = {
    // Read on every call, so a changed proxy setting takes effect on the next client; without a
    // proxy, the shared unproxied clients are used.
    val (okHttpClient, httpClient) = httpClientConfig.proxyConfig.fold(unproxiedClient -> unproxiedHttpClient)(configuredHttpClients)
    // Token requests go through the same HTTP client, and so the same proxy, as the Graph calls.
    val authenticationProvider     = getAuthenticationProvider(oAuth2, httpClient)
    val graphClient                = new GraphServiceClient(authenticationProvider, okHttpClient)
    baseUrlAppConfig.get.foreach { baseUrl =>
      logger.debug(s"MS Graph API base url $baseUrl")
      graphClient.getRequestAdapter.setBaseUrl(baseUrl)
    }
    graphClient
  }

  /**
   * Gets a user request builder
   *
   * @param emailIntakeConfig : mailbox configuration
   * @param mailbox : mailbox config linked to user
   * @return a user request builder
   */
  def getUserRequestBuilder(emailIntakeConfig: EmailIntakeConfig, mailbox: EmailIntakeApiMailbox): Try[UserItemRequestBuilder] =
    mailbox.credential.oAuth2
      .map(oAuth2 =>
        Try {
          getMSGraphClient(oAuth2).users().byUserId(mailbox.credential.email)
        }.recoverWith { case error: Exception =>
          logger.error(s"Cannot authenticate config [${emailIntakeConfig.label}]", error)
          Failure(
            ApiError(
              401,
              Seq(
                ApiErrorDetail(EmailIntakeError.connexionFailed, Some(error))
                  .name(emailIntakeConfig.name)
              )
            )
          )
        }
      )
      .getOrElse(
        Failure(
          ApiErrorDetail(EmailIntakeError.badConfiguration)
            .name(emailIntakeConfig.name)
            .field("oAuth2", "missing value")
        )
      )
}

object MsGraphIntakeApiProvider {

  /**
   * Lazy and in the companion, so all provider instances share one unproxied client.
   */
  private lazy val unproxiedClient: okhttp3.OkHttpClient = new okhttp3.OkHttpClient.Builder().build()

  private lazy val unproxiedHttpClient: HttpClient = new com.azure.core.http.okhttp.OkHttpAsyncHttpClientBuilder(unproxiedClient).build()
}

case class NoRetryProxyAuthenticator(authenticator: ProxyAuthenticator) extends okhttp3.Authenticator {
  // a 407 answer to a request that already carried credentials is not retried
  override def authenticate(route: okhttp3.Route, response: okhttp3.Response): okhttp3.Request =
    // Returning null makes OkHttp stop and hand the 407 back to the caller, so rejected proxy
    // credentials are not resent in a loop.
    if (response.code() == 407 && response.request().header("Proxy-Authorization") != null)
      null
    else
      authenticator.authenticate(route, response)
}
