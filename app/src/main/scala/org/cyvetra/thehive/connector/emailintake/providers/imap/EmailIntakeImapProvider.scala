/*
 * Opens an authenticated mail store for one intake mailbox by combining the concrete provider's
 * fixed settings (protocol, SSL, STARTTLS, XOAUTH2, default host and port) with the mailbox's own
 * host, port, credentials and optional certificates. connect first resolves the password, then
 * builds per-session properties and connects. Any failure from property building or the network
 * connect is reported as a connection error named after the config.
 */
package org.cyvetra.thehive.connector.emailintake.providers.imap

import jakarta.mail.{Session, Store}
import org.eclipse.angus.mail.util.MailSSLSocketFactory
import org.cyvetra.scalligraph.ApiErrorDetail
import org.cyvetra.thehive.connector.emailintake.models.config.{EmailIntakeConfig, EmailIntakeImapMailbox, EmailIntakeSSLCert}
import org.cyvetra.thehive.connector.emailintake.providers.EmailIntakeProvider
import org.cyvetra.thehive.endpoints.v1.GenericError.EmailIntakeError
import play.api.Logger

import java.io.ByteArrayInputStream
import java.nio.charset.StandardCharsets
import java.security.KeyStore
import java.security.cert.{Certificate, CertificateFactory}
import java.util.Properties
import javax.net.ssl.TrustManagerFactory
import scala.concurrent.duration.FiniteDuration
import scala.util.{Failure, Success, Try}

trait EmailIntakeImapProvider extends EmailIntakeProvider {
  val logger: Logger
  val defaultHost: String
  val protocol: String
  val defaultPort: Int
  val ssl: Boolean
  val startTLS: Boolean
  val xOAUTH2: Boolean
  val checkServerIdentity: Boolean
  /**
   * Mailbox values override the provider defaults, and the same functions feed both the property
   * keys and the connect call, so the two always agree.
   */
  private val host: EmailIntakeImapMailbox => String = (mailbox: EmailIntakeImapMailbox) => mailbox.provider.host.getOrElse(defaultHost)
  private val port: EmailIntakeImapMailbox => Int    = (mailbox: EmailIntakeImapMailbox) => mailbox.provider.port.getOrElse(defaultPort)

  def connect(
      emailIntakeConfig: EmailIntakeConfig,
      mailbox: EmailIntakeImapMailbox,
      timeout: FiniteDuration,
      debug: Boolean
  ): Try[Store] =
    // A missing basic-auth entry fails here, before any session is created or any network work
    // starts.
    getPassword(emailIntakeConfig, mailbox)
      .flatMap { pwd =>
        Try {
          val session: Session = Session.getInstance(getProperties(emailIntakeConfig, mailbox, timeout, debug))
          session.setDebug(debug)
          val store = session.getStore(protocol)
          store.connect(host(mailbox), port(mailbox), mailbox.credential.email, pwd)
          store
        }.recoverWith {
          case exception =>
            Failure(
              ApiErrorDetail(EmailIntakeError.connexionFailed, Some(exception))
                .name(emailIntakeConfig.name)
            )
        }
      }

  /**
   * A store that is not connected is left alone, so it is not closed a second time.
   */
  def close(store: Store): Unit = if (store.isConnected) store.close()

  /**
   * Returns the basic-auth password, or fails with a bad-configuration error that names the
   * basicAuth field as missing.
   */
  protected def getPassword(
      emailIntakeConfig: EmailIntakeConfig,
      mailbox: EmailIntakeImapMailbox
  ): Try[String] =
    mailbox.credential.basicAuth.fold[Try[String]](
      Failure(
        ApiErrorDetail(EmailIntakeError.badConfiguration)
          .name(emailIntakeConfig.name)
          .field("basicAuth", "missing value")
      )
    )(basicAuth => Success(basicAuth.password))

  private def getProperties(
      emailIntakeConfig: EmailIntakeConfig,
      mailbox: EmailIntakeImapMailbox,
      timeout: FiniteDuration,
      debug: Boolean
  ): Properties = {
    // A fresh set that falls back to the JVM-wide system properties, so each key set here stays
    // with this session only, including keys set only under a condition.
    val props = new Properties(System.getProperties)

    props.put("mail.store.protocol", protocol)
    // The connect and read timeouts share one duration in milliseconds; for example, 30 seconds
    // becomes "30000".
    props.put(s"mail.${protocol}.connectiontimeout", timeout.toMillis.toString)
    props.put(s"mail.${protocol}.timeout", timeout.toMillis.toString)
    props.put(s"mail.${protocol}.user", mailbox.credential.email)
    props.put(s"mail.${protocol}.host", host(mailbox))
    props.put(s"mail.${protocol}.port", port(mailbox))

    props.put(s"mail.${protocol}.ssl.enable", ssl)
    // STARTTLS, identity checking and custom trust are set only under SSL; otherwise those keys
    // fall back to the system properties.
    if (ssl) {
      props.put(s"mail.${protocol}.starttls.enable", startTLS)
      props.put(s"mail.${protocol}.ssl.checkserveridentity", checkServerIdentity)
      // An empty certificate list counts as no list, so the default JVM trust stays in place.
      if (mailbox.provider.certificates.exists(_.nonEmpty))
        props.put(s"mail.${protocol}.ssl.socketFactory", buildSSLSocketFactory(emailIntakeConfig, mailbox))
    }
    if (xOAUTH2) {
      props.put(s"mail.${protocol}.sasl.enable", xOAUTH2)
      props.put(s"mail.${protocol}.sasl.mechanisms", "XOAUTH2")
    }

    props.put("mail.debug", debug)
    props.put("mail.debug.auth", debug)
    props
  }

  private def buildSSLSocketFactory(
      emailIntakeConfig: EmailIntakeConfig,
      mailbox: EmailIntakeImapMailbox
  ): MailSSLSocketFactory = {
    def toX509(certificates: List[EmailIntakeSSLCert]): Seq[Certificate] =
      certificates.map(cert => {
        // The certificate text is read as UTF-8 bytes; a malformed certificate throws here and
        // reaches connect's recovery.
        val factory = CertificateFactory.getInstance("X.509")
        factory.generateCertificate(new ByteArrayInputStream(cert.data.getBytes(StandardCharsets.UTF_8.name)))
      })

    val sslFactory = new MailSSLSocketFactory("TLS")
    // With no certificates, the factory keeps its default trust managers, though getProperties
    // calls this only for a non-empty list.
    mailbox.provider.certificates.fold(sslFactory) { certificates =>
      val keyStore: KeyStore = KeyStore.getInstance(KeyStore.getDefaultType)
      // Loading with nulls gives an empty keystore, so the trust managers built from it accept
      // only the configured certificates and not the JVM's default authorities.
      keyStore.load(null, null)

      // Aliases combine the config id and the list position; id "a" with two certificates gives
      // "a.0" and "a.1", which keeps the entries distinct.
      toX509(certificates).zipWithIndex.foreach { case (cert, i) => keyStore.setCertificateEntry(s"${emailIntakeConfig.id}.$i", cert) }

      val trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm)
      trustManagerFactory.init(keyStore)
      sslFactory.setTrustManagers(trustManagerFactory.getTrustManagers: _*)
      sslFactory
    }
  }
}
