// Stands in for tapir-openapi-docs (sttp.tapir.docs.openapi), which no registry serves at a version
// that resolves with tapir 1.11: it turns tapir endpoint descriptions into the sttp-apispec OpenAPI
// model (paths, operations, parameters, bodies, responses and component schemas).
package sttp.tapir.docs.openapi

import sttp.apispec.openapi._
import sttp.apispec.{Discriminator, ExampleMultipleValue, ExampleSingleValue, ExampleValue, Pattern, SchemaLike}
import sttp.apispec.{Schema => ASchema, SchemaType => AType}
import sttp.model.{Method, StatusCode, StatusText}
import sttp.tapir.Schema.SName
import sttp.tapir.SchemaType._
import sttp.tapir.internal.{RichEndpointInput, RichEndpointOutput}
import sttp.tapir.{AnyEndpoint, EndpointIO, EndpointInput, EndpointOutput, EndpointTransput, Validator, Schema => TSchema}

import scala.collection.immutable.ListMap
import scala.collection.mutable
import scala.util.Try

final case class OpenAPIDocsOptions(operationIdGenerator: (AnyEndpoint, Vector[String], Method) => String)

object OpenAPIDocsOptions {

  /** The endpoint's name, or else the method followed by the path segments in camel case (getCaseCaseId). */
  def defaultOperationIdGenerator(endpoint: AnyEndpoint, pathSegments: Vector[String], method: Method): String =
    endpoint.info.name.getOrElse {
      val words = (if (pathSegments.isEmpty) Vector("root") else pathSegments).map(_.filter(_.isLetterOrDigit).toLowerCase.capitalize)
      method.method.toLowerCase + words.mkString
    }

  val default: OpenAPIDocsOptions = OpenAPIDocsOptions(defaultOperationIdGenerator)
}

trait OpenAPIDocsInterpreter {
  def docsOptions: OpenAPIDocsOptions

  def toOpenAPI(endpoints: Iterable[AnyEndpoint], info: Info): OpenAPI = {
    val schemas = new SchemaConverter
    val paths = endpoints.foldLeft(Paths.Empty) { (paths, endpoint) =>
      val (path, item) = new EndpointConverter(endpoint, schemas, docsOptions).pathItem
      paths.addPathItem(path, item)
    }
    // components is always set: callers add their security schemes to it
    OpenAPI(info = info, paths = paths, components = Some(Components(schemas = schemas.components)))
  }
}

object OpenAPIDocsInterpreter {
  def apply(options: OpenAPIDocsOptions = OpenAPIDocsOptions.default): OpenAPIDocsInterpreter =
    new OpenAPIDocsInterpreter { val docsOptions: OpenAPIDocsOptions = options }
}

/** One endpoint: its path template and the operation under its method. */
private class EndpointConverter(endpoint: AnyEndpoint, schemas: SchemaConverter, options: OpenAPIDocsOptions) {
  // auth inputs are left to the security schemes that callers add; their inner inputs are not parameters
  private val inputs: Vector[EndpointInput.Basic[_]] =
    // Auth inputs are dropped and the operation gets no security field, whereas the library turns
    // each auth input into a security requirement on the operation.
    endpoint.securityInput.asVectorOfBasicInputs(includeAuth = false) ++ endpoint.input.asVectorOfBasicInputs(includeAuth = false)

  private val pathParts: Vector[Either[String, EndpointInput.PathCapture[_]]] = inputs.collect {
    case p: EndpointInput.FixedPath[_]   => Left(p.s)
    case c: EndpointInput.PathCapture[_] => Right(c)
  }
  private val captureNames: Map[EndpointInput.PathCapture[_], String] =
    pathParts.collect { case Right(c) => c }.zipWithIndex.map { case (c, i) => c -> c.name.getOrElse(s"param${i + 1}") }.toMap
  private val pathSegments = pathParts.map(_.fold(identity, captureNames))

  def pathItem: (String, PathItem) = {
    val method = endpoint.method.getOrElse(Method.GET)
    val operation = Operation(
      tags = endpoint.info.tags.toList,
      summary = endpoint.info.summary,
      description = endpoint.info.description,
      operationId = Some(options.operationIdGenerator(endpoint, pathSegments, method)),
      parameters = inputs.flatMap(parameter).map(Right(_)).toList,
      requestBody = requestBody.map(Right(_)),
      responses = Responses(responses(endpoint.output, isError = false) ++ responses(endpoint.errorOutput, isError = true)),
      deprecated = if (endpoint.info.deprecated) Some(true) else None
    )
    val path = pathParts.map(_.fold(identity, c => s"{${captureNames(c)}}")).mkString("/", "/", "")
    path -> withOperation(PathItem(), method, operation)
  }

  private def withOperation(item: PathItem, method: Method, op: Operation): PathItem =
    method match {
      case Method.PUT     => item.put(op)
      case Method.POST    => item.post(op)
      case Method.DELETE  => item.delete(op)
      case Method.OPTIONS => item.options(op)
      case Method.HEAD    => item.head(op)
      case Method.PATCH   => item.patch(op)
      case Method.TRACE   => item.trace(op)
      case _              => item.get(op)
    }

  private def parameter(input: EndpointInput.Basic[_]): Option[Parameter] = {
    def param(name: String, in: ParameterIn, atom: EndpointTransputAtom, required: Boolean): Parameter =
      Parameter(
        name = name,
        in = in,
        description = atom.info.description,
        required = Some(required),
        deprecated = if (atom.info.deprecated) Some(true) else None,
        schema = Some(schemas(atom.codec.schema)),
        example = exampleOf(atom)
      )
    input match {
      case c: EndpointInput.PathCapture[_] => Some(param(captureNames(c), ParameterIn.Path, c, required = true))
      case q: EndpointInput.Query[_]       => Some(param(q.name, ParameterIn.Query, q, !q.codec.schema.isOptional))
      case c: EndpointInput.Cookie[_]      => Some(param(c.name, ParameterIn.Cookie, c, !c.codec.schema.isOptional))
      case h: EndpointIO.Header[_]         => Some(param(h.name, ParameterIn.Header, h, !h.codec.schema.isOptional))
      case h: EndpointIO.FixedHeader[_] =>
        Some(Parameter(h.h.name, ParameterIn.Header, h.info.description, required = Some(true), schema = Some(fixedValue(h.h.value))))
      case _ => None
    }
  }

  private def requestBody: Option[RequestBody] =
    inputs.collectFirst {
      case b: EndpointIO.Body[_, _]              => b: EndpointIO.Basic[_]
      case b: EndpointIO.StreamBodyWrapper[_, _] => b
      case b: EndpointIO.OneOfBody[_, _]         => b
    }.map { body =>
      val atoms    = bodyAtoms(body)
      val required = atoms.exists(a => !a.codec.schema.isOptional)
      RequestBody(description = atoms.flatMap(_.info.description).headOption, content = content(body), required = Some(required))
    }

  private def bodyAtoms(body: EndpointIO.Basic[_]): List[EndpointTransputAtom] =
    body match {
      case b: EndpointIO.OneOfBody[_, _] => b.variants.map(v => v.body.fold(identity, identity): EndpointTransputAtom)
      case a: EndpointIO.Atom[_]         => List(a)
      case _                             => Nil
    }

  private def content(body: EndpointIO.Basic[_]): ListMap[String, MediaType] =
    ListMap(bodyAtoms(body).map { atom =>
      val bodyExample = atom match {
        case s: EndpointIO.StreamBodyWrapper[_, _] => s.wrapped.encodedExamples.headOption.flatMap(e => ExampleValues.of(e.value))
        case _                                     => exampleOf(atom)
      }
      atom.codec.format.mediaType.noCharset.toString -> MediaType(schema = Some(schemas(atom.codec.schema)), example = bodyExample)
    }: _*)

  /**
    * Each alternative of the output (one per oneOf variant) answers with its own status code: a fixed
    * one, the codes documented on a dynamic status code, or else 200 for success and `default` for
    * errors. Alternatives that share a code have their contents merged (same media type: oneOf).
    */
  private def responses(output: EndpointOutput[_], isError: Boolean): ListMap[ResponsesKey, ReferenceOr[Response]] = {
    val byKey = mutable.LinkedHashMap.empty[ResponsesKey, Response]
    // an error output that says nothing (no status code, header, body or description) is not documented
    val alternatives = output.asBasicOutputsList.filterNot(outputs => isError && outputs.isEmpty)
    alternatives.foreach { outputs =>
      val codes: List[(ResponsesKey, Option[String])] = outputs.collect {
        case s: EndpointOutput.FixedStatusCode[_] => List(ResponsesCodeKey(s.statusCode.code) -> s.info.description)
        case s: EndpointOutput.StatusCode[_] =>
          s.documentedCodes.toList.map {
            case (Left(code), info)   => ResponsesCodeKey(code.code) -> info.description
            case (Right(range), info) => ResponsesRangeKey(range.range) -> info.description
          }
      }.flatten.toList
      val keys = if (codes.nonEmpty) codes else List((if (isError) ResponsesDefaultKey else ResponsesCodeKey(200)) -> None)
      val headers = ListMap(outputs.collect {
        case h: EndpointIO.Header[_] =>
          val required = Some(!h.codec.schema.isOptional)
          h.name -> Right(Header(description = h.info.description, required = required, schema = Some(schemas(h.codec.schema))))
        case h: EndpointIO.FixedHeader[_] =>
          h.h.name -> Right(Header(description = h.info.description, schema = Some(fixedValue(h.h.value))))
      }: _*)
      val bodies = outputs.collect {
        case b: EndpointIO.Body[_, _]              => b: EndpointIO.Basic[_]
        case b: EndpointIO.StreamBodyWrapper[_, _] => b
        case b: EndpointIO.OneOfBody[_, _]         => b
      }
      val bodyContent = bodies.map(content).foldLeft(ListMap.empty[String, MediaType])(mergeContent)
      val described = (bodies.flatMap(bodyAtoms).flatMap(_.info.description) ++
        outputs.collect { case e: EndpointIO.Empty[_] => e.info.description }.flatten).headOption
      keys.foreach {
        case (key, codeDescription) =>
          val description = codeDescription.orElse(described).getOrElse(defaultDescription(key))
          val response    = Response(description = description, headers = headers, content = bodyContent)
          byKey.update(key, byKey.get(key).fold(response)(merge(_, response)))
      }
    }
    ListMap(byKey.toList.map { case (k, r) => k -> Right(r) }: _*)
  }

  private def defaultDescription(key: ResponsesKey): String =
    key match {
      case ResponsesCodeKey(code) => StatusText.default(StatusCode(code)).getOrElse("")
      case _                      => ""
    }

  private def merge(a: Response, b: Response): Response =
    a.copy(
      description =
        if (a.description == b.description || b.description.isEmpty) a.description else s"${a.description}, ${b.description}",
      headers = a.headers ++ b.headers,
      content = mergeContent(a.content, b.content)
    )

  private def mergeContent(a: ListMap[String, MediaType], b: ListMap[String, MediaType]): ListMap[String, MediaType] =
    b.foldLeft(a) {
      case (acc, (mediaType, mt)) =>
        acc.get(mediaType) match {
          case Some(existing) if existing.schema != mt.schema =>
            def alternatives(s: Option[SchemaLike]) = s.toList.flatMap {
              case o: ASchema if o.oneOf.nonEmpty && o.$ref.isEmpty && o.`type`.isEmpty => o.oneOf
              case other                                                              => List(other)
            }
            val oneOf = (alternatives(existing.schema) ++ alternatives(mt.schema)).distinct
            acc.updated(mediaType, existing.copy(schema = Some(ASchema(oneOf = oneOf))))
          case Some(_) => acc
          case None    => acc.updated(mediaType, mt)
        }
    }

  private def fixedValue(value: String): ASchema = ASchema(AType.String).copy(`enum` = Some(List(ExampleSingleValue(value))))

  /** The first example given on an input or output, encoded with its codec. */
  private def exampleOf[T](atom: EndpointTransput.Atom[T]): Option[ExampleValue] =
    // Only the first example is kept, as a single example value, whereas the library writes
    // several examples under the examples map with their names.
    atom.info.examples.headOption.flatMap(e => Try(atom.codec.encode(e.value)).toOption).flatMap(ExampleValues.of)

  private type EndpointTransputAtom = EndpointTransput.Atom[_]
}

private object ExampleValues {

  /** An encoded value as an example: collections give several values, options their content. */
  def of(raw: Any): Option[ExampleValue] =
    raw match {
      case None | Nil                      => None
      case Some(v)                         => of(v)
      case m: Map[_, _]                    => Some(ExampleSingleValue(m))
      case i: Iterable[_] if i.sizeIs == 1 => of(i.head)
      case i: Iterable[_]                  => Some(ExampleMultipleValue(i.toList))
      case v                               => Some(ExampleSingleValue(v))
    }
}

/**
  * Converts tapir schemas. A named product, coproduct, map or enumeration is written once under
  * components/schemas (keyed by its short name, numbered when two names share it) and referred to
  * with $ref; everything else is written inline.
  */
private class SchemaConverter {
  private val keys      = mutable.LinkedHashMap.empty[SName, String]
  private val converted = mutable.Map.empty[SName, SchemaLike]
  private val refPrefix = "#/components/schemas/"

  def components: ListMap[String, SchemaLike] =
    ListMap(converted.toList.map { case (name, schema) => keys(name) -> schema }.sortBy(_._1): _*)

  def apply(schema: TSchema[_]): SchemaLike =
    schema.name match {
      case Some(name) if isComponent(schema) =>
        if (!converted.contains(name)) {
          converted.update(name, ASchema.Empty) // placeholder: a recursive reference stops here
          converted.update(name, inline(schema))
        }
        val ref = ASchema($ref = Some(refPrefix + key(name)))
        converted(name) match {
          case s: ASchema if schema.description.exists(d => !s.description.contains(d)) => ref.copy(description = schema.description)
          case _                                                                         => ref
        }
      case _ => inline(schema)
    }

  private def isComponent(schema: TSchema[_]): Boolean =
    schema.schemaType match {
      case _: SProduct[_] | _: SCoproduct[_] | _: SOpenProduct[_, _] => true
      case _                                                        => enumValues(schema.validator).isDefined
    }

  private def key(name: SName): String =
    keys.getOrElseUpdate(
      name, {
        val short = (name.fullName :: name.typeParameterShortNames).map(_.split('.').last).mkString("_").replaceAll("[^A-Za-z0-9._-]", "_")
        val taken = keys.values.toSet
        (Iterator.single(short) ++ Iterator.from(1).map(i => s"$short$i")).find(k => !taken.contains(k)).get
      }
    )

  private def inline(schema: TSchema[_]): SchemaLike = {
    val base: ASchema = schema.schemaType match {
      case SString()    => ASchema(AType.String)
      case SInteger()   => ASchema(AType.Integer)
      case SNumber()    => ASchema(AType.Number)
      case SBoolean()   => ASchema(AType.Boolean)
      case SBinary()    => ASchema(AType.String).copy(format = Some("binary"))
      case SDate()      => ASchema(AType.String).copy(format = Some("date"))
      case SDateTime()  => ASchema(AType.String).copy(format = Some("date-time"))
      case SOption(e)   => asSchema(apply(e))
      case a: SArray[_, _] =>
        val unique = schema.attribute(TSchema.UniqueItems.Attribute).filter(_.uniqueItems).map(_ => true)
        ASchema(AType.Array).copy(items = Some(apply(a.element)), uniqueItems = unique)
      case SProduct(fields) => objectSchema(fields)
      case p: SOpenProduct[_, _] =>
        objectSchema(p.fields).copy(additionalProperties = Some(apply(p.valueSchema)))
      case SCoproduct(subtypes, discriminator) =>
        ASchema(
          oneOf = subtypes.filterNot(_.hidden).map(apply),
          discriminator = discriminator.map { d =>
            val mapping = d.mapping.toList.sortBy(_._1).map { case (value, ref) => value -> (refPrefix + key(ref.name)) }
            Discriminator(d.name.encodedName, if (mapping.isEmpty) None else Some(ListMap(mapping: _*)))
          }
        )
      case SRef(name) => ASchema($ref = Some(refPrefix + key(name)))
    }
    val withMeta = base.copy(
      title = schema.attribute(TSchema.Title.Attribute).map(_.value).orElse(base.title),
      description = schema.description.orElse(base.description),
      format = schema.format.orElse(base.format),
      default = schema.default.flatMap(_._2).flatMap(ExampleValues.of).orElse(base.default),
      examples = schema.encodedExample.flatMap(ExampleValues.of).map(List(_)).orElse(base.examples),
      deprecated = if (schema.deprecated) Some(true) else base.deprecated
    )
    withValidators(withMeta, schema.validator)
  }

  private def asSchema(s: SchemaLike): ASchema =
    s match {
      case a: ASchema => a
      case _          => ASchema.Empty
    }

  private def objectSchema(fields: List[SProductField[_]]): ASchema = {
    val visible = fields.filterNot(_.schema.hidden)
    ASchema(AType.Object).copy(
      properties = ListMap(visible.map(f => f.name.encodedName -> apply(f.schema)): _*),
      required = visible.collect { case f if !f.schema.isOptional => f.name.encodedName }
    )
  }

  /** The simple validators (all of them must hold) as JSON schema assertions; custom ones are not shown. */
  private def withValidators(schema: ASchema, validator: Validator[_]): ASchema =
    primitives(validator).foldLeft(schema) { (s, v) =>
      v match {
        case m @ Validator.Min(value, exclusive) =>
          val n = toBigDecimal(value, m.valueIsNumeric)
          if (exclusive) s.copy(exclusiveMinimum = Some(n)) else s.copy(minimum = Some(n))
        case m @ Validator.Max(value, exclusive) =>
          val n = toBigDecimal(value, m.valueIsNumeric)
          if (exclusive) s.copy(exclusiveMaximum = Some(n)) else s.copy(maximum = Some(n))
        case Validator.Pattern(value)    => s.copy(pattern = Some(Pattern(value)))
        case Validator.MinLength(n, _)   => s.copy(minLength = Some(n))
        case Validator.MaxLength(n, _)   => s.copy(maxLength = Some(n))
        case Validator.MinSize(n)        => s.copy(minItems = Some(n))
        case Validator.MaxSize(n)        => s.copy(maxItems = Some(n))
        case e: Validator.Enumeration[_] => s.copy(`enum` = enumValues(e))
        case _                           => s
      }
    }

  private def primitives(validator: Validator[_]): List[Validator.Primitive[_]] =
    validator match {
      case Validator.Mapped(wrapped, _) => primitives(wrapped)
      case Validator.All(validators)    => validators.toList.flatMap(primitives)
      case p: Validator.Primitive[_]    => List(p)
      case _                            => Nil // alternatives (Any) have no plain JSON schema form here
    }

  private def enumValues(validator: Validator[_]): Option[List[ExampleValue]] =
    primitives(validator).collectFirst {
      case e: Validator.Enumeration[_] =>
        val encode = e.encode.asInstanceOf[Option[Any => Option[Any]]]
        e.possibleValues.flatMap(v => encode.fold[Option[Any]](Some(v))(_(v))).map {
          case s @ (_: String | _: Boolean | _: Int | _: Long | _: Double | _: Float | _: BigDecimal | _: BigInt) => ExampleSingleValue(s)
          case other                                                                                   => ExampleSingleValue(other.toString)
        }
    }

  private def toBigDecimal(value: Any, numeric: Numeric[_]): BigDecimal =
    value match {
      case b: BigDecimal => b
      case b: BigInt     => BigDecimal(b)
      case v             => Try(BigDecimal(v.toString)).getOrElse(BigDecimal(numeric.asInstanceOf[Numeric[Any]].toDouble(v)))
    }
}
