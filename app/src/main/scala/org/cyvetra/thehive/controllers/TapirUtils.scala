/*
 * Serves generated OpenAPI documentation through ReDoc, and converts uploaded multipart file parts
 * into FFile values. toRedocEndpoints first builds the YAML spec with makeYaml, then hands it to
 * redocEndpoints. That method builds three server endpoints under a slash-separated prefix: a
 * redirect from the bare prefix, the YAML spec, and an HTML page that loads ReDoc. The HTML page
 * fetches the spec and static assets through URLs relative to the HTTP context.
 */
package org.cyvetra.thehive.controllers

import org.cyvetra.scalligraph.controllers.FFile
import sttp.apispec.ExtensionValue
import sttp.apispec.openapi.circe.yaml._
import sttp.apispec.openapi.{Info, OpenAPI}
import sttp.model.{Header, HeaderNames, MediaType, Part, StatusCode}
import sttp.tapir.docs.openapi.{OpenAPIDocsInterpreter, OpenAPIDocsOptions}
import sttp.tapir.server.ServerEndpoint
import sttp.tapir.{stringBody, stringToPath, Codec, Endpoint, EndpointInput, TapirFile}

import scala.collection.immutable.ListMap
import scala.language.implicitConversions

object TapirUtils {
  implicit class PartOps(part: Part[TapirFile]) {

    /**
     * Falls back to "<unnamed_file>" when the part has no file name and to
     * "application/octet-stream" when it has no content type; the stored file's path becomes the
     * FFile path.
     */
    def toFFile: FFile =
      FFile(part.fileName.getOrElse("<unnamed_file>"), part.body.toPath, part.contentType.getOrElse("application/octet-stream"))
  }

  def makeYaml(title: String, version: String, endpoints: List[Endpoint[_, _, _, _, _]], httpContext: String)(
      updateApiDoc: OpenAPI => OpenAPI = identity
  ): String = {
    // The logo URL drops any trailing slash from the context, so "/ctx/" and "/ctx" both give
    // "/ctx/static/logo-thehive-doc.svg".
    val logo =
      s"""
             |{
             | "url": "${httpContext.stripSuffix("/")}/static/logo-thehive-doc.svg",
             | "altText": "TheHive Logo"
             |}
             |""".stripMargin
    val extensions = ListMap("x-logo" -> ExtensionValue(logo))
    val info       = Info(title, version, extensions = extensions)

    val openApi = OpenAPIDocsInterpreter(OpenAPIDocsOptions.default)
      .toOpenAPI(endpoints, info)
      .addServer(httpContext)
    // updateApiDoc runs after the server and logo are set, so it can change or replace them.
    updateApiDoc(openApi).toYaml
  }

  def toRedocEndpoints[F[_]](
      title: String,
      version: String,
      endpoints: List[Endpoint[_, _, _, _, _]],
      httpContext: String,
      prefix: String
  )(updateApiDoc: OpenAPI => OpenAPI = identity): List[ServerEndpoint[Any, F]] = {
    val yaml = makeYaml(title, version, endpoints, httpContext)(updateApiDoc)
    // Empty segments are dropped, so "/api/docs/" becomes List("api", "docs") and extra slashes
    // have no effect.
    redocEndpoints[F](title, yaml, httpContext, prefix.split('/').toList.filter(_.nonEmpty))
  }

  private def redocEndpoints[F[_]](
      title: String,
      yaml: String,
      httpContext: String,
      prefix: List[String]
  ): List[ServerEndpoint[Any, F]] = {
    val yamlName     = "docs.yaml"
    val htmlName     = "index.html"
    val redocVersion = "2.1.5"
    val httpContextWithTrailingSlash =
      // The base href needs a trailing slash; otherwise the last context segment would be dropped
      // when the page resolves "static/..." and "docs.yaml".
      if (httpContext.endsWith("/")) httpContext else s"$httpContext/"

    val html =
      s"""
         |<!DOCTYPE html>
         |<html>
         |<head>
         |  <title>$title</title>
         |  <!-- needed for adaptive design -->
         |  <meta charset="utf-8"/>
         |  <meta name="viewport" content="width=device-width, initial-scale=1">
         |  <base href="$httpContextWithTrailingSlash">
         |  <link href="static/fonts/nunito_sans.css" rel="stylesheet">
         |
         |  <!--
         |  ReDoc doesn't change outer page styles
         |  -->
         |  <style>
         |    body {
         |      margin: 0;
         |      padding: 0;
         |    }
         |  </style>
         |</head>
         |<body>
         |<redoc spec-url='$yamlName' expand-responses="200,201" json-sample-expand-level="all" theme='{"typography": {"fontFamily": "Nunito Sans", "headings": {"fontFamily": "Nunito Sans"}}}' ></redoc>
         |<script src="static/redoc/redoc.standalone.$redocVersion.js"></script>
         |</body>
         |</html>
         |""".stripMargin

    // The prefix must have at least one segment, because reduce throws on an empty list.
    val prefixInput: EndpointInput[Unit] = prefix.map(stringToPath).reduce[EndpointInput[Unit]] { case (a, b) => a.and(b) }
    val prefixAsPath                     = prefix.mkString("/")
    val baseEndpoint                     = sttp.tapir.infallibleEndpoint.in(prefixInput)
    val redirectOutput =
      sttp.tapir
        .statusCode(StatusCode.PermanentRedirect)
        .and(sttp.tapir.header(HeaderNames.Location)(Codec.listHead(Codec.string)))

    // Builds an endpoint that serves a fixed string at prefix/fileName and sends the given media
    // type as Content-Type.
    def contentEndpoint(fileName: String, mediaType: MediaType) =
      baseEndpoint
        .in(fileName)
        .out(stringBody)
        .out(sttp.tapir.header(Header.contentType(mediaType)))

    // the bare prefix redirects to the documentation page
    val redirectToHtmlEndpoint =
      baseEndpoint
        .out(redirectOutput)
        .serverLogicPure[F] { _ =>
          // With context "/ctx/" and prefix List("api", "docs"), the redirect goes to
          // "/ctx/api/docs/index.html".
          Right(s"${httpContext.stripSuffix("/")}/$prefixAsPath/$htmlName")
        }

    val yamlEndpoint: ServerEndpoint[Any, F] = contentEndpoint(yamlName, MediaType("text", "yaml"))
      .serverLogicPure[F](_ => Right(yaml))

    val htmlEndpoint: ServerEndpoint[Any, F] = contentEndpoint(htmlName, MediaType.TextHtml)
      .serverLogicPure[F](_ => Right(html))

    List(redirectToHtmlEndpoint, yamlEndpoint, htmlEndpoint)
  }

}
