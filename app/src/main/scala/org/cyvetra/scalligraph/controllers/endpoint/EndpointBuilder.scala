package org.cyvetra.scalligraph.controllers.endpoint

import enumeratum.{Enum, EnumEntry}
import org.apache.pekko.stream.scaladsl.Source
import org.cyvetra.scalligraph.controllers.{OutputList, ScalligraphEndpoint}
import play.api.libs.json._
import sttp.capabilities.pekko.PekkoStreams
import sttp.tapir._
import sttp.tapir.json.play._

import scala.reflect.ClassTag

/** The predicate of a field filter: an operator and its values (one for `eq` and `ne`, several for `in`) */
case class ListPredicate(operator: String, values: Seq[JsValue])

/**
 * A filter of a list: `{"operatorOrField": "and" | "or", "filters": [...]}`, `{"operatorOrField":
 * "not", "filter": ...}` or, on a field, `{"operatorOrField": "name", "predicate": {"operator":
 * "eq", "value": "x"}}`.
 */
sealed trait ListFilter

object ListFilter {
  case class And(filters: Seq[ListFilter])                    extends ListFilter
  case class Or(filters: Seq[ListFilter])                     extends ListFilter
  case class Not(filter: ListFilter)                          extends ListFilter
  case class Field(name: String, predicate: ListPredicate) extends ListFilter

  implicit val writes: Writes[ListFilter] = Writes {
    case And(filters)              => Json.obj("operatorOrField" -> "and", "filters" -> filters.map(Json.toJson(_)(writes)))
    case Or(filters)               => Json.obj("operatorOrField" -> "or", "filters" -> filters.map(Json.toJson(_)(writes)))
    case Not(filter)               => Json.obj("operatorOrField" -> "not", "filter" -> Json.toJson(filter)(writes))
    case Field(name, ListPredicate(operator, Seq(value))) if operator != "in" =>
      Json.obj("operatorOrField" -> name, "predicate" -> Json.obj("operator" -> operator, "value" -> value))
    case Field(name, ListPredicate(operator, values)) =>
      Json.obj("operatorOrField" -> name, "predicate" -> Json.obj("operator" -> operator, "values" -> values))
  }

  /** Reads a filter on the fields that are declared, each with its predicate */
  def reads(fields: Map[String, FieldPredicate]): Reads[ListFilter] = {
    lazy val filterReads: Reads[ListFilter] = Reads { json =>
      (json \ "operatorOrField").validate[String].flatMap {
        case "and" => (json \ "filters").validate(Reads.seq(filterReads)).map(And(_))
        case "or"  => (json \ "filters").validate(Reads.seq(filterReads)).map(Or(_))
        case "not" => (json \ "filter").validate(filterReads).map(Not(_))
        case field =>
          fields.get(field).fold[JsResult[ListFilter]](JsError(JsPath \ "operatorOrField", s"Unknown field $field")) { predicate =>
            (json \ "predicate").validate(predicate.reads).map(Field(field, _))
          }
      }
    }
    filterReads
  }
}

/** A sort of a list: `{"field": "name", "order": "asc" | "desc"}` */
case class ListSort(field: String, order: String)

/** The body of a list request. */
case class InputList(filter: Option[ListFilter], sort: Seq[ListSort], from: Option[Long], to: Option[Long], withTotal: Boolean)

object InputList {
  implicit val sortFormat: OFormat[ListSort] = Json.format[ListSort]

  def reads(fields: Map[String, FieldPredicate]): Reads[InputList] =
    Reads { json =>
      for {
        filter <- (json \ "filter").validateOpt(ListFilter.reads(fields))
        sort   <- (json \ "sort").validateOpt[Seq[ListSort]]
        _ <- sort.getOrElse(Nil).find(s => !fields.contains(s.field) || (s.order != "asc" && s.order != "desc")).fold[JsResult[Unit]](JsSuccess(())) { s =>
          JsError(JsPath \ "sort", s"Invalid sort ${s.field} ${s.order}")
        }
        from      <- (json \ "from").validateOpt[Long]
        to        <- (json \ "to").validateOpt[Long]
        withTotal <- (json \ "withTotal").validateOpt[Boolean]
      } yield InputList(filter, sort.getOrElse(Nil), from, to, withTotal.getOrElse(false))
    }

  implicit val writes: OWrites[InputList] = OWrites { input =>
    Json.obj("sort" -> input.sort, "withTotal" -> input.withTotal) ++
      input.filter.fold(Json.obj())(f => Json.obj("filter" -> f)) ++
      input.from.fold(Json.obj())(f => Json.obj("from" -> f)) ++
      input.to.fold(Json.obj())(t => Json.obj("to" -> t))
  }
}

/** What a filter accepts on a field: its operators and the values that they take. */
trait FieldPredicate {
  val operators: Set[String] = Set("eq", "ne", "in")
  def validValue(value: JsValue): Boolean
  def expected: String

  lazy val reads: Reads[ListPredicate] = Reads { json =>
    (json \ "operator").validate[String].flatMap {
      case operator if !operators.contains(operator) => JsError(JsPath \ "operator", s"Unknown operator $operator")
      case "in"                                      => (json \ "values").validate[Seq[JsValue]].map(ListPredicate("in", _))
      case operator                                  => (json \ "value").validate[JsValue].map(v => ListPredicate(operator, Seq(v)))
    }.flatMap(p => if (p.values.forall(validValue)) JsSuccess(p) else JsError(JsPath \ "value", s"Invalid value, $expected expected"))
  }
}

/** A string field that every entity has */
case object MandatoryStringPredicate extends FieldPredicate {
  override def validValue(value: JsValue): Boolean = value.isInstanceOf[JsString]
  override def expected: String                    = "a string"
}

/**
 * The values of an enumeration, for the filters of a field of that type. Callers pass `implicitly`
 * as the second argument, before the type of the enumeration is inferred: it only takes the
 * always available DummyImplicit.
 */
class OpenApiEnum[E <: EnumEntry](enum: Enum[E], evidence: DummyImplicit, classTag: ClassTag[E]) {
  val name: String        = classTag.runtimeClass.getSimpleName
  val values: Seq[String] = enum.values.map(_.entryName)

  /** An enumeration field that every entity has */
  object MandatoryEnumPredicate extends FieldPredicate {
    override def validValue(value: JsValue): Boolean = value.asOpt[String].exists(v => values.exists(_.equalsIgnoreCase(v)))
    override def expected: String                    = s"a $name (${values.mkString(", ")})"
  }
}

/**
 * Makes the list endpoint of an entity: a POST of an [[InputList]] on `<tag>/_search`, whose filters
 * may use the declared fields, that answers the entities as a JSON array (with the X-Total header).
 */
class EndpointBuilder[O](
    secureEndpoint: Endpoint[Unit, Unit, Throwable, Unit, PekkoStreams],
    tag: String,
    fields: Map[String, FieldPredicate]
)(implicit sourceSchema: Schema[Source[O, Any]], reads: Reads[O], writes: Writes[O]) {
  implicit private val inputListSchema: Schema[InputList] = Schema.any[InputList].name(Schema.SName(s"InputList$tag"))

  def list(description: Option[String] = None): Endpoint[Unit, InputList, Throwable, OutputList[O], PekkoStreams] = {
    val e = secureEndpoint
      .tag(tag)
      .name(s"List $tag")
      .summary(s"List $tag")
      .post
      .in(tag.toLowerCase / "_search")
      .in(jsonBody[InputList](InputList.reads(fields), InputList.writes, inputListSchema))
      .out(ScalligraphEndpoint.outputList[O](sourceSchema))
    description.fold(e)(e.description)
  }
}
