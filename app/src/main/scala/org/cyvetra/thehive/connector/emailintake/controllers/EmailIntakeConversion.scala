/*
 * Converts email-intake settings between the stored config models and the v1 API input and output
 * types, using implicit Chimney transformers that any class mixing in this trait gets in scope.
 * Nested values such as mailboxes, alert properties and provider names are converted by further
 * transformInto calls, which resolve through the implicits defined here. On input, a missing id
 * and creation time are filled in.
 */
package org.cyvetra.thehive.connector.emailintake.controllers

import io.scalaland.chimney.Transformer
import io.scalaland.chimney.dsl._
import org.cyvetra.scalligraph.EntityIdOrName
import org.cyvetra.scalligraph.traversal.TraversalOps
import org.cyvetra.thehive.connector.emailintake.dto.v1._
import org.cyvetra.thehive.connector.emailintake.dto.v1.EmailIntakeProviderName
import org.cyvetra.thehive.connector.emailintake.models.config._
import org.cyvetra.thehive.connector.emailintake.providers.EmailIntakeProvider
import org.cyvetra.thehive.controllers.v1.Conversion.transformerEnum

import java.util.{Date, UUID}

trait EmailIntakeConversion extends TraversalOps {
  /**
   * Default values let derived transformers fill target fields that the source lacks from the
   * target's default constructor arguments.
   */
  implicit val emailIntakeTransformerConfiguration: TransformerConfiguration[_] = TransformerConfiguration.default.enableDefaultValues
  /**
   * Picks the output subtype from the runtime mailbox type; a mailbox matching neither case throws
   * a MatchError.
   */
  implicit val emailIntakeMailboxConfigTransformer: Transformer[EmailIntakeMailboxConfig, OutputEmailIntakeMailbox] = {
    case imapMailbox: EmailIntakeImapMailbox => imapMailbox.transformInto[OutputEmailIntakeImapMailbox]
    case apiMailbox: EmailIntakeApiMailbox   => apiMailbox.transformInto[OutputEmailIntakeApiMailbox]
  }

  implicit val outputEmailIntakeConfigTransformer: Transformer[EmailIntakeConfig, OutputEmailIntakeConfig] = emailIntakeConfig =>
    // Organisation references are flattened to strings with toString, losing whether each was an
    // id or a name.
    OutputEmailIntakeConfig(
      emailIntakeConfig.id,
      emailIntakeConfig.name,
      emailIntakeConfig.mailbox.transformInto[OutputEmailIntakeMailbox],
      emailIntakeConfig.organisations.map(_.toString),
      emailIntakeConfig.enabled,
      emailIntakeConfig.createdAt,
      emailIntakeConfig.alertProperties.transformInto[OutputEmailIntakeAlertProperties]
    )

  implicit val emailIntakeProviderTransformer: Transformer[EmailIntakeProvider, OutputRichEmailIntakeProvider] = provider =>
    OutputRichEmailIntakeProvider(
      provider.name.transformInto[EmailIntakeProviderName],
      provider._type.transformInto[EmailIntakeConfigKind]
    )

  /**
   * Each stored config goes through the config transformer above, so mailboxes inside it use the
   * mailbox dispatch.
   */
  implicit val richEmailIntake: Transformer[EmailIntake, OutputRichEmailIntake] = emailIntake =>
    OutputRichEmailIntake(
      OutputEmailIntake(
        emailIntake.enabled,
        emailIntake.interval,
        emailIntake.configs.map(_.transformInto[OutputEmailIntakeConfig])
      )
    )

  implicit val inputEmailIntakeConfigTransformer: Transformer[InputEmailIntakeConfig, EmailIntakeConfig] = input => {
    // A missing id becomes a fresh random UUID, so converting the same id-less input twice yields
    // two different ids.
    val id: String                         = input.id.getOrElse(UUID.randomUUID().toString)
    val mailbox: EmailIntakeMailboxConfig  = input.mailbox.transformInto[EmailIntakeMailboxConfig]
    val organisations: Seq[EntityIdOrName] = input.organisations.map(EntityIdOrName(_))
    // Without a supplied createdAt, the time of conversion is stored.
    val createdAt: Date                    = input.createdAt.getOrElse(new Date)

    EmailIntakeConfig(
      id,
      input.name,
      mailbox,
      organisations,
      input.enabled,
      createdAt,
      input.alertPropertiesOrDefault.transformInto[EmailIntakeAlertProperties]
    )
  }

  /**
   * Mirrors the output dispatch: each input mailbox subtype maps to its model subtype, and any
   * other subtype throws a MatchError.
   */
  implicit val inputEmailIntakeMailboxConfigTransformer: Transformer[InputEmailIntakeMailboxConfig, EmailIntakeMailboxConfig] = {
    case input: InputEmailIntakeImapMailbox => input.transformInto[EmailIntakeImapMailbox]
    case input: InputEmailIntakeApiMailbox  => input.transformInto[EmailIntakeApiMailbox]
  }
}
