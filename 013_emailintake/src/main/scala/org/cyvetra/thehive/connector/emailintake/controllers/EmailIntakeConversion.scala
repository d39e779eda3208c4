/*
 * Converts email intake settings between the stored config model and the v1 API DTOs, as implicit
 * Chimney transformers that callers get by mixing in this trait. Outbound, an EmailIntake becomes
 * OutputRichEmailIntake: each of its configs is mapped, and each config's mailbox goes through the
 * mailbox transformer. Inbound, an InputEmailIntakeConfig becomes an EmailIntakeConfig the same
 * way, through the input mailbox transformer. Mailboxes come as IMAP or API shapes; each mailbox
 * transformer matches on the shape, lets Chimney copy same-named fields and builds provider and
 * credential by hand.
 */
package org.cyvetra.thehive.connector.emailintake.controllers

import io.scalaland.chimney.Transformer
import io.scalaland.chimney.dsl.TransformerOps
import org.cyvetra.scalligraph.EntityIdOrName
import org.cyvetra.scalligraph.traversal.TraversalOps
import org.cyvetra.thehive.connector.emailintake.dto.v1._
import org.cyvetra.thehive.connector.emailintake.models.config.{EmailIntakeProvider => _, EmailIntakeProviderName => _, _}
import org.cyvetra.thehive.connector.emailintake.providers.EmailIntakeProvider
import org.cyvetra.thehive.controllers.v1.Conversion._

import java.util.{Date, UUID}

trait EmailIntakeConversion extends TraversalOps {

  /**
   * Written as a pattern-matching function that serves as the Transformer's single method, so a
   * mailbox that is neither an EmailIntakeImapMailbox nor an EmailIntakeApiMailbox throws a
   * MatchError.
   */
  implicit val emailIntakeMailboxConfigTransformer: Transformer[EmailIntakeMailboxConfig, OutputEmailIntakeMailbox] = {
    case m: EmailIntakeImapMailbox =>
      // The provider name becomes a String through another implicit transformer in scope.
      // Certificates, when present, are copied one by one with their data and type. Basic auth and
      // OAuth2 blocks are rebuilt only when they are defined.
      m.into[OutputEmailIntakeImapMailbox]
        .withFieldComputed(
          _.provider,
          m =>
            OutputEmailIntakeImapProvider(
              m.provider.name.transformInto[String],
              m.provider.host,
              m.provider.protocol,
              m.provider.port,
              m.provider.ssl,
              m.provider.startTLS,
              m.provider.checkServerIdentity,
              m.provider.certificates.map(certs => certs.map(c => OutputEmailIntakeSSLCert(c.data, c.`type`)))
            )
        )
        .withFieldComputed(
          _.credential,
          m =>
            OutputEmailIntakeCredential(
              m.credential.email,
              m.credential.basicAuth.map(b => OutputEmailIntakeBasicAuth(b.password)),
              m.credential.oAuth2.map(o =>
                OutputEmailIntakeOAuth2(o.clientId, o.tenantId, o.secret, o.authority, o.scopes, o.authorizationCode)
              )
            )
        )
        .transform

    // API providers carry only a name, so no host, port or TLS settings appear in the output.
    case m: EmailIntakeApiMailbox =>
      m.into[OutputEmailIntakeApiMailbox]
        .withFieldComputed(_.provider, m => OutputEmailIntakeApiProvider(m.provider.name.transformInto[String]))
        .withFieldComputed(
          _.credential,
          m =>
            OutputEmailIntakeCredential(
              m.credential.email,
              m.credential.basicAuth.map(b => OutputEmailIntakeBasicAuth(b.password)),
              m.credential.oAuth2.map(o =>
                OutputEmailIntakeOAuth2(o.clientId, o.tenantId, o.secret, o.authority, o.scopes, o.authorizationCode)
              )
            )
        )
        .transform

  }
  /**
   * Organisations are rendered with toString, the reverse of the EntityIdOrName wrapping done in
   * the input transformer below. The mailbox relies on the implicit mailbox transformer above.
   */
  implicit val outputEmailIntakeConfigTransformer: Transformer[EmailIntakeConfig, OutputEmailIntakeConfig] = (
    (emailIntakeConfig: EmailIntakeConfig) =>
      OutputEmailIntakeConfig(
        id = emailIntakeConfig.id,
        name = emailIntakeConfig.name,
        mailbox = emailIntakeConfig.mailbox.transformInto[OutputEmailIntakeMailbox],
        organisations = emailIntakeConfig.organisations.map(_.toString),
        enabled = emailIntakeConfig.enabled,
        createdAt = emailIntakeConfig.createdAt,
        alertProperties = emailIntakeConfig.alertProperties
          .into[OutputEmailIntakeAlertProperties]
          .transform
      )
  )
  /**
   * Describes a runtime provider by its name and kind only, both converted through implicit
   * transformers in scope.
   */
  implicit val emailIntakeProviderTransformer: Transformer[EmailIntakeProvider, OutputRichEmailIntakeProvider] = (
    (provider: EmailIntakeProvider) =>
      OutputRichEmailIntakeProvider(
        name = provider.name.transformInto[EmailIntakeProviderName],
        kind = provider._type.transformInto[EmailIntakeConfigKind]
      )
  )
  /**
   * Keeps the enabled flag and the polling interval, and converts every config with
   * outputEmailIntakeConfigTransformer, in the same order.
   */
  implicit val richEmailIntake: Transformer[EmailIntake, OutputRichEmailIntake] = (emailIntake: EmailIntake) =>
    OutputRichEmailIntake(
      emailIntake = OutputEmailIntake(
        enabled = emailIntake.enabled,
        interval = emailIntake.interval,
        configs = emailIntake.configs.map(_.transformInto[OutputEmailIntakeConfig])
      )
    )

  /**
   * A missing id or creation date is filled in at conversion time with a new random UUID string or
   * the current time. So converting the same id-less input twice gives two different ids. Alert
   * properties come from alertPropertiesOrDefault, and each organisation string is wrapped as an
   * EntityIdOrName.
   */
  implicit val inputEmailIntakeConfigTransformer: Transformer[InputEmailIntakeConfig, EmailIntakeConfig] = (
    (input: InputEmailIntakeConfig) =>
      EmailIntakeConfig(
        id = input.id.getOrElse(UUID.randomUUID().toString),
        name = input.name,
        mailbox = input.mailbox.transformInto[EmailIntakeMailboxConfig],
        organisations = input.organisations.map(EntityIdOrName(_)),
        enabled = input.enabled,
        createdAt = input.createdAt.getOrElse(new Date),
        alertProperties = input.alertPropertiesOrDefault.into[EmailIntakeAlertProperties].transform
      )
  )

  /**
   * Mirror of the output mailbox transformer: only the IMAP and API input shapes match, and any
   * other shape throws a MatchError.
   */
  implicit val inputEmailIntakeMailboxConfigTransformer: Transformer[InputEmailIntakeMailboxConfig, EmailIntakeMailboxConfig] = {
    case m: InputEmailIntakeImapMailbox =>
      // The scalar provider settings are wrapped with Option, so a null protocol, port, ssl,
      // startTLS or checkServerIdentity becomes None rather than Some(null).
      m.into[EmailIntakeImapMailbox]
        .withFieldComputed(
          _.provider,
          m =>
            org.cyvetra.thehive.connector.emailintake.models.config.EmailIntakeProvider(
              name = m.provider.name match {
                // The import hides the config model's EmailIntakeProviderName, so the unqualified
                // name here is the DTO enum and the model value must be written in full. Each case
                // maps to the model value of the same name; for example, DTO IMAP becomes model
                // IMAP.
                case EmailIntakeProviderName.GoogleWorkspace => org.cyvetra.thehive.connector.emailintake.models.config.EmailIntakeProviderName.GoogleWorkspace
                case EmailIntakeProviderName.IMAP            => org.cyvetra.thehive.connector.emailintake.models.config.EmailIntakeProviderName.IMAP
                case EmailIntakeProviderName.MSGraph365      => org.cyvetra.thehive.connector.emailintake.models.config.EmailIntakeProviderName.MSGraph365
                case EmailIntakeProviderName.Office365       => org.cyvetra.thehive.connector.emailintake.models.config.EmailIntakeProviderName.Office365
              },
              host = m.provider.host,
              protocol = Option(m.provider.protocol),
              port = Option(m.provider.port),
              ssl = Option(m.provider.ssl),
              startTLS = Option(m.provider.startTLS),
              checkServerIdentity = Option(m.provider.checkServerIdentity),
              certificates = m.provider.certificates.map(certs => certs.map(c => EmailIntakeSSLCert(c.data, c.`type`)))
            )
        )
        .withFieldComputed(
          _.credential,
          m =>
            EmailIntakeCredential(
              m.credential.email,
              m.credential.basicAuth.map(b => EmailIntakeBasicAuth(b.password)),
              m.credential.oAuth2.map(o => EmailIntakeOAuth2(o.clientId, o.tenantId, o.secret, o.authority, o.scopes, o.authorizationCode))
            )
        )
        .transform

    // API mailboxes store only the provider name, mapped the same way as in the IMAP case. The
    // credential is converted exactly as for IMAP.
    case m: InputEmailIntakeApiMailbox =>
      m.into[EmailIntakeApiMailbox]
        .withFieldComputed(
          _.provider,
          m =>
            EmailIntakeApiProvider(
              name = m.provider.name match {
                case EmailIntakeProviderName.GoogleWorkspace => org.cyvetra.thehive.connector.emailintake.models.config.EmailIntakeProviderName.GoogleWorkspace
                case EmailIntakeProviderName.IMAP            => org.cyvetra.thehive.connector.emailintake.models.config.EmailIntakeProviderName.IMAP
                case EmailIntakeProviderName.MSGraph365      => org.cyvetra.thehive.connector.emailintake.models.config.EmailIntakeProviderName.MSGraph365
                case EmailIntakeProviderName.Office365       => org.cyvetra.thehive.connector.emailintake.models.config.EmailIntakeProviderName.Office365
              }
            )
        )
        .withFieldComputed(
          _.credential,
          m =>
            EmailIntakeCredential(
              m.credential.email,
              m.credential.basicAuth.map(b => EmailIntakeBasicAuth(b.password)),
              m.credential.oAuth2.map(o => EmailIntakeOAuth2(o.clientId, o.tenantId, o.secret, o.authority, o.scopes, o.authorizationCode))
            )
        )
        .transform

  }

}
