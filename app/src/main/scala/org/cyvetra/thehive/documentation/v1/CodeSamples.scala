/*
 * Adds cURL and Python request snippets as an `x-codeSamples` extension to whitelisted operations,
 * keyed by method and path, but only when the operation has an `application/json` request body.
 * `inject` walks every path item, `withSamples` checks the GET, PUT, POST, DELETE and PATCH slots,
 * and `addSamples` gets a body from `extractBody` before rendering both snippets into one JSON
 * array string. When a body has to be built from the schema, the synthesizer recurses through
 * refs, composition, objects and arrays. The only state it carries is an immutable set of followed
 * ref names, which is threaded down each branch.
 */
package org.cyvetra.thehive.documentation.v1

import play.api.libs.json._
import sttp.apispec._
import sttp.apispec.openapi.{Operation, _}

import scala.collection.immutable.ListMap
import scala.util.Try

/**
  * Injects Redocly `x-codeSamples` into whitelisted operations with a JSON request body.
  *
  * Renders cURL and Python snippets only. The request body comes from the media type's
  * `example`, or else is synthesized from the schema.
  */
object CodeSamples {

  /**
   * The pair is (upper-case method, path template exactly as keyed in `paths`), e.g. ("POST",
   * "/x/{id}"). The method must match the literals used in `withSamples`.
   */
  type EndpointKey = (String, String)

  /**
   * Component schemas are read once so refs can be resolved, and are empty when there are no
   * components. Paths that are not whitelisted pass through unchanged, and the ListMap keeps the
   * original path order.
   */
  def inject(openapi: OpenAPI, whitelist: Set[EndpointKey]): OpenAPI = {
    val schemas      = openapi.components.map(_.schemas).getOrElse(ListMap.empty[String, SchemaLike])
    val updatedItems = openapi.paths.pathItems.view.map {
      case (path, item) => path -> withSamples(path, item, schemas, whitelist)
    }.to(ListMap)

    openapi.paths(openapi.paths.pathItems(updatedItems))
  }

  private def withSamples(path: String, item: PathItem, schemas: ListMap[String, SchemaLike], whitelist: Set[EndpointKey]): PathItem = {
    // Absent operations stay None. The whitelist lookup pairs the literal method string with this
    // path.
    def maybeAdd(method: String, op: Option[Operation]): Option[Operation] =
      op.map { o =>
        if (!whitelist.contains(method -> path))
          o
        else
          addSamples(method, path, o, schemas)
      }

    // Only these five slots are rewritten, so head, options and trace operations keep their
    // current value.
    item.copy(
      get = maybeAdd("GET", item.get),
      put = maybeAdd("PUT", item.put),
      post = maybeAdd("POST", item.post),
      delete = maybeAdd("DELETE", item.delete),
      patch = maybeAdd("PATCH", item.patch)
    )
  }

  /**
   * A whitelisted operation without a JSON body comes back unchanged. The same happens when its
   * body is given as a reference, because `toOption` keeps only the inline (Right) form.
   */
  private def addSamples(method: String, path: String, op: Operation, schemas: ListMap[String, SchemaLike]): Operation = {
    val jsonMediaType = op.requestBody
      .flatMap(_.toOption)
      .flatMap(_.content.get("application/json"))

    jsonMediaType match {
      case None     => op
      case Some(mt) =>
        // Parameters given as references are skipped here, so their query params never reach the
        // URL.
        val params = op.parameters.flatMap(_.toOption)
        val body   = extractBody(mt, schemas)
        val samples: JsValue = Json.toJson(
          List(
            Json.obj("lang" -> "Shell",  "label" -> "curl",   "source" -> renderCurl(method, path, params, body)),
            Json.obj("lang" -> "Python", "label" -> "python", "source" -> renderPython(method, path, params, body))
          )
        )
        // The two-entry array, curl first, is stored as its serialized string.
        op.addExtension("x-codeSamples", ExtensionValue(samples.toString()))
    }
  }

  // Prefer explicit `example:`, otherwise synthesize one purely from the schema.
  private def extractBody(mt: MediaType, schemas: ListMap[String, SchemaLike]): Option[JsValue] = {
    // Because `toJson` always returns Some, any media-type example wins, and the schema is only
    // consulted when no example exists.
    val fromExample = mt.example.flatMap(toJson)
    fromExample.orElse {
      mt.schema.flatMap(synthesize(_, schemas, Set.empty))
    }
  }

  // ----- schema-driven example synthesizer --------------------------------
  //
  // Design notes:
  //   - Explicit examples, const, default and enum values are used first.
  //   - Collections emit a single element.
  //   - Optional fields without an example are dropped, and so are fields for which
  //     nothing can be synthesized. `None` propagates upward so parents drop the field too.
  //   - `visited` holds the referenced schema names already followed, to stop cycles.

  private def synthesize(
      schema: SchemaLike,
      schemas: ListMap[String, SchemaLike],
      visited: Set[String]
  ): Option[JsValue] =
    // Boolean-style AnySchema gives nothing to synthesize.
    schema match {
      case _: AnySchema => None
      case s: Schema    => synthesizeSchema(s, schemas, visited)
    }

  /**
   * Sources are tried in order: first listed example, const, default, first enum value, then the
   * ref target, then composition, then the declared type.
   */
  private def synthesizeSchema(s: Schema, schemas: ListMap[String, SchemaLike], visited: Set[String]): Option[JsValue] =
    s.examples.flatMap(_.headOption).flatMap(toJson)
      .orElse(s.const.flatMap(toJson))
      .orElse(s.default.flatMap(toJson))
      .orElse(s.`enum`.flatMap(_.headOption).flatMap(toJson))
      .orElse {
        // A non-local, unknown or already-visited ref falls back to composition and type on this
        // same schema. A bare ref schema usually has neither, so it yields None.
        s.$ref.flatMap(resolveRef(_, schemas, visited)) match {
          case Some((target, name)) => synthesize(target, schemas, visited + name)
          case None                 => synthesizeByComposition(s, schemas, visited)
                                        .orElse(synthesizeByType(s, schemas, visited))
        }
      }

  private def synthesizeByType(s: Schema, schemas: ListMap[String, SchemaLike], visited: Set[String]): Option[JsValue] = {
    // Null is dropped from the type list, so ["string","null"] acts as string, and only the first
    // remaining type counts. Without a type, properties imply object and items imply array.
    val concreteTypes = s.`type`.getOrElse(Nil).filterNot(_ == SchemaType.Null)
    val effectiveType: Option[SchemaType] =
      concreteTypes.headOption
        .orElse {
          if (s.properties.nonEmpty) Some(SchemaType.Object)
          else if (s.items.nonEmpty) Some(SchemaType.Array)
          else None
        }

    effectiveType match {
      case Some(SchemaType.Object) => synthesizeObject(s, schemas, visited)
      // Arrays get exactly one element; if the item cannot be synthesized, the whole array is
      // None.
      case Some(SchemaType.Array)  => s.items.flatMap(item => synthesize(item, schemas, visited)).map(v => JsArray(List(v)))
      case _                       => None // primitives need an explicit example/enum/const
    }
  }

  private def synthesizeObject(s: Schema, schemas: ListMap[String, SchemaLike], visited: Set[String]): Option[JsValue] = {
    // Example: with properties id (plain string, no example) and name (examples ["x"]) and
    // required [id], id is tried but yields None and is dropped. name is kept via hasExample,
    // giving {"name":"x"}.
    val required: Set[String] = s.required.toSet

    val fields = s.properties.toSeq.flatMap {
      case (name, propSchema) =>
        // Required fields are always attempted, optional ones only when they carry an
        // example. Fields that cannot be synthesized are dropped rather than set to `null`.
        val include = required.contains(name) || hasExample(propSchema, schemas, visited)
        if (!include) None
        else synthesize(propSchema, schemas, visited).map(name -> _)
    }

    // An object with no surviving fields is None rather than {}, so its parent drops it as well.
    if (fields.isEmpty) None else Some(JsObject(fields))
  }

  // Picks the first synthesizable child of allOf, then oneOf, then anyOf.
  private def synthesizeByComposition(s: Schema, schemas: ListMap[String, SchemaLike], visited: Set[String]): Option[JsValue] = {
    // Children are not merged, even for allOf. The lazy iterator stops at the first child that
    // yields a value.
    val combined = s.allOf ++ s.oneOf ++ s.anyOf
    combined.iterator
      .flatMap(synthesize(_, schemas, visited).iterator)
      .take(1)
      .toList
      .headOption
  }

  // Presence check that mirrors synthesize's branch structure.
  private def hasExample(schema: SchemaLike, schemas: ListMap[String, SchemaLike], visited: Set[String]): Boolean =
    // Returns true when anything reachable through composition, a resolved ref, properties or
    // items carries an example, const, default or enum. An optional object field is therefore kept
    // whenever something deep inside it can be filled.
    schema match {
      case _: AnySchema => false
      case s: Schema    =>
        s.examples.exists(_.nonEmpty) ||
        s.const.isDefined ||
        s.default.isDefined ||
        s.`enum`.exists(_.nonEmpty) ||
        (s.allOf ++ s.oneOf ++ s.anyOf)
          .exists(child => hasExample(child, schemas, visited)) ||
        s.$ref.flatMap(resolveRef(_, schemas, visited)).exists { case (target, name) => hasExample(target, schemas, visited + name) } ||
        s.properties.values.exists(child => hasExample(child, schemas, visited)) ||
        s.items.exists(child => hasExample(child, schemas, visited))
    }

  private def resolveRef(
      ref: String,
      schemas: ListMap[String, SchemaLike],
      visited: Set[String]
  ): Option[(SchemaLike, String)] = {
    // Example: "#/components/schemas/Case" resolves to name "Case". Any other ref form gives None.
    val Prefix = "#/components/schemas/"
    if (!ref.startsWith(Prefix))
      None
    else {
      val name = ref.drop(Prefix.length)
      // Refusing names already followed is what ends self-referencing schema chains.
      if (visited.contains(name)) None
      else schemas.get(name).map(_ -> name)
    }
  }

  // ExampleValue → JSON: single scalars are parsed; multi values wrap as a JSON array.
  private def toJson(v: ExampleValue): Option[JsValue] = v match {
    // `parseValue` never returns None, so a multi value maps element by element into an array of
    // the same length.
    case s: ExampleSingleValue   => parseValue(s.value)
    case m: ExampleMultipleValue => Some(JsArray(m.values.flatMap(parseValue)))
  }

  private def parseValue(value: Any): Option[JsValue] =
    value match {
      case null         => Some(JsNull)
      // Strings are tried as JSON first: "42" becomes the number 42, "true" a boolean and
      // "{\"a\":1}" an object. Text that fails to parse stays a JSON string.
      case s: String    => Some(Try(Json.parse(s)).getOrElse(JsString(s)))
      case i: Int       => Some(JsNumber(i))
      case l: Long      => Some(JsNumber(l))
      case sh: Short    => Some(JsNumber(sh.toInt))
      // `BigDecimal.decimal` goes through the float's own decimal text, so 0.1f becomes 0.1 rather
      // than the widened double's digits.
      case f: Float     => Some(JsNumber(BigDecimal.decimal(f)))
      case d: Double    => Some(JsNumber(d))
      case bd: BigDecimal => Some(JsNumber(bd))
      case bi: BigInt   => Some(JsNumber(BigDecimal(bi)))
      case b: Boolean   => Some(JsBoolean(b))
      // Any other value becomes a JSON string of its `toString`.
      case other        => Some(JsString(other.toString))
    }

  // ----- renderers ---------------------------------------------------------

  // Only `required: true` query params are appended — optional ones are omitted.
  private def buildUrl(path: String, params: List[Parameter]): String = {
    val qp = params.collect {
      // Only params whose `required` is Some(true) are included, each with the literal placeholder
      // `<value>`. Path params stay as braces in the template.
      case p if p.in == ParameterIn.Query && p.required.contains(true) => s"${p.name}=<value>"
    }
    // There is no `s` prefix, so `$THEHIVE_HOST` stays literal for the shell to expand.
    // `renderPython` rewrites it.
    val base = "$THEHIVE_HOST" + path
    if (qp.isEmpty) base else s"$base?${qp.mkString("&")}"
  }

  private def renderCurl(method: String, path: String, params: List[Parameter], body: Option[JsValue]): String = {
    val url         = buildUrl(path, params)
    // Indent 0 puts the first nesting level at two spaces. A missing body leaves a `<payload>`
    // placeholder.
    val bodyJson    = body.map(v => prettyPrintJson(v, indent = 0)).getOrElse("<payload>")
    // Each apostrophe becomes close-quote, escaped quote, reopen, e.g. it's becomes it'\''s, so
    // the single-quoted -d argument survives.
    val escapedBody = bodyJson.replace("'", "'\\''")
    // `$$` emits a literal `$`, so the shell expands API_KEY.
    s"""curl -X $method "$url" \\
       |  -H "Authorization: Bearer $$API_KEY" \\
       |  -H "Content-Type: application/json" \\
       |  -d '$escapedBody'""".stripMargin
  }

  private def renderPython(method: String, path: String, params: List[Parameter], body: Option[JsValue]): String = {
    val pyMethod = method.toLowerCase
    // The host placeholder becomes an f-string field read from a Python variable.
    val url      = buildUrl(path, params).replace("$THEHIVE_HOST", "{THEHIVE_HOST}")
    // Indent 4 lines the closing bracket up with `json=`. A missing body becomes an empty dict
    // with a reminder comment.
    val pyBody   = body.map(v => jsonToPython(v, indent = 4)).getOrElse("{}  # populate request payload")
    s"""import requests
       |
       |response = requests.$pyMethod(
       |    f"$url",
       |    headers={
       |        "Authorization": f"Bearer {API_KEY}",
       |        "Content-Type": "application/json",
       |    },
       |    json=$pyBody,
       |)
       |response.raise_for_status()
       |""".stripMargin
  }

  // Multi-line JSON pretty printer.
  private def prettyPrintJson(value: JsValue, indent: Int): String = {
    // Each level adds two spaces, and the closing bracket sits at the parent's indent. Example:
    // {"a":[1]} at indent 0 renders as `{`, `  "a": [`, `    1`, `  ]`, `}`.
    val pad      = " " * (indent + 2)
    val closePad = " " * indent
    value match {
      case JsNull          => "null"
      case JsTrue          => "true"
      case JsFalse         => "false"
      case JsNumber(n)     => n.bigDecimal.toPlainString // avoid BigDecimal.toString's scientific notation
      case JsString(s)     => quote(s)
      case JsArray(items)  =>
        if (items.isEmpty) "[]"
        else items.map(item => s"$pad${prettyPrintJson(item, indent + 2)}").mkString("[\n", ",\n", s"\n$closePad]")
      case JsObject(fields) =>
        if (fields.isEmpty) "{}"
        else
          fields
            .map { case (k, v) => s"$pad${quote(k)}: ${prettyPrintJson(v, indent + 2)}" }
            .mkString("{\n", ",\n", s"\n$closePad}")
    }
  }

  // Python literal dialect: None/True/False instead of null/true/false.
  private def jsonToPython(value: JsValue, indent: Int): String = {
    // Same layout as `prettyPrintJson`, but with four spaces per level to match the body of the
    // generated `requests` call.
    val pad      = " " * (indent + 4)
    val closePad = " " * indent
    value match {
      case JsNull           => "None"
      case JsTrue           => "True"
      case JsFalse          => "False"
      case JsNumber(n)      => n.bigDecimal.toPlainString
      case JsString(s)      => quote(s)
      case JsArray(items)   =>
        if (items.isEmpty) "[]"
        else items.map(item => s"$pad${jsonToPython(item, indent + 4)}").mkString("[\n", ",\n", s"\n$closePad]")
      case JsObject(fields) =>
        if (fields.isEmpty) "{}"
        else
          fields
            .map { case (k, v) => s"$pad${quote(k)}: ${jsonToPython(v, indent + 4)}" }
            .mkString("{\n", ",\n", s"\n$closePad}")
    }
  }

  /**
   * Backslashes are escaped first so the ones added for quotes and control characters are not
   * doubled. These escapes read the same in JSON and Python strings, so both renderers share this
   * function.
   */
  private def quote(s: String): String =
    "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r").replace("\t", "\\t") + "\""
}
