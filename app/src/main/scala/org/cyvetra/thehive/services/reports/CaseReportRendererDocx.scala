/*
 * Turns case report data into a Word document and streams it as bytes. render has renderToWord
 * build the package, saves it to a temporary file and streams that file. renderToWord loads a
 * template from the classpath and cuts out the paragraph holding the ${widgets} placeholder. It
 * then appends the header, each widget in definition order and the footer, and finally puts back
 * the template content that followed the placeholder. Table and list widgets share makeTable and
 * makeList, which build rows from per-field render functions and pass them to makeTableElem for
 * widths, grid and style.
 */
package org.cyvetra.thehive.services.reports

import enumeratum.EnumEntry
import eu.timepit.refined.auto._
import org.apache.pekko.stream.scaladsl.{FileIO, Source}
import org.apache.pekko.util.ByteString
import org.docx4j.TraversalUtil.CallbackImpl
import org.docx4j.dml.wordprocessingDrawing.Inline
import org.docx4j.model.datastorage.migration.VariablePrepare
import org.docx4j.openpackaging.packages.WordprocessingMLPackage
import org.docx4j.openpackaging.parts.WordprocessingML.BinaryPartAbstractImage
import org.docx4j.sharedtypes.STOnOff
import org.docx4j.wml.{ContentAccessor, ObjectFactory, P, STBorder, STTblLayoutType, Tbl, Tc, Text, Tr}
import org.docx4j.{Docx4J, TraversalUtil}
import org.jvnet.jaxb2_commons.ppp.Child
import org.cyvetra.scalligraph.models.Entity
import org.cyvetra.thehive.dto.{Pap, Severity, Tlp2}
import org.cyvetra.thehive.dto.v1.CaseReportTemplateDefinition.{FooterWidget, HeaderWidget}
import org.cyvetra.thehive.dto.v1.CaseReportWidget._
import org.cyvetra.thehive.dto.v1.CaseReportWidget
import org.cyvetra.thehive.models.{Alert, CustomField, _}
import org.cyvetra.thehive.utils.BackgroundExecutionContext

import java.math.BigInteger
import java.nio.file.Files
import java.text.SimpleDateFormat
import java.util.{Base64, Date}
import scala.annotation.tailrec
import scala.collection.mutable
import scala.jdk.CollectionConverters._
import scala.util.chaining._

/**
 * backgroundEC runs the temporary-file cleanup after streaming, and rendererMd produces the
 * markdown for timeline and comments widgets, which is then converted into Word content.
 */
class CaseReportRendererDocx(backgroundEC: BackgroundExecutionContext, rendererMd: CaseReportRendererMd) extends CaseReportRenderer {
  /**
   * Covers both paragraphs and tables, so a cell or list value can hold either; each one also
   * knows its parent, which findParent relies on.
   */
  private type WMLElement = ContentAccessor with Child

  /**
   * Shared factory for every WordprocessingML element built here; all element creation goes
   * through it.
   */
  private lazy val factory: ObjectFactory = org.docx4j.jaxb.Context.getWmlObjectFactory
  private val defaultTemplate             = "caseReports/template.docx"
  override def format: String             = "word"
  override def contentType: String        = "application/vnd.openxmlformats-officedocument.wordprocessingml.document"
  override def fileExtension: String      = "docx"
  /**
   * Style id set on every table built by makeTableElem; it is looked up among the styles of the
   * loaded template.
   */
  private val tableStyle: String          = "GridTable1Light-Accent3"
  override def render(data: CaseReportData, sanitize: Boolean): Source[ByteString, _] = {
    // The report is written to a temporary file first because the package is saved to disk before
    // any bytes are streamed. The file is removed right away if rendering or saving throws;
    // otherwise it is removed once the stream has been run and its IO result completes, whether it
    // succeeds or fails. If the returned source is never run, the file stays on disk.
    val tmpFile = Files.createTempFile("case-report", "docx")
    // Saving before streaming means any rendering error is thrown to the caller here, not inside
    // the running stream.
    try {
      val doc = renderToWord(data)
      doc.save(tmpFile.toFile)
    } catch {
      case e: Throwable =>
        Files.deleteIfExists(tmpFile)
        throw e
    }
    // The materialized Future of the file source completes once streaming ends, and the cleanup
    // runs on backgroundEC so no stream thread does the file IO.
    FileIO
      .fromPath(tmpFile)
      .mapMaterializedValue(_.onComplete(_ => Files.deleteIfExists(tmpFile))(backgroundEC))
  }

  /**
   * Each call loads a fresh copy of the template, so calls share no document state; only the tree
   * is returned, and saving is left to the caller.
   */
  private[reports] def renderToWord(data: CaseReportData): WordprocessingMLPackage = {
    val context: Context = Context(data)
    val doc: WordprocessingMLPackage =
      Docx4J.load(getClass.getClassLoader.getResourceAsStream(defaultTemplate))
    // VariablePrepare joins split runs so that a placeholder such as ${widgets} sits whole in one
    // Text node, which the exact-match search below depends on.
    VariablePrepare.prepare(doc)

    val docContent = doc
      .getMainDocumentPart
      .getContent

    // Widgets are inserted in place of the paragraph holding the ${widgets} placeholder
    val afterWidgets = findTextsMatch(doc, "${widgets}")
      .headOption
      .flatMap { widgetText =>
        // The match is a Text node deep inside runs, so the walk goes up to the enclosing
        // paragraph, which is the element listed in the body content.
        findParent(widgetText, _.isInstanceOf[P])
          .map { widgetParagraph =>
            val originalDocContent = docContent.asScala.toSeq
            // If the paragraph is not a top-level body element, indexOf gives -1. take(-1) then
            // keeps nothing and drop(0) keeps all the original content, placeholder included, so
            // it all comes back after the footer.
            val widgetIndex        = originalDocContent.indexOf(widgetParagraph)
            val beforeWidgets      = originalDocContent.take(widgetIndex)
            val after              = originalDocContent.drop(widgetIndex + 1)
            // The body is cut back to the content before the placeholder so that every later add
            // lands where the placeholder was; if no placeholder is found, nothing is cut and the
            // widgets follow the whole template.
            docContent.clear()
            docContent.addAll(beforeWidgets.asJava)
            after
          }
      }
      .getOrElse(Seq.empty)

    data.definition.header.foreach(renderHeader(_, context, doc))
    data.definition.widgets.foreach { w =>
      // A widget title becomes a level-1 markdown heading placed just before that widget's
      // content.
      w.title.foreach(title => RenderUtils.docx.markdownToDocx("# " + title, doc))
      w match {
        case w: CaseReportWidget.Text => RenderUtils.docx.markdownToDocx(context.renderHandlebarsTemplate(w.template), doc)
        case w: Image                 => addImage(doc, context, w)
        case w: TTPTable              => renderTTPTable(w, context, doc)
        case w: ObservableTable       => renderObservableTable(w, context, doc)
        case w: ObservableList        => renderObservableList(w, context, doc)
        case w: TaskTable             => renderTaskTable(w, context, doc)
        case w: TaskList              => renderTaskList(w, context, doc)
        case w: TTPList               => renderTTPList(w, context, doc)
        case _: CustomFields          => renderCustomFieldsTable(context, doc)
        case _: CustomFieldsList      => renderCustomFieldsList(context, doc)
        case w: AlertTable            => renderAlertTable(w, context, doc)
        case w: AlertList             => renderAlertList(w, context, doc)
        // Timeline and comments are rendered as markdown by the markdown renderer and then
        // converted, so both formats share one layout.
        case t: Timeline              => RenderUtils.docx.markdownToDocx(rendererMd.renderTimeline(t, context), doc)
        case c: Comments              => RenderUtils.docx.markdownToDocx(rendererMd.renderComments(c, context), doc)
        case p: Pages => renderPages(p, context, doc)
      }
    }

    data.definition.footer.foreach(renderFooter(_, context, doc))
    // Content that followed the placeholder is appended last, after the footer, restoring the
    // template's tail.
    docContent.addAll(afterWidgets.asJava)

    val now       = new Date
    val formatter = new SimpleDateFormat("yyyy-MM-dd")
    // Gives a title such as "Case#42 2024-03-01", using the current date in the JVM default time
    // zone.
    doc.setTitle(s"Case#${data.`case`.number} ${formatter.format(now)}")

    doc
  }

  /**
   * Builds a two-column table with the display name and value of each custom field. Values sharing
   * a name become one row, and a name with no entry in customFieldTypes yields no row.
   */
  private def renderCustomFieldsTable(context: Context, doc: WordprocessingMLPackage) = {
    val customFields = context.data.`case`.customFields
    val sortedCFs =
      customFields
        .groupBy(_.name)
        .toList
        .sortBy(_._2.map(_.order.getOrElse(Int.MaxValue)).min)

    val rows = sortedCFs
      .flatMap {
        case (name, values) =>
          context
            .data
            .customFieldTypes
            .get(name)
            .map { cf =>
              val elems = values
                .flatMap { cfv =>
                  // Values whose typed getter finds nothing give None and are dropped, so a row
                  // can end up with no rendered values.
                  renderCustomFieldValue(cf, cfv, context)
                }
              val tr = factory.createTr()
              val nameCell = factory.createTc()
              nameCell
                .getContent
                .add(makeTextInParagraph(cf.displayName))
              val valueCell = factory.createTc()
              // A WordprocessingML cell must contain at least one paragraph, so an empty value
              // cell gets a blank one.
              if (elems.isEmpty) valueCell.getContent.add(makeTextInParagraph(""))
              else valueCell.getContent.addAll(elems.asJava)
              tr.getContent.add(nameCell)
              tr.getContent.add(valueCell)
              tr
            }
      }

    val table = makeTableElem(rows, None)

    doc
      .getMainDocumentPart
      .getContent
      .add(table)
  }

  /**
   * Lists and tables of custom fields produce the same two-column table.
   */
  private def renderCustomFieldsList(context: Context, doc: WordprocessingMLPackage) =
    renderCustomFieldsTable(context, doc)

  private def renderTaskTable(widget: TaskTable, context: Context, doc: WordprocessingMLPackage) = {
    val tasks = context.data.taskTableWidgetData(widget)

    // One column per configured field, with headers translated through the task translations and
    // one row per task.
    val table = makeTable(widget.columns, context.data.translations.task, tasks) { (field, task) =>
      renderTaskField(task, field, context)
    }
    doc.getMainDocumentPart.getContent.add(table)
  }

  /**
   * Decodes the base64 data, which throws IllegalArgumentException if the input is invalid, and
   * embeds it as an image part of the package. The tracker supplies the two drawing ids so that
   * each inline image gets distinct ids.
   */
  private def getInlineImage(doc: WordprocessingMLPackage, b64: String): Inline = {
    val imagePart = BinaryPartAbstractImage
      .createImagePart(doc, doc.getMainDocumentPart, Base64.getDecoder.decode(b64))
    imagePart
      .createImageInline(
        "image",
        "",
        doc.getDrawingPropsIdTracker.generateId,
        doc.getDrawingPropsIdTracker.generateId.toInt,
        false
      )
  }

  /**
   * Each task becomes a block of field rows followed by an extra "Logs" row whose value cell holds
   * one small table per log.
   */
  private def renderTaskList(widget: TaskList, context: Context, doc: WordprocessingMLPackage) = {
    val tasks = context.data.taskListWidgetData(widget)
    val table = makeList(
      widget.fields,
      context.data.translations.task,
      tasks
    )(
      (field, taskWithLogs) => renderTaskField(taskWithLogs._1, field, context),
      taskWithLogs => {
        // A cell with a single space, used to indent the message and attachment rows under the
        // date column.
        def makeEmptyTc(): Tc = {
          val tc = factory.createTc()
          tc.getContent.add(makeTextInParagraph(" "))
          tc
        }

        // Each log table has a date/author row, a message row and, when the log has attachments, a
        // row listing their names.
        def renderLogs(logs: Seq[RichLog]): Seq[WMLElement] = {
          val logTables = logs.map { log =>
            val tr = factory.createTr()
            val tcDate = factory.createTc()
            tr.getContent.add(tcDate)
            val tcAuthor = factory.createTc()
            tr.getContent.add(tcAuthor)
            tcDate.getContent.add(makeTextInParagraph(context.formatDate(log._createdAt)))
            tcAuthor.getContent.add(makeTextInParagraph(log._createdBy))

            val secondRow = factory.createTr()
            val tcEmpty = makeEmptyTc()
            secondRow.getContent.add(tcEmpty)
            val tcMessage = factory.createTc()
            secondRow.getContent.add(tcMessage)
            // Markdown image references are split out of the message text and the remaining pieces
            // are joined by newlines; the images are added afterwards, each in its own paragraph.
            val messageWithoutImg = CaseReportDataSrv
              .markdownImageRegex
              .split(log.message)
              .mkString("\n")
            val messageRendered = RenderUtils.docx.markdownToDocxElements(messageWithoutImg)
            val imageP = CaseReportDataSrv
              .markdownImagesToBase64Strings(log.log.message)
              .map { b64 =>
                val inline = getInlineImage(doc, b64)
                setUpImageParagraph(inline, factory.createP())
              }
              .asJava
            tcMessage.getContent.addAll(messageRendered)
            tcMessage.getContent.addAll(imageP)

            val attachmentRow =
              if (log.attachments.isEmpty)
                Seq.empty
              else {
                val tr = factory.createTr()
                val tcEmpty = makeEmptyTc()
                tr.getContent.add(tcEmpty)
                val tcAttachments = factory.createTc()
                tr.getContent.add(tcAttachments)
                log
                  .attachments
                  .map(attachment => tcAttachments.getContent.add(makeTextInParagraph(attachment.name)))
                if (log.attachments.isEmpty) tcAttachments.getContent.add(factory.createP())
                Seq(tr)
              }

            val elems = Seq(secondRow) ++ attachmentRow
            // The date and author row (tr) is passed as the header row, so the table style gives
            // it first-row formatting.
            makeTableElem(elems, Some(tr))
          }
          val endP = factory.createP()
          // Log tables are separated by fresh empty paragraphs, and a final paragraph is added
          // because these elements fill a cell, which in WordprocessingML must end with a
          // paragraph.
          intersperse[WMLElement](logTables, () => factory.createP()) ++ Seq(endP)
        }
        // The untranslated label "Logs" names the extra row that makeList appends after the task's
        // fields.
        Seq("Logs" -> renderLogs(taskWithLogs._2))
      }
    )
    doc.getMainDocumentPart.getContent.add(table)
  }

  private def renderObservableTable(widget: ObservableTable, context: Context, doc: WordprocessingMLPackage) = {
    val observables = context.data.observableTableWidgetData(widget)

    val table = makeTable(widget.columns, context.data.translations.observable, observables) { (field, observable) =>
      // protectData is passed through so the Data column can be masked.
      renderObservableField(field, observable, context, widget.protectData)
    }
    doc.getMainDocumentPart.getContent.add(table)
  }

  private def renderObservableList(widget: ObservableList, context: Context, doc: WordprocessingMLPackage) = {
    val observables = context.data.observableListWidgetData(widget)
    val table = makeList(widget.fields, context.data.translations.observable, observables) { (field, observable) =>
      renderObservableField(field, observable, context, widget.protectData)
    }
    doc.getMainDocumentPart.getContent.add(table)
  }

  private def renderTTPTable(widget: TTPTable, context: Context, doc: WordprocessingMLPackage) = {
    val procedures = context.data.ttpTableWidgetData(widget)
    val table = makeTable(widget.columns, context.data.translations.ttp, procedures) { (field, procedure) =>
      renderTTPField(field, procedure, context)
    }
    doc.getMainDocumentPart.getContent.add(table)
  }

  private def renderTTPList(widget: TTPList, context: Context, doc: WordprocessingMLPackage) = {
    val procedures = context.data.ttpListWidgetData(widget)
    val table = makeList(widget.fields, context.data.translations.ttp, procedures) { (field, procedure) =>
      renderTTPField(field, procedure, context)
    }
    doc.getMainDocumentPart.getContent.add(table)
  }

  private def renderAlertTable(widget: AlertTable, context: Context, doc: WordprocessingMLPackage) = {
    val alerts = context.data.alertTableWidgetData(widget)
    val table = makeTable(widget.columns, context.data.translations.alert, alerts) { (field, alert) =>
      renderAlertField(field, alert, context)
    }
    doc.getMainDocumentPart.getContent.add(table)
  }

  private def renderAlertList(widget: AlertList, context: Context, doc: WordprocessingMLPackage) = {
    val alerts = context.data.alertListWidgetData(widget)
    val table = makeList(widget.fields, context.data.translations.alert, alerts) { (field, alert) =>
      renderAlertField(field, alert, context)
    }
    doc.getMainDocumentPart.getContent.add(table)
  }

  /**
   * Each page becomes a level-2 heading "category | title" followed by its markdown content,
   * appended in the order returned by pagesWidgetData.
   */
  private def renderPages(widget: Pages, context: Context, doc: WordprocessingMLPackage): Unit = {
    val pages = context.data.pagesWidgetData(widget)
    pages.foreach { page =>
      RenderUtils.docx.markdownToDocx(s"## ${page.category} | ${page.title}", doc)
      RenderUtils.docx.markdownToDocx(page.content, doc)
    }
  }

  private def addImage(doc: WordprocessingMLPackage, context: Context, widget: Image) = {
    // The image bytes are read from context.data.images for this widget and embedded in their own
    // paragraph at the end of the body.
    val imageData = context.data.images(widget)
    val imagePart = BinaryPartAbstractImage
      .createImagePart(doc, doc.getMainDocumentPart, imageData.raw)
    val inline = imagePart.createImageInline(
      "image",
      "",
      doc.getDrawingPropsIdTracker.generateId,
      doc.getDrawingPropsIdTracker.generateId.toInt,
      false
    )
    doc.getMainDocumentPart.getContent.add(setUpImageParagraph(inline, factory.createP()))
  }

  /**
   * Wraps the inline drawing in a new run and appends it to the given paragraph; the paragraph is
   * also returned, so both new and existing paragraphs can be filled.
   */
  private def setUpImageParagraph(inline: Inline, p: P): P = {
    val run = factory.createR()
    p.getContent.add(run)
    val drawing = factory.createDrawing()
    run.getContent.add(drawing)
    drawing.getAnchorOrInline.add(inline)
    p
  }

  /**
   * Renders the template, strips one leading '#' (so "## Title" becomes "# Title") and removes
   * markdown image references. What is left becomes one styled paragraph, and each image is
   * appended to that same paragraph as another run. The paragraph is added to the body and
   * returned.
   */
  private def insertParagraphWithImagesInDoc(template: String, context: Context, doc: WordprocessingMLPackage, style: String): P = {
    val content = context.renderHandlebarsTemplate(template).stripPrefix("#")
    val messageWithoutImg = CaseReportDataSrv
      .markdownImageRegex
      .split(content)
      .mkString("\n")
    val docContent = doc.getMainDocumentPart.getContent
    makeTextInParagraph(messageWithoutImg, style = Some(style))
      .tap(p =>
        CaseReportDataSrv
          .markdownImagesToBase64Strings(content)
          .map(b64 => getInlineImage(doc, b64))
          .foreach(setUpImageParagraph(_, p))
      )
      .tap(docContent.add)
  }

  private def renderHeader(widget: HeaderWidget, context: Context, doc: WordprocessingMLPackage): P =
    insertParagraphWithImagesInDoc(widget.template, context, doc, "Title")

  private def renderFooter(widget: FooterWidget, context: Context, doc: WordprocessingMLPackage): P =
    insertParagraphWithImagesInDoc(widget.template, context, doc, "Footer")

  /**
   * Always builds a single-run paragraph. style sets the paragraph style by its id, and color sets
   * the run colour as the hex value given.
   */
  private def makeTextInParagraph(text: String, style: Option[String] = None, color: Option[String] = None): P = {
    val p = factory.createP()
    val r = factory.createR()
    p.getContent.add(r)

    style
      .foreach { styleName =>
        val ppr = factory.createPPr()
        p.setPPr(ppr)
        val pprbasepstyle = factory.createPPrBasePStyle()
        ppr.setPStyle(pprbasepstyle)
        pprbasepstyle.setVal(styleName)
      }

    color
      .foreach { color =>
        val rPr = factory.createRPr()
        r.setRPr(rPr)
        val c = factory.createColor()
        rPr.setColor(c)
        c.setVal(color)
      }

    val t = factory.createText()
    t.setValue(text)
    r.getContent.add(t)
    p
  }

  /**
   * The header row holds the translated entryName of each field. Each value gives one row with one
   * cell per field in the same order, and each cell holds the single element renderField returns.
   */
  private def makeTable[FIELD <: EnumEntry, T](fields: Seq[FIELD], translations: String => String, values: Seq[T])(
      renderField: (FIELD, T) => WMLElement
  ): Tbl = {
    val headers = fields
      .map(_.entryName)
      .map { h =>
        val text = translations(h)
        val p    = makeTextInParagraph(text)
        val cell = factory.createTc()
        cell.getContent.add(p)
        cell
      }
    val trHeader = factory.createTr()
    trHeader.getContent.addAll(headers.asJava)
    val rows = values.map { value =>
      val cells = fields.map { field =>
        val cell = factory.createTc()
        cell.getContent.add(renderField(field, value))
        cell
      }
      val row = factory.createTr()
      row.getContent.addAll(cells.asJava)
      row
    }
    makeTableElem(rows, Some(trHeader))
  }

  private def makeTableElem(rows: Seq[Tr], header: Option[Tr]): Tbl = {
    // Single-column tables take the full width; otherwise the first column is narrow and the rest share the remaining space
    def getWidth(idx: Int, numCells: Int): Int =
      if (numCells == 1) 9000
      else if (idx == 0) 1560
      else 7466 / (numCells - 1)

    // Reuses an existing tcPr rather than replacing it, so borders set earlier by makeList are
    // kept while the width is overwritten.
    def setCellsWidth(row: Tr): Unit = {
      val numCells = row.getContent.size()
      row
        .getContent
        .asScala
        .zipWithIndex
        .foreach {
          case (c, idx) =>
            val tc = c.asInstanceOf[Tc]
            val tcPr = Option(tc.getTcPr).getOrElse(factory.createTcPr())
            tc.setTcPr(tcPr)
            val tcWidth = factory.createTblWidth()
            tcPr.setTcW(tcWidth)
            tcWidth.setType("dxa")
            val width = getWidth(idx, numCells)
            tcWidth.setW(BigInteger.valueOf(width))
        }
    }

    val table = factory.createTbl()

    val tablePr = factory.createTblPr()
    table.setTblPr(tablePr)

    val tableWidth = factory.createTblWidth()
    tablePr.setTblW(tableWidth)
    // An automatic table width combined with a fixed layout lets the grid columns and cell widths
    // below decide the column sizes.
    tableWidth.setW(BigInteger.valueOf(0))
    tableWidth.setType("auto")

    val tableLayout = factory.createCTTblLayoutType()
    tablePr.setTblLayout(tableLayout)
    tableLayout.setType(STTblLayoutType.FIXED)

    val tableGrid = factory.createTblGrid()
    table.setTblGrid(tableGrid)
    (header.toSeq ++ rows).headOption.foreach { row =>
      val numCells = row.getContent.size
      for (idx <- 0 until numCells) {
        val gridCol = factory.createTblGridCol()
        tableGrid.getGridCol.add(gridCol)
        gridCol.setW(BigInteger.valueOf(getWidth(idx, numCells)))
      }
    }

    val tableLook = factory.createCTTblLook()
    tablePr.setTblLook(tableLook)
    // These flags switch the table style's conditional formatting: header formatting only when a
    // header row exists, with banding and the last row and column turned off.
    if (header.isDefined) {
      tableLook.setFirstRow(STOnOff.ONE)
    } else {
      tableLook.setFirstRow(STOnOff.ZERO)
    }
    tableLook.setLastRow(STOnOff.ZERO)
    tableLook.setFirstColumn(STOnOff.ZERO)
    tableLook.setLastColumn(STOnOff.ZERO)
    tableLook.setNoHBand(STOnOff.ONE)
    tableLook.setNoVBand(STOnOff.ONE)

    val tblStyle = factory.createCTTblPrBaseTblStyle()
    tablePr.setTblStyle(tblStyle)
    tblStyle.setVal(tableStyle)

    header.foreach(setCellsWidth)
    header.foreach(h => table.getContent.add(h))

    rows.foreach(setCellsWidth)
    table.getContent.addAll(rows.asJava)

    table
  }

  /**
   * Turning on first-column formatting lets the table style mark the field-name column of a list.
   */
  private def makeListElem(rows: Seq[Tr]): Tbl = {
    val table     = makeTableElem(rows, None)
    val tableLook = table.getTblPr.getTblLook
    tableLook.setFirstColumn(STOnOff.ONE)
    table
  }

  /**
   * Renders values as a two-column name/value table rather than one row per value. Each value
   * gives one row per field, then one row per extra field from renderExtraFields, which by default
   * adds none.
   */
  private def makeList[FIELD <: EnumEntry, T](
      fields: Seq[FIELD],
      translation: String => String,
      values: Seq[T]
  )(
      renderField: (FIELD, T) => WMLElement,
      renderExtraFields: T => Seq[(String, Seq[WMLElement])] = (_: T) => Seq.empty
  ): Tbl = {
    def toTr(fieldName: String, renderedValue: Seq[WMLElement], isLastField: Boolean) = {
      val tr = factory.createTr()
      val tcFieldName = factory.createTc()
      val tcValue = factory.createTc()
      tcFieldName
        .getContent
        .add(makeTextInParagraph(fieldName))
      tcValue
        .getContent
        .addAll(renderedValue.asJava)
      Seq(tcFieldName, tcValue).foreach { tc =>
        tr.getContent.add(tc)
        val tcPr = factory.createTcPr()
        tc.setTcPr(tcPr)
        val tcBorders = factory.createTcPrInnerTcBorders()
        tcPr.setTcBorders(tcBorders)
        val top = factory.createCTBorder()
        tcBorders.setTop(top)
        // Top borders are removed and only the last row of each value gets a thin bottom border,
        // so the border marks the end of one record.
        top.setVal(STBorder.NIL)
        val bot = factory.createCTBorder()
        tcBorders.setBottom(bot)
        if (isLastField)
          bot.setVal(STBorder.BASIC_THIN_LINES)
        else
          bot.setVal(STBorder.NIL)
      }
      tr
    }

    val lines = values.flatMap { value =>
      val extraFields = renderExtraFields(value)

      val fieldsLines = fields.zipWithIndex.map {
        case (field, idx) =>
          // The bottom border goes on the last regular field only when there are no extra rows.
          // For example, with three fields and no extras the row at index 2 gets it, and with one
          // extra it goes on that extra row.
          val isLastField = extraFields.isEmpty && (idx == fields.size - 1)
          val renderedValue = renderField(field, value)
          toTr(translation(field.entryName), Seq(renderedValue), isLastField)
      }
      val extraLines = extraFields.zipWithIndex.map {
        case ((fieldName, renderedValue), idx) =>
          val isLastField = idx == extraFields.size - 1
          toTr(fieldName, renderedValue, isLastField)
      }
      fieldsLines ++ extraLines
    }
    makeListElem(lines)
  }

  /**
   * Finds Text nodes whose whole value equals the text. A node holding the text with anything
   * around it is not matched, and matches come in traversal order.
   */
  private def findTextsMatch(doc: WordprocessingMLPackage, text: String): Seq[Text] = {
    val visitor = new CaseReportRendererDocx.TextMatcher(text)
    TraversalUtil.visit(doc, true, visitor)
    visitor.matches.toSeq
  }

  @tailrec
  private def findParent(element: Child, predicate: Any => Boolean): Option[Any] = {
    val parent = element.getParent
    if (parent == null) None
    else if (predicate(parent)) Some(parent)
    else findParent(parent.asInstanceOf[Child], predicate)
  }

  /**
   * Returns None when the value has nothing for the field's type. Floats use "%.2f", so 3.14159
   * becomes "3.14", with the decimal separator of the JVM default locale.
   */
  private def renderCustomFieldValue(cf: CustomField, cfValue: CustomFieldValue, context: Context): Option[WMLElement] =
    cf.`type` match {
      case CustomFieldString  => CustomFieldString.getValue(cfValue).map(v => makeTextInParagraph(v))
      case CustomFieldBoolean => CustomFieldBoolean.getValue(cfValue).map(renderBoolean)
      case CustomFieldInteger => CustomFieldInteger.getValue(cfValue).map(_.toString).map(v => makeTextInParagraph(v))
      case CustomFieldFloat   => CustomFieldFloat.getValue(cfValue).map("%.2f".format(_)).map(v => makeTextInParagraph(v))
      case CustomFieldDate    => CustomFieldDate.getValue(cfValue).map(context.formatDate).map(v => makeTextInParagraph(v))
      case CustomFieldUrl     => CustomFieldUrl.getValue(cfValue).map(v => makeTextInParagraph(v))
    }

  private def renderTTPField(field: TTPField, procedure: RichProcedure, context: Context): WMLElement = field match {
    case TTPField.Tactic       => makeTextInParagraph(procedure.tacticName.getOrElse(""))
    // The pattern id and pattern name are joined by a space; with no pattern the text ends in a
    // trailing space.
    case TTPField.PatternId    => makeTextInParagraph(procedure.patternId + " " + procedure.pattern.fold("")(_.name))
    case TTPField.Description  => makeTextInParagraph(procedure.description.getOrElse(""))
    case TTPField.OccurDate    => makeTextInParagraph(context.formatDate(procedure.occurDate))
    case TTPField.CreatedAt    => makeTextInParagraph(context.formatDate(procedure._createdAt))
    case TTPField.CreatedBy    => makeTextInParagraph(procedure._createdBy)
    case TTPField.UpdatedAt    => makeTextInParagraph(procedure._updatedAt.fold("")(context.formatDate))
    case TTPField.UpdatedBy    => makeTextInParagraph(procedure._updatedBy.getOrElse(""))
  }

  private def renderObservableField(field: ObservableField, observable: RichObservable, context: Context, protectData: Boolean): WMLElement =
    field match {
      case ObservableField.DataType  => makeTextInParagraph(observable.dataType)
      // A data observable shows its data, masked by Data.protectObservableData when protectData is
      // set; an attachment observable shows the attachment name.
      case ObservableField.Data      => makeTextInParagraph(observable.dataOrAttachment.fold(d => if (protectData) Data.protectObservableData(d) else d, _.name))
      case ObservableField.StartDate => makeTextInParagraph(context.formatDate(observable._createdAt))
      case ObservableField.Tlp       => renderTlp(Tlp2.withValue(observable.tlp))
      case ObservableField.Pap       => renderPap(Pap.withValue(observable.pap))
      // Tags are sorted and joined with spaces here, while alert tags are joined with ", ".
      case ObservableField.Tags      => makeTextInParagraph(observable.tags.sorted.mkString(" "))
      case ObservableField.IOC       => renderBoolean(observable.ioc)
      case ObservableField.Sighted   => renderBoolean(observable.sighted)
      case ObservableField.SightedAt => makeTextInParagraph(observable.sightedAt.fold("")(context.formatDate))
      case ObservableField.Reports   => makeTextInParagraph(observable.reportTags.map(renderReportTag).mkString(" "))
      case ObservableField.Message   => renderMarkdown(observable.message.getOrElse(""))
      case ObservableField.CreatedAt => makeTextInParagraph(context.formatDate(observable._createdAt))
      case ObservableField.CreatedBy => makeTextInParagraph(observable._createdBy)
      case ObservableField.UpdatedAt => makeTextInParagraph(observable._updatedAt.fold("")(context.formatDate))
      case ObservableField.UpdatedBy => makeTextInParagraph(observable._updatedBy.getOrElse(""))
    }

  private def renderTaskField(task: RichTask, field: TaskField, context: Context): WMLElement =
    field match {
      case TaskField.Group       => makeTextInParagraph(task.group)
      case TaskField.Title       => makeTextInParagraph(task.title)
      case TaskField.Description => renderMarkdown(task.description.getOrElse(""))
      case TaskField.Status      => makeTextInParagraph(task.status.entryName)
      case TaskField.Flag        => renderBoolean(task.flag)
      case TaskField.StartDate   => makeTextInParagraph(task.startDate.fold("")(context.formatDate))
      case TaskField.EndDate     => makeTextInParagraph(task.endDate.fold("")(context.formatDate))
      case TaskField.Assignee    => makeTextInParagraph(task.assignee.getOrElse(""))
      case TaskField.DueDate     => makeTextInParagraph(task.dueDate.fold("")(context.formatDate))
      case TaskField.Mandatory   => renderBoolean(task.mandatory)
      case TaskField.CreatedAt   => makeTextInParagraph(context.formatDate(task._createdAt))
      case TaskField.CreatedBy   => makeTextInParagraph(task._createdBy)
      case TaskField.UpdatedAt   => makeTextInParagraph(task._updatedAt.fold("")(context.formatDate))
      case TaskField.UpdatedBy   => makeTextInParagraph(task._updatedBy.getOrElse(""))
    }

  private def renderAlertField(field: AlertField, alert: Alert with Entity, context: Context): WMLElement =
    field match {
      case AlertField.Id                => makeTextInParagraph(alert._id.toString)
      case AlertField.Type              => makeTextInParagraph(alert.`type`)
      case AlertField.Source            => makeTextInParagraph(alert.source)
      case AlertField.SourceRef         => makeTextInParagraph(alert.sourceRef)
      case AlertField.ExternalLink      => makeTextInParagraph(alert.externalLink.getOrElse(""))
      case AlertField.Title             => makeTextInParagraph(alert.title)
      case AlertField.Description       => renderMarkdown(alert.description)
      case AlertField.Severity          => renderSeverity(Severity.withValue(alert.severity))
      case AlertField.Date              => makeTextInParagraph(context.formatDate(alert.date))
      case AlertField.Tags              => makeTextInParagraph(alert.tags.sorted.mkString(", "))
      case AlertField.Tlp               => renderTlp(Tlp2.withValue(alert.tlp))
      case AlertField.Pap               => renderPap(Pap.withValue(alert.pap))
      case AlertField.Status            => makeTextInParagraph(alert.status)
      case AlertField.Stage             => makeTextInParagraph(alert.stage.entryName)
      case AlertField.Assignee          => makeTextInParagraph(alert.assignee.getOrElse(""))
      case AlertField.Summary           => renderMarkdown(alert.summary.getOrElse(""))
      case AlertField.InProgressDate    => makeTextInParagraph(alert.inProgressDate.fold("")(context.formatDate))
      case AlertField.ClosedDate        => makeTextInParagraph(alert.closedDate.fold("")(context.formatDate))
      case AlertField.ImportedDate      => makeTextInParagraph(alert.importedDate.fold("")(context.formatDate))
      case AlertField.TimeToDetect      => makeTextInParagraph(context.formatDuration(alert.timeToDetect))
      case AlertField.TimeToTriage      => makeTextInParagraph(alert.timeToTriage.fold("")(context.formatDuration))
      case AlertField.TimeToQualify     => makeTextInParagraph(alert.timeToQualify.fold("")(context.formatDuration))
      case AlertField.TimeToAcknowledge => makeTextInParagraph(alert.timeToAcknowledge.fold("")(context.formatDuration))
      case AlertField.CreatedAt         => makeTextInParagraph(context.formatDate(alert._createdAt))
      case AlertField.CreatedBy         => makeTextInParagraph(alert._createdBy)
      case AlertField.UpdatedAt         => makeTextInParagraph(alert._updatedAt.fold("")(context.formatDate))
      case AlertField.UpdatedBy         => makeTextInParagraph(alert._updatedBy.getOrElse(""))
    }

  /**
   * Picks a run colour for each level and shows the level through show(includeName); by default
   * the name is not included.
   */
  private def renderTlp(tlp: Tlp2, includeName: Boolean = false): P = {
    val color = tlp match {
      case Tlp2.Clear          => "262626"
      case Tlp2.Green          => "389E0D"
      case Tlp2.Amber          => "FFA940"
      case Tlp2.`Amber+Strict` => "D77E15"
      case Tlp2.Red            => "FA541C"
    }
    makeTextInParagraph(tlp.show(includeName), color = Some(color))
  }

  private def renderPap(pap: Pap, includeName: Boolean = false): P = {
    val color = pap match {
      case Pap.Clear => "262626"
      case Pap.Green => "389E0D"
      case Pap.Amber => "FFA940"
      case Pap.Red   => "FA541C"
    }
    makeTextInParagraph(pap.show(includeName), color = Some(color))
  }

  private def renderSeverity(severity: Severity, includeName: Boolean = false): P = {
    val color = severity match {
      case Severity.Low      => "36CFC9"
      case Severity.Medium   => "FFA940"
      case Severity.High     => "000000"
      case Severity.Critical => "871400"
    }
    makeTextInParagraph(severity.show(includeName), color = Some(color))
  }

  /**
   * Booleans show as "X" for true and "-" for false.
   */
  private def renderBoolean(bool: Boolean): P =
    makeTextInParagraph(if (bool) "X" else "-")

  /**
   * For example, namespace "ns", predicate "p" and value "v" give "ns:p=v".
   */
  private def renderReportTag(tag: ReportTag): String =
    s"${tag.namespace}:${tag.predicate}=${tag.value}"

  /**
   * Converts the markdown in a throwaway package and merges the content of every resulting
   * paragraph into one paragraph. Each new paragraph starts after a line break, and elements other
   * than paragraphs are not carried over.
   */
  private def renderMarkdown(str: String): P = {
    val doc = WordprocessingMLPackage.createPackage()
    RenderUtils.docx.markdownToDocx(str, doc)
    val p = factory.createP()
    doc.getMainDocumentPart.getContent.asScala.foreach {
      case toAdd: P =>
        if (!p.getContent.isEmpty) {
          val br = factory.createBr()
          val r  = factory.createR()
          r.getContent.add(br)
          p.getContent.add(r)
        }
        p.getContent.addAll(toAdd.getContent)
      case _ => ()
    }
    p
  }

  /**
   * For example, [a, b, c] becomes [a, s1, b, s2, c]. makeSep is called for each gap so that every
   * separator is a distinct object, since one element can have only a single parent in the
   * document tree.
   */
  private def intersperse[T](seq: Seq[T], makeSep: () => T): Seq[T] = {
    val builder = Seq.newBuilder[T]
    val it      = seq.iterator
    if (it.hasNext) {
      builder += it.next()
      while (it.hasNext) {
        builder += makeSep()
        builder += it.next()
      }
    }
    builder.result()
  }
}

object CaseReportRendererDocx {
  /**
   * Traversal callback that records, in visiting order, every Text node whose value equals text
   * exactly; it is read through matches after TraversalUtil.visit returns.
   */
  private class TextMatcher(text: String) extends CallbackImpl {
    val matches: mutable.Buffer[Text] = mutable.Buffer.empty[Text]

    override def apply(o: Any): java.util.List[AnyRef] = {
      o match {
        case t: Text if t.getValue == text =>
          matches.append(t)
        case _ => ()
      }

      null
    }
  }
}
