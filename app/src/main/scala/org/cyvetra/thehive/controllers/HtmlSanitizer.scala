/*
 * Sanitizes HTML with Jsoup by cleaning the parsed document's body against an extended relaxed
 * safelist, dropping img src values that are data URIs other than non-SVG images, and pruning body
 * attributes and head children. It returns the whole document serialized. The two stream entry
 * points read all input into one UTF-8 string, sanitize it, and return a single-element Source
 * with its byte length.
 */
package org.cyvetra.thehive.controllers

import org.apache.commons.io.IOUtils
import org.apache.pekko.NotUsed
import org.apache.pekko.stream.scaladsl.{Sink, Source}
import org.apache.pekko.stream.Materializer
import org.apache.pekko.util.ByteString
import org.jsoup.safety.Safelist
import org.jsoup.Jsoup

import java.io.InputStream
import java.nio.charset.StandardCharsets
import scala.concurrent.{ExecutionContext, Future}
import scala.jdk.CollectionConverters.ListHasAsScala

object HtmlSanitizer {
  /**
   * Because the data protocol is allowed on img src, SVG or non-image data URIs get past cleaning
   * and have to be removed afterwards by stripUnsafeDataUris.
   */
  private val safelist = Safelist
    .relaxed()
    .addTags(
      "header",
      "footer",
      "main",
      "section",
      "figure",
      "figcaption"
    )
    .addAttributes(":all", "class", "id", "data-report-section")
    .addAttributes("input", "type", "disabled", "checked")
    .addProtocols("img", "src", "http", "https", "data")

  def sanitize(html: String): String = {
    val doc = Jsoup.parse(html)

    val bodyHtml: String = doc.body().html()
    // Jsoup.clean only sees the body fragment, so the head is never cleaned and is pruned
    // separately below.
    val cleanedBodyHtml: String = Jsoup.clean(bodyHtml, safelist)

    // The cleaned body replaces the parsed one so outerHtml still returns a full document; the head
    // keeps only its title, stylesheets and plain meta tags.
    doc.body().html(stripUnsafeDataUris(cleanedBodyHtml))
    doc.body().clearAttributes()
    doc.head().children().not("title, style, meta[charset], meta[name]").remove()
    doc.outerHtml()
  }

  // Jsoup doesn't remove unsafe images uris, like src="data:image/svg+xml;base64,PHN2ZyAvPg=="
  private def stripUnsafeDataUris(html: String): String = {
    val doc = Jsoup.parseBodyFragment(html)

    doc
      .select("img[src]")
      .asScala
      .filter(img => isUnsafeDataUri(img.attr("src")))
      .foreach(_.removeAttr("src"))

    doc.body().html()
  }

  // A data URI is unsafe unless it holds a non-SVG image
  private def isUnsafeDataUri(src: String) = {
    val normalized = src.trim.toLowerCase
    if (!normalized.startsWith("data:")) false
    else {
      val mimeType = mimeTypeFor(normalized)
      // For example, "data:image/png;base64,..." is kept, while "data:image/svg+xml,..." and
      // "data:text/html,..." are stripped.
      !mimeType.startsWith("image/") || mimeType.startsWith("image/svg")
    }
  }

  private def mimeTypeFor(dataUri: String): String =
    // "data:image/png;base64,x" gives "image/png", and "data:,hi" gives "", which counts as unsafe
    // because it has no image/ prefix.
    dataUri
      .stripPrefix("data:")
      .takeWhile(char => char != ';' && char != ',')
      .trim

  val htmlContentTypes: Set[String] = Set(
    "text/html",
    "application/xhtml+xml"
  )

  val htmlExtensions: Set[String] = Set(
    ".html",
    ".htm",
    ".xhtml",
    ".svg"
  )

  def sanitizeInputStream(is: InputStream): (Source[ByteString, NotUsed], Long) = {
    val raw       = IOUtils.toString(is, StandardCharsets.UTF_8)
    // The length is the UTF-8 byte count, not the character count.
    val sanitized = ByteString(sanitize(raw), StandardCharsets.UTF_8)
    (Source.single(sanitized), sanitized.length.toLong)
  }

  def sanitizeInputSource(
      source: Source[ByteString, _]
  )(implicit mat: Materializer, ec: ExecutionContext): Future[(Source[ByteString, NotUsed], Long)] =
    // The entire stream is buffered in memory, because sanitizing needs the complete document.
    source.runWith(Sink.fold(ByteString.empty)(_ ++ _)).map { raw =>
      val sanitized = ByteString(sanitize(raw.utf8String), StandardCharsets.UTF_8)
      (Source.single(sanitized), sanitized.length.toLong)
    }
}
