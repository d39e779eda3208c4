package org.cyvetra.thehive.enterprise.utils

import com.typesafe.sslconfig.ssl.{ConfigSSLContextBuilder, DefaultKeyManagerFactoryWrapper, DefaultTrustManagerFactoryWrapper, SSLConfigSettings}
import com.typesafe.sslconfig.util.NoopLogger

import javax.net.ssl.SSLSocketFactory

object SSLSocketFactoryBuilder {

  /**
   * The socket factory of the SSL context that the settings describe (protocol, key and trust stores).
   * Hostname verification is left to the caller.
   */
  def apply(sslConfig: SSLConfigSettings): SSLSocketFactory = {
    val keyManagerFactory   = new DefaultKeyManagerFactoryWrapper(sslConfig.keyManagerConfig.algorithm)
    val trustManagerFactory = new DefaultTrustManagerFactoryWrapper(sslConfig.trustManagerConfig.algorithm)
    new ConfigSSLContextBuilder(NoopLogger.factory(), sslConfig, keyManagerFactory, trustManagerFactory).build().getSocketFactory
  }
}
