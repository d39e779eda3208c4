/*
 * Describes custom fields: their definitions, the six value types, and the per-field value record.
 * Each CustomFieldType object owns one Option field of CustomFieldValue and converts between it
 * and JSON, so setValue checks the JSON shape while jsonValue, isEmpty and _id all read through
 * the declared type. A CustomField checks a value against its options. A CustomFieldValue is
 * stored as one Jackson ObjectNode through toObjectNode and fromObjectNode, and is rendered as
 * just its JSON value.
 */
package org.cyvetra.thehive.models

import org.apache.tinkerpop.shaded.jackson.databind.ObjectMapper
import org.apache.tinkerpop.shaded.jackson.databind.node.ObjectNode
import org.cyvetra.scalligraph.controllers.Renderer
import org.cyvetra.scalligraph.models._
import org.cyvetra.scalligraph.BadRequestError
import play.api.libs.json._

import java.util.Date
import scala.util.{Failure, Success, Try}

/** The type of the values of a custom field, and where a value of that type is kept in a CustomFieldValue */
sealed abstract class CustomFieldType(val name: String, val valueFieldName: String) {
  /**
   * Returns a copy of value with this type's Option field set from json, or cleared for JsNull;
   * any other JSON shape gives the Failure built by invalid, and the fields of other types are
   * left as they were.
   */
  def setValue(value: CustomFieldValue, json: JsValue): Try[CustomFieldValue]
  /**
   * Reads back only this type's field, giving JsNull when it is None.
   */
  def getJsonValue(value: CustomFieldValue): JsValue
  override def toString: String = name

  protected def invalid(value: CustomFieldValue, json: JsValue): Failure[CustomFieldValue] =
    Failure(BadRequestError(s"Invalid value for custom field ${value.name} of type $name: $json"))
}

object CustomFieldString extends CustomFieldType("string", "stringValue") {
  def getValue(v: CustomFieldValue): Option[String] = v.stringValue
  override def getJsonValue(v: CustomFieldValue): JsValue = v.stringValue.fold[JsValue](JsNull)(JsString)
  override def setValue(v: CustomFieldValue, json: JsValue): Try[CustomFieldValue] =
    json match {
      case JsString(s) => Success(v.copy(stringValue = Some(s)))
      case JsNull      => Success(v.copy(stringValue = None))
      case _           => invalid(v, json)
    }
}

object CustomFieldUrl extends CustomFieldType("url", "stringValue") {
  def getValue(v: CustomFieldValue): Option[String] = v.stringValue
  override def getJsonValue(v: CustomFieldValue): JsValue = v.stringValue.fold[JsValue](JsNull)(JsString)
  override def setValue(v: CustomFieldValue, json: JsValue): Try[CustomFieldValue] =
    json match {
      // The URI constructor checks syntax only: "abc" passes as a relative URI, while "a b" fails
      // on the space and is refused.
      case JsString(s) if Try(new java.net.URI(s)).isSuccess => Success(v.copy(stringValue = Some(s)))
      case JsNull                                              => Success(v.copy(stringValue = None))
      case _                                                   => invalid(v, json)
    }
}

object CustomFieldBoolean extends CustomFieldType("boolean", "booleanValue") {
  def getValue(v: CustomFieldValue): Option[Boolean] = v.booleanValue
  override def getJsonValue(v: CustomFieldValue): JsValue = v.booleanValue.fold[JsValue](JsNull)(JsBoolean)
  override def setValue(v: CustomFieldValue, json: JsValue): Try[CustomFieldValue] =
    json match {
      case JsBoolean(b) => Success(v.copy(booleanValue = Some(b)))
      case JsNull       => Success(v.copy(booleanValue = None))
      case _            => invalid(v, json)
    }
}

object CustomFieldInteger extends CustomFieldType("integer", "integerValue") {
  def getValue(v: CustomFieldValue): Option[Int] = v.integerValue
  override def getJsonValue(v: CustomFieldValue): JsValue = v.integerValue.fold[JsValue](JsNull)(i => JsNumber(i))
  override def setValue(v: CustomFieldValue, json: JsValue): Try[CustomFieldValue] =
    json match {
      // BigDecimal.isValidInt accepts whole numbers in Int range: 3.0 is stored as 3, but 3.5 and
      // 2147483648 are refused.
      case JsNumber(n) if n.isValidInt => Success(v.copy(integerValue = Some(n.toInt)))
      case JsNull                      => Success(v.copy(integerValue = None))
      case _                           => invalid(v, json)
    }
}

object CustomFieldFloat extends CustomFieldType("float", "floatValue") {
  def getValue(v: CustomFieldValue): Option[Double] = v.floatValue
  override def getJsonValue(v: CustomFieldValue): JsValue = v.floatValue.fold[JsValue](JsNull)(d => JsNumber(d))
  override def setValue(v: CustomFieldValue, json: JsValue): Try[CustomFieldValue] =
    json match {
      // Any JSON number is accepted and turned into a Double.
      case JsNumber(n) => Success(v.copy(floatValue = Some(n.toDouble)))
      case JsNull      => Success(v.copy(floatValue = None))
      case _           => invalid(v, json)
    }
}

object CustomFieldDate extends CustomFieldType("date", "dateValue") {
  def getValue(v: CustomFieldValue): Option[Date] = v.dateValue
  /**
   * Dates go to and from JSON as epoch milliseconds: 1500 is read as 1.5 seconds after the epoch
   * and written back as 1500.
   */
  override def getJsonValue(v: CustomFieldValue): JsValue = v.dateValue.fold[JsValue](JsNull)(d => JsNumber(d.getTime))
  override def setValue(v: CustomFieldValue, json: JsValue): Try[CustomFieldValue] =
    json match {
      case JsNumber(n) => Success(v.copy(dateValue = Some(new Date(n.toLong))))
      case JsNull      => Success(v.copy(dateValue = None))
      case _           => invalid(v, json)
    }
}

object CustomFieldType {
  val values: Seq[CustomFieldType]                = Seq(CustomFieldString, CustomFieldUrl, CustomFieldBoolean, CustomFieldInteger, CustomFieldFloat, CustomFieldDate)
  /**
   * Only the input is lower-cased, which suffices because every name in values is lower case:
   * "Integer" finds CustomFieldInteger, "text" finds nothing.
   */
  def withName(name: String): Option[CustomFieldType] = values.find(_.name == name.toLowerCase)

  implicit val renderer: Renderer.Aux[CustomFieldType, String] = Renderer.toJson[CustomFieldType, String](_.name)
  implicit val mapping: SingleMapping[CustomFieldType, String] =
    // An unknown stored type name reads back as CustomFieldString instead of failing.
    SingleMapping[CustomFieldType, String](_.name, n => withName(n).getOrElse(CustomFieldString))
}

/** A custom field that cases and alerts may have */
case class CustomField(
    name: String,
    displayName: String,
    @FullTextOnlyIndex description: String,
    `type`: CustomFieldType,
    mandatory: Boolean = false,
    @NoIndex options: Seq[JsValue] = Nil,
    group: String = "default"
) {

  /** The value, if the field takes any value or it is one of its options */
  def validateValue(value: JsValue): Try[JsValue] =
    // JsNull passes even when there are options, and membership is JSON equality: with options [1,
    // 2], JsString("1") is refused.
    if (options.isEmpty || value == JsNull || options.contains(value)) Success(value)
    else Failure(BadRequestError(s"Custom field $name must be one of ${options.mkString(", ")}, not $value"))
}

object CustomField extends HasModel {
  val uniqueConstraints: Seq[String]   = Seq("name")
  val model: Model.Vertex[CustomField] = Model.vertex[CustomField]
}

/** The value of a custom field in a case, an alert or a case template */
case class CustomFieldValue(
    name: String,
    `type`: CustomFieldType,
    order: Option[Int] = None,
    stringValue: Option[String] = None,
    booleanValue: Option[Boolean] = None,
    integerValue: Option[Int] = None,
    floatValue: Option[Double] = None,
    dateValue: Option[Date] = None
) {
  /** What tells two values apart: the field and its value */
  def _id: String          = s"$name:$jsonValue"
  /**
   * Derived on each call from the declared type, so only that type's field counts: a string-typed
   * value with only integerValue set has jsonValue JsNull and isEmpty true.
   */
  def jsonValue: JsValue   = `type`.getJsonValue(this)
  def isEmpty: Boolean     = jsonValue == JsNull

  def isDifferentFieldOrValue(fieldName: String, value: Option[String]): Boolean =
    // With the same name, None never differs; Some(v) differs only if jsonValue equals neither v
    // parsed as JSON nor v as a plain string: integer 3 against "3" matches by parsing, string
    // "abc" against "abc" matches once parsing fails, and string "3" against "3" matches through
    // the plain-string check.
    name != fieldName || value.exists(v => jsonValue != Try(Json.parse(v)).getOrElse(JsString(v)) && jsonValue != JsString(v))
}

object CustomFieldValue {
  private val objectMapper = new ObjectMapper

  /**
   * Writes name and type name, then only the fields that are set, so an unset field is absent
   * rather than null; dates become epoch milliseconds.
   */
  def toObjectNode(v: CustomFieldValue): ObjectNode = {
    val node = objectMapper.createObjectNode.put("name", v.name).put("type", v.`type`.name)
    v.order.foreach(node.put("order", _))
    v.stringValue.foreach(node.put("stringValue", _))
    v.booleanValue.foreach(node.put("booleanValue", _))
    v.integerValue.foreach(node.put("integerValue", _))
    v.floatValue.foreach(node.put("floatValue", _))
    v.dateValue.foreach(d => node.put("dateValue", d.getTime))
    node
  }

  /**
   * Missing and JSON-null fields both become None, and an unknown or missing type becomes
   * CustomFieldString, so a node from toObjectNode reads back to an equal value.
   */
  def fromObjectNode(node: ObjectNode): CustomFieldValue = {
    def opt[A](field: String)(f: ObjectNode => A): Option[A] = if (node.hasNonNull(field)) Some(f(node)) else None
    CustomFieldValue(
      node.path("name").asText(),
      CustomFieldType.withName(node.path("type").asText()).getOrElse(CustomFieldString),
      opt("order")(_.get("order").asInt()),
      opt("stringValue")(_.get("stringValue").asText()),
      opt("booleanValue")(_.get("booleanValue").asBoolean()),
      opt("integerValue")(_.get("integerValue").asInt()),
      opt("floatValue")(_.get("floatValue").asDouble()),
      opt("dateValue")(n => new Date(n.get("dateValue").asLong()))
    )
  }

  /**
   * Renders only the value, not its name, type or order.
   */
  implicit val renderer: Renderer.Aux[CustomFieldValue, JsValue] = Renderer.toJson[CustomFieldValue, JsValue](_.jsonValue)
  /**
   * The empty ObjectNode is the NoValue for this property type.
   */
  implicit val noValue: NoValue[ObjectNode]                       = NoValue[ObjectNode](objectMapper.createObjectNode)
  implicit val mapping: SingleMapping[CustomFieldValue, ObjectNode] = SingleMapping[CustomFieldValue, ObjectNode](toObjectNode, fromObjectNode)

  /** The values without repeats of the same field and value, in their order */
  def deduplicateCustomFieldValues(values: Seq[CustomFieldValue]): Seq[CustomFieldValue] = values.distinctBy(v => (v.name, v.jsonValue))
}
