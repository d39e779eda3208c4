/*
 * Renders report text as HTML or as Word (docx) content, from markdown and from Handlebars
 * templates. One flexmark parser, built with the shared extension list, feeds both the HTML
 * renderer and the docx renderer. Before parsing, HTML and docx conversion rewrite ":::" blocks
 * with stylizedBlocksToAdmonitions: admonition syntax for HTML, fenced blocks for docx. Handlebars
 * templates are filled from a JSON object without escaping, and a helper formats dates.
 */
package org.cyvetra.thehive.services.reports

import java.text.SimpleDateFormat
import java.util.Date

import com.github.jknack.handlebars.helper.{ConditionalHelpers, StringHelpers}
import com.github.jknack.handlebars.{EscapingStrategy, Handlebars, Context => HandlebarsContext}
import com.vladsch.flexmark.ast.SoftLineBreak
import com.vladsch.flexmark.docx.converter.{DocxRenderer, NodeDocxRenderer, NodeDocxRendererHandler}
import com.vladsch.flexmark.ext.admonition.AdmonitionExtension
import com.vladsch.flexmark.ext.gfm.strikethrough.StrikethroughExtension
import com.vladsch.flexmark.ext.gfm.tasklist.TaskListExtension
import com.vladsch.flexmark.ext.ins.InsExtension
import com.vladsch.flexmark.ext.tables.TablesExtension
import com.vladsch.flexmark.html.HtmlRenderer
import com.vladsch.flexmark.parser.Parser
import com.vladsch.flexmark.util.data.MutableDataSet
import com.vladsch.flexmark.util.misc.Extension
import org.docx4j.openpackaging.packages.WordprocessingMLPackage
import org.cyvetra.thehive.services.notification.notifiers.{JsonResolver, TemplateEngineHelpers}
import play.api.libs.json.JsObject

import scala.annotation.tailrec
import scala.jdk.CollectionConverters._

object RenderUtils {

  object markdown {
    /**
     * The parser and both renderers get this same list, so every syntax the parser accepts also
     * has a renderer.
     */
    val extensions: java.util.List[_ <: Extension] =
      List[Extension](
        TablesExtension.create(),
        StrikethroughExtension.create(),
        TaskListExtension.create(),
        InsExtension.create(),
        AdmonitionExtension.create()
      ).asJava
    lazy val parser: Parser = Parser.builder().extensions(extensions).build()

  }

  /**
   * Used as an extractor, this regex must match the whole line, such as "  ::: warning ", and
   * captures the level. Only these four levels open a block.
   */
  private val stylizedBlockRegexStart = "\\s*:::\\s(error|success|warning|info)\\s*".r
  private val stylizedBlockRegexEnd   = "\\s*:::\\s*".r

  // Turns ":::" delimited blocks into admonitions (html) or fenced blocks (docx)
  private[reports] def stylizedBlocksToAdmonitions(str: String, docx: Boolean): String = {
    // With lines "::: info", "Careful", ":::", HTML mode gives "\n!!! info\n    Careful\n" and
    // docx mode gives "\n``` info\n    Careful\n```\n". The output always begins with a newline.
    val (start, end) = if (docx) ("``` ", "```\n") else ("!!! ", "")
    val ind          = "\n    "

    @tailrec
    def indent(acc: StringBuilder, lines: List[String], isOpen: Boolean): StringBuilder =
      lines match {
        case Nil => acc
        // An opener inside an open block falls through and is indented as content. A closer
        // outside a block is copied as a plain line. A block that is never closed indents every
        // line to the end.
        case stylizedBlockRegexStart(level) :: tail if !isOpen =>
          indent(acc.append('\n').append(start).append(level), tail, isOpen = true)
        case stylizedBlockRegexEnd() :: tail if isOpen =>
          indent(acc.append('\n').append(end), tail, isOpen = false)
        case head :: tail if isOpen =>
          indent(acc.append(ind).append(head), tail, isOpen)
        case head :: tail =>
          indent(acc.append('\n').append(head), tail, isOpen)
      }

    indent(new StringBuilder, str.split('\n').toList, isOpen = false).toString
  }

  object handlebars {
    private val hb = new Handlebars()
      .registerHelpers(classOf[ConditionalHelpers])
      .registerHelpers(classOf[StringHelpers])
      .registerHelper("dateFormat", TemplateEngineHelpers.dateFormat)
      .registerHelper("tlpLabel", TemplateEngineHelpers.tlpFormat)
      .registerHelper("papLabel", TemplateEngineHelpers.papFormat)
      .registerHelper("severityLabel", TemplateEngineHelpers.severityFormat)

    def render(template: String, context: JsObject): String = {
      // JsonResolver lets template expressions look up fields of the JsObject.
      val hbCtx = HandlebarsContext.newBuilder(context).resolver(JsonResolver).build()
      hb
        .`with`(EscapingStrategy.NOOP)
        .compileInline(template)
        .apply(hbCtx)
    }
  }

  object html {

    private val markdownRenderer: HtmlRenderer = {
      val options = new MutableDataSet
      // Single newlines inside a paragraph become <br/>. Raw HTML written in the markdown is
      // escaped, not passed through.
      options.set(HtmlRenderer.SOFT_BREAK, "<br/>")
      options.set(HtmlRenderer.ESCAPE_HTML, java.lang.Boolean.TRUE)

      HtmlRenderer.builder(options).extensions(markdown.extensions).build
    }

    import scalatags.Text.all._

    private def convert(cleanedString: String) = {
      val node = markdown.parser.parse(cleanedString)
      val str  = markdownRenderer.render(node)
      // raw keeps scalatags from escaping the HTML that was already rendered.
      raw(str)
    }

    def markdownToHtml(markdownString: String): scalatags.Text.RawFrag =
      // findFirstIn searches anywhere in the text, so the rewrite runs only when some opener
      // appears.
      if (stylizedBlockRegexStart.findFirstIn(markdownString).isDefined) {
        convert(stylizedBlocksToAdmonitions(markdownString, docx = false))
      } else {
        convert(markdownString)
      }
  }

  object text {
    def formatDate(date: Date, format: String): String = {
      // A new formatter is built on each call because SimpleDateFormat is not thread-safe. An
      // invalid pattern throws IllegalArgumentException.
      new SimpleDateFormat(format).format(date)
    }
  }

  object docx {

    lazy val docxRenderer: DocxRenderer = {
      val builder = DocxRenderer
        .builder()

      // Only body content is produced. Bold and italic map to the named Word styles, which must
      // exist in the target package.
      builder.set(DocxRenderer.RENDER_BODY_ONLY, java.lang.Boolean.TRUE)
      builder.set(DocxRenderer.BOLD_STYLE, "Strong")
      builder.set(DocxRenderer.ITALIC_STYLE, "SubtleEmphasis")

      builder.extensions(markdown.extensions)

      // Adds one handler, so each soft line break in a paragraph becomes a docx line break.
      builder.nodeFormatterFactory(_ =>
        new NodeDocxRenderer {
          override def getNodeFormattingHandlers: java.util.Set[NodeDocxRendererHandler[_]] =
            Set[NodeDocxRendererHandler[_]](
              new NodeDocxRendererHandler(
                classOf[SoftLineBreak],
                new NodeDocxRendererHandler.CustomNodeDocxRenderer[SoftLineBreak] {
                  override def render(node: SoftLineBreak, docxContext: com.vladsch.flexmark.docx.converter.DocxRendererContext): Unit = docxContext.addLineBreak()
                }
              )
            ).asJava

          override def getBookmarkWrapsChildrenClasses: java.util.Set[Class[_]] = Set.empty[Class[_]].asJava

          override def getNodeClasses: java.util.Set[Class[_]] =
            Set[Class[_]](
              classOf[SoftLineBreak]
            ).asJava
        }
      )

      builder.build
    }

    /**
     * Renders into the given package and returns that same instance.
     */
    private def convert(cleanedString: String, doc: WordprocessingMLPackage): WordprocessingMLPackage = {
      val node = markdown.parser.parse(cleanedString)
      docxRenderer.render(node, doc)
      doc
    }

    def markdownToDocx(markdownString: String, doc: WordprocessingMLPackage): WordprocessingMLPackage =
      if (stylizedBlockRegexStart.findFirstIn(markdownString).isDefined) {
        convert(stylizedBlocksToAdmonitions(markdownString, docx = true), doc)
      } else {
        convert(markdownString, doc)
      }

    /**
     * Skips the ":::" rewrite, renders into a fresh empty package and returns its main document
     * content list.
     */
    def markdownToDocxElements(markdownString: String): java.util.List[AnyRef] = {
      val node = markdown.parser.parse(markdownString)
      val doc  = WordprocessingMLPackage.createPackage
      docxRenderer.render(node, doc)
      doc.getMainDocumentPart.getContent
    }
  }

}
