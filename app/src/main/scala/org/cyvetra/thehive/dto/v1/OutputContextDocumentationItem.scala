/*
 * Describes one entry in the output-context documentation (a named field or method, with argument
 * names for methods) and provides its Play JSON format and Tapir API schema.
 */
package org.cyvetra.thehive.dto.v1

import com.gu.ai.x.play.json.Jsonx
import io.scalaland.chimney.dsl._
import play.api.libs.json._
import sttp.tapir.codec.enumeratum._
import sttp.tapir.generic.auto._
import sttp.tapir.json.play._
import sttp.tapir.Schema
import sttp.tapir.Schema.annotations._

case class OutputContextDocumentationItem(
    @description("Name of the context field or method.")
    @encodedExample("alert")
    name: String,
    @description("Whether this item is a field or a method.")
    @encodedExample("Field")
    kind: OutputContextDocumentationItemKind,
    @description("Parameter names accepted by the method. Present only when `kind` is `Method`.")
    @encodedExample("""["alertData"]""")
    args: Option[Seq[String]] = None
)

object OutputContextDocumentationItem {
  /**
   * Reading uses the case-class defaults, so JSON without an args key still parses, with args set
   * to None.
   */
  implicit val format: OFormat[OutputContextDocumentationItem] = Jsonx.formatCaseClassUseDefaults[OutputContextDocumentationItem]
  /**
   * The derived schema takes its field descriptions and examples from the annotations on the case
   * class.
   */
  implicit val schema: Schema[OutputContextDocumentationItem]  = Schema.derived
}
