/*
 * Holds the type, source and tags given to alerts from an email intake connector, with a tapir
 * schema and Play JSON format so the same shape serves API docs and JSON. The companion factory
 * builds all three values from a connector name and provider.
 */
package org.cyvetra.thehive.connector.emailintake.dto.v1

import com.gu.ai.x.play.json.Encoders.encoder
import com.gu.ai.x.play.json.Jsonx
import org.cyvetra.scalligraph.utils.SanitizerUtils
import play.api.libs.json.OFormat
import sttp.tapir.Schema
import sttp.tapir.Schema.annotations.{default, description, encodedExample}

case class InputEmailIntakeAlertProperties(
    @description("Type of the alerts created through the email intake connector.")
    @encodedExample("email-intake")
    @default("email-intake")
    `type`: String,
    @description("Source of the alerts created through the email intake connector. Defaults to the slugified connector name.")
    @encodedExample("soc-mailbox")
    source: String,
    @description("Tags applied to alerts created through the email intake connector.")
    @encodedExample("""["email-intake", "source:soc-mailbox", "office365"]""")
    tags: List[String]
)

object InputEmailIntakeAlertProperties {

  implicit val schema: Schema[InputEmailIntakeAlertProperties]   = Schema.derived
  implicit val format: OFormat[InputEmailIntakeAlertProperties]  = Jsonx.formatCaseClass[InputEmailIntakeAlertProperties]

  /**
   * If slugify turns the name into "soc-mailbox" and the provider's entryName is "office365", the
   * tags become "email-intake", "source:soc-mailbox" and "office365".
   */
  def apply(name: String, providerName: EmailIntakeProviderName): InputEmailIntakeAlertProperties = {
    val tpe    = "email-intake"
    val source = SanitizerUtils.slugify(name)
    // The type string is reused as the first tag, so the two stay in step.
    InputEmailIntakeAlertProperties(tpe, source, List(tpe, s"source:$source", providerName.entryName))
  }
}
