/*
 * Declares, with tapir, two authenticated GET routes under the query tag. One streams a query's
 * results as a downloadable file. The other returns the exportable fields of each model as JSON.
 * The download response is defined once in outputExportDownload, which combines a Pekko byte
 * stream with a fixed 200 status and the Content-Type, X-Total, Content-Disposition and
 * Transfer-Encoding headers, and maps them onto OutputExportDownload. Both the query and the
 * options arrive as raw strings, so their JSON content is neither parsed nor checked at this
 * level.
 */
package org.cyvetra.thehive.endpoints.v1

import org.cyvetra.thehive.dto.v1._
import sttp.capabilities.pekko.PekkoStreams
import sttp.model.{Header, StatusCode}
import sttp.tapir.{EndpointIO, EndpointOutput}

/**
 * Members are initialised in declaration order, which is why the output and example values used by
 * the earlier routes are declared lazy.
 */
object ExportEndpoints extends V1Endpoints {
  /**
   * The inputs are the query and options parameters, both required strings, delivered to the
   * handler as a (query, options) tuple in that order. A request that lacks either one fails input
   * decoding before any handler runs.
   */
  val `export`: AuthenticatedEndpoint[(String, String), OutputExportDownload] =
    secureEndpoint
      .tag(QueryEndpoints.tag)
      .name("Export API - unstable route")
      .description("""
        |**Warning**: This is an unstable route. Breaking changes could happen in future releases.
        |
        |Export the results of a query as a downloadable file in the specified format. The file is streamed back with a `Content-Disposition: attachment` header. When the underlying query produces a total count, the total number of exported elements is also returned in the `X-Total` response header.
        |
        |The `query` parameter is a stringified JSON value that conforms to the format accepted by the **Query API** endpoint.
        |
        |The `options` parameter is a stringified JSON value with the following structure:
        |
        |- Common fields:
        |  - `format`: `(string)` accepted values are `"csv"`, `"json"`, `"txt"`, and `"misp"`
        |  - `fileName`: `(optional, string)` file name without extension (default: `<YYYY-MM-DD>_export`)
        |  - `model`: `(string)` accepted values are `"Case"`, `"Alert"`, `"User"`, `"Organisation"`, `"Procedure"`, `"Task"`, and `"Observable"`
        |  - `protectData`: `(optional, boolean)` protect the observable `data` field (default: `true`)
        |- For CSV exports:
        |  - `fields`: `(optional, array of strings)` list of field paths that replaces the default exported fields. The fields available for each model can be retrieved through the Get export fields endpoint. Two special paths are also accepted: `customFields` (or `customFieldValues`) expands to all custom fields, and `customFields.<name>` (or `customFieldValues.<name>`) targets a single custom field by name
        |  - `delimiter`: `(optional, character)` default: `,`
        |  - `quoteChar`: `(optional, character)` default: `"`
        |  - `escapeChar`: `(optional, character)` default: `\`
        |- JSON, TXT, and MISP exports take no specific fields
        |
        |The `"txt"` and `"misp"` formats are only available for the `"Observable"` model.
        |
        |Output formats:
        |
        |- `csv`: the first row contains the field paths as headers. Each subsequent row contains the values for one entity.
        |- `json`: a single JSON array containing one object per entity.
        |- `txt`: one observable per line, terminated by `\r\n`. Value-based observables produce `<data>`. File-attachment observables produce `<filename>|<sha256>`.
        |- `misp`: one observable per line, terminated by `\r\n`. Value-based observables produce `*<dataType>\t:<data>`. File-attachment observables produce `*filename|sha256\t:<filename>|<sha256>`.
        |
        |**Breaking changes in TheHive 5.3:**
        |
        |- The observable `data` field is protected by default.
        |- The `model` field is now mandatory for all formats.
        |- When the `fields` parameter is set for the `"csv"` format, those fields replace the default exported fields instead of being added to them.
        |""".stripMargin)
      .in("export")
      .get
      .in(query[String]("query") and query[String]("options"))
      .out(outputExportDownload)

  /**
   * This route takes no input beyond authentication, so its input type is Unit. Its JSON response
   * is documented with the sample mapping below.
   */
  val getExportFields: AuthenticatedEndpoint[Unit, OutputExportFieldsMapping] =
    secureEndpoint
      .tag(QueryEndpoints.tag)
      .name("Get export fields - unstable route")
      .description("""
        |**Warning**: This is an unstable route. Breaking changes could happen in future releases.
        |
        |Returns the list of fields available for export, grouped by model. Each entry exposes the field path, its type, and whether it is part of the default selection. Use this endpoint to discover the field paths accepted by the `fields` parameter of the **Export API** endpoint for CSV exports.
        |""".stripMargin)
      .in("export" / "_fields")
      .get
      .out(
        jsonBody[OutputExportFieldsMapping]
          .description("Success")
          .example(getExportFieldsExample)
      )

  /**
   * This value must stay lazy because getExportFields above reads it while the object is
   * initialising, and a plain val would still be null at that moment. It only feeds the
   * documentation example. Entries built without the third argument take that parameter's default
   * value.
   */
  lazy private val getExportFieldsExample: OutputExportFieldsMapping =
    OutputExportFieldsMapping(
      Map(
        "Case" -> Seq(
          ExportFieldDescription("number", "number", true),
          ExportFieldDescription("title", "string", true),
          ExportFieldDescription("severityLabel", "string", true),
          ExportFieldDescription("tags", "string[]", true),
          ExportFieldDescription("status", "string", true),
          ExportFieldDescription("assignee", "user", true),
          ExportFieldDescription("startDate", "date", true),
          ExportFieldDescription("endDate", "date"),
          ExportFieldDescription("customFields", "customFields")
        ),
        "Observable" -> List(
          ExportFieldDescription("dataType", "string", true),
          ExportFieldDescription("data", "string", true),
          ExportFieldDescription("ioc", "boolean", true),
          ExportFieldDescription("tags", "string[]", true),
          ExportFieldDescription("attachment.name", "string"),
          ExportFieldDescription("attachment.hashes", "string[]")
        )
      )
    )

  /**
   * This value is lazy for the same initialisation-order reason, since export is built from it.
   * When decoding, the tuple (stream, content type, optional total, disposition) is handed to
   * OutputExportDownload.tupled; the fixed status and the Transfer-Encoding header add no values
   * to it. When encoding, totalSize goes into X-Total, and that header is left out when totalSize
   * is None. The encoded file name is prefixed, so a filenameEncoded of F yields the header
   * "attachment; F".
   */
  lazy val outputExportDownload: EndpointOutput[OutputExportDownload] =
    EndpointIO
      .StreamBodyWrapper(streamBinaryBody(PekkoStreams)(new sttp.tapir.CodecFormat.OctetStream))
      .description("Success")
      .and(statusCode(StatusCode.Ok))
      .and(
        header[String](sttp.model.HeaderNames.ContentType)
          .description("MIME type of the exported file, derived from the `format` option (`text/csv` for CSV, `application/json` for JSON, and `text/plain` for TXT and MISP).")
      )
      .and(
        header[Option[String]]("X-Total")
          .description("Total number of exported elements. Only returned when the underlying query produces a total count.")
      )
      .and(
        header[String](sttp.model.HeaderNames.ContentDisposition)
          .description("Attachment disposition carrying the encoded file name and the extension matching the selected `format`.")
      )
      .and(
        header(Header(sttp.model.HeaderNames.TransferEncoding, "chunked"))
          .description("Always `chunked` for streamed exports.")
      )
      .map[OutputExportDownload](OutputExportDownload.tupled)(od =>
        (od.content, od.contentType, od.totalSize, s"attachment; ${od.filenameEncoded}")
      )
}
