/*
 * Converts a Play request body, whether JSON, URL-encoded form or multipart, into one Field tree
 * that FieldsParser reads, with FPath tracking where a value sits for error messages. Form values
 * stay untyped as FAny, files become FFile, and query-string parameters are merged into an object
 * body.
 */
package org.cyvetra.scalligraph.controllers

import play.api.libs.Files.TemporaryFile
import play.api.libs.json._
import play.api.mvc.{AnyContent, MultipartFormData, Request}

import java.nio.file.Path

/** A path inside a field: `a.b[2]` */
case class FPath(elements: Seq[String]) {
  /**
   * `toString` joins every element with a dot, so `FPath(Seq("a")) / "b" / "[2]"` prints as
   * `a.b.[2]`.
   */
  def /(element: String): FPath = FPath(elements :+ element)
  def isEmpty: Boolean          = elements.isEmpty
  override def toString: String = elements.mkString(".")
}

object FPath {
  val empty: FPath = FPath(Nil)
}

/** The body of a request as a tree, whatever its content type: JSON, form or multipart with files. */
sealed trait Field {
  def toJson: JsValue
  /**
   * Only FObject overrides this, so asking any other field for a child gives FUndefined, which
   * parsers report as a missing attribute.
   */
  def get(pathElement: String): Field = FUndefined
}

case class FString(value: String) extends Field { override def toJson: JsValue = JsString(value) }
case class FNumber(value: Double) extends Field { override def toJson: JsValue = JsNumber(value) }
case class FBoolean(value: Boolean) extends Field { override def toJson: JsValue = JsBoolean(value) }

/** The values of a form field, which may be read as a string, a number or a boolean */
case class FAny(value: Seq[String]) extends Field { override def toJson: JsValue = value.headOption.fold[JsValue](JsNull)(JsString) }

case class FSeq(values: List[Field]) extends Field { override def toJson: JsValue = JsArray(values.map(_.toJson)) }

case class FObject(fields: Map[String, Field]) extends Field {
  override def toJson: JsValue                 = JsObject(fields.map { case (k, v) => k -> v.toJson })
  override def get(pathElement: String): Field = fields.getOrElse(pathElement, FUndefined)
  def set(path: String, value: Field): FObject = FObject(fields + (path -> value))
}

case class FFile(filename: String, filepath: Path, contentType: String) extends Field {
  override def toJson: JsValue = Json.obj("filename" -> filename, "contentType" -> contentType)
}

/**
 * FNull is an explicit JSON null and FUndefined an absent field; both render as JSON null, but
 * FieldsParser's `default` replaces only FUndefined.
 */
case object FNull extends Field { override def toJson: JsValue = JsNull }

case object FUndefined extends Field { override def toJson: JsValue = JsNull }

object Field {
  def apply(json: JsValue): Field =
    json match {
      case JsString(s)  => FString(s)
      // Converting to Double can lose precision on very large or very precise numbers.
      case JsNumber(n)  => FNumber(n.toDouble)
      case JsBoolean(b) => FBoolean(b)
      case JsArray(a)   => FSeq(a.map(Field(_)).toList)
      case JsObject(o)  => FObject(o.map { case (k, v) => k -> Field(v) }.toMap)
      case JsNull       => FNull
    }

  /** The body of the request with the parameters of its query string; the `_json` part of a multipart body holds its JSON fields */
  def apply(request: Request[AnyContent]): Field =
    // Tried in order as JSON, URL-encoded form, then multipart; a body matching none of them
    // becomes an empty object.
    request
      .body
      .asJson
      .map(Field(_))
      .orElse(request.body.asFormUrlEncoded.map(form => FObject(form.map { case (k, v) => k -> FAny(v.toSeq) })))
      .orElse(request.body.asMultipartFormData.map(multipart))
      .getOrElse(FObject(Map.empty)) match {
      // Query parameters are merged only into an object body, and body fields win on a shared
      // name: `?a=1` with body `{"a":2}` gives `a` as FNumber(2.0).
      case FObject(fields) => FObject(request.queryString.map { case (k, v) => k -> FAny(v.toSeq) } ++ fields)
      case body            => body
    }

  private def multipart(data: MultipartFormData[TemporaryFile]): Field = {
    val dataFields = data.dataParts.map {
      case ("_json", values) => "_json" -> values.headOption.fold[Field](FUndefined)(v => Field(Json.parse(v)))
      case (k, v)            => k -> FAny(v.toSeq)
    }
    val files = data.files.map(f => f.key -> FFile(f.filename, f.ref.path, f.contentType.getOrElse("application/octet-stream")))
    // The `_json` part contributes fields only when it holds a JSON object.
    val json = dataFields.get("_json") match {
      case Some(FObject(fields)) => fields
      case _                     => Map.empty[String, Field]
    }
    // Later maps win on a shared key: files override plain parts, which override `_json` fields.
    FObject(json ++ (dataFields - "_json") ++ files)
  }

  val parser: FieldsParser[Field] = FieldsParser.field
}
