/*
 * Gathers the HTML, Markdown and DOCX report renderers and picks one by format name, failing with
 * a BadRequestError that lists the supported formats.
 */
package org.cyvetra.thehive.services.reports

import org.cyvetra.scalligraph.BadRequestError

import scala.util.{Failure, Success, Try}

case class CaseReportRenderers(
    htmlRenderer: CaseReportRendererHtml,
    mdRenderer: CaseReportRendererMd,
    docxRenderer: CaseReportRendererDocx
) {
  val renderers: Seq[CaseReportRenderer] = Seq(htmlRenderer, mdRenderer, docxRenderer)

  val renderersByFormat: Map[String, CaseReportRenderer] =
    // When two renderers share a format, the earlier one in renderers wins.
    renderers.groupBy(_.format).map { case (k, v) => k -> v.head }

  def getRenderer(format: String): Option[CaseReportRenderer] =
    // The input is lowercased, so only lowercase format keys can ever match.
    renderersByFormat.get(format.toLowerCase)
  def getRendererTry(format: String): Try[CaseReportRenderer] =
    getRenderer(format)
      .map(r => Success(r))
      .getOrElse(Failure(BadRequestError(s"Unsupported format $format. Supported formats are ${renderersByFormat.keys.mkString(", ")}")))

}
