package org.cyvetra.scalligraph.filter

import org.cyvetra.scalligraph.EntityId
import org.cyvetra.scalligraph.query.{FilterQuery, InputFilter, PublicProperties}
import play.api.libs.json._

import scala.reflect.runtime.{universe => ru}

/** The operator of a filter on a field, with its JSON key. */
sealed abstract class FilterOp(val key: String)

object FilterOp {
  case object eq         extends FilterOp("_eq")
  case object ne         extends FilterOp("_ne")
  case object lt         extends FilterOp("_lt")
  case object lte        extends FilterOp("_lte")
  case object gt         extends FilterOp("_gt")
  case object gte        extends FilterOp("_gte")
  case object startsWith extends FilterOp("_startsWith")
  case object endsWith   extends FilterOp("_endsWith")
  case object like       extends FilterOp("_like")
  case object `match`    extends FilterOp("_match")
  case object between    extends FilterOp("_between")
  case object in         extends FilterOp("_in")
  case object has        extends FilterOp("_has")
  case object id         extends FilterOp("_id")
  case object yes        extends FilterOp("_any")

  /** The operators written `{"_op": {"_field": …, "_value": …}}` */
  val valueOperators: Seq[FilterOp] = Seq(eq, ne, lt, lte, gt, gte, startsWith, endsWith, like, `match`)
}

/**
 * A filter as the API writes it in JSON (`{"_and": [{"_eq": {"_field": "status", "_value": "Open"}}, …]}`).
 * A sub-filter is either a generic filter (Right) or a custom one that the reader of the caller gives (Left).
 */
sealed trait Filter {

  /** This filter, whose custom sub-filters are InputFilters, made into an InputFilter */
  def custom: CustomFilter = new CustomFilter(this)
}

final case class AndFilter(subFilters: Seq[Either[Product, Filter]]) extends Filter
final case class OrFilter(subFilters: Seq[Either[Product, Filter]])  extends Filter
final case class NotFilter(subFilter: Either[Product, Filter])       extends Filter

sealed trait OpFilter extends Filter {
  def operator: FilterOp
}

final case class FieldFilter(operator: FilterOp, field: String, value: JsValue) extends OpFilter
final case class BetweenFilter(field: String, from: JsValue, to: JsValue) extends OpFilter { override def operator: FilterOp = FilterOp.between }
final case class InFilter(field: String, values: Seq[JsValue]) extends OpFilter              { override def operator: FilterOp = FilterOp.in      }
final case class HasFilter(field: String) extends OpFilter                                   { override def operator: FilterOp = FilterOp.has     }
final case class IdFilter(id: EntityId) extends OpFilter                                     { override def operator: FilterOp = FilterOp.id      }
case object YesFilter extends OpFilter                                                       { override def operator: FilterOp = FilterOp.yes     }

final class CustomFilter(filter: Filter) {
  def toInputFilter(publicProperties: PublicProperties, traversalType: ru.Type): JsResult[InputFilter] =
    FilterQuery.compile(filter, publicProperties, traversalType)
}

object FilterParser {

  /**
   * Reads a filter; `self` reads its sub-filters, so a caller may add custom filters to it. An object
   * with several operators is the conjunction of them, one with none (a filter step without condition)
   * matches everything, and `{"_field": …, "_value": …}` alone or `{"field": value}` is an equality.
   */
  def reads[C](self: => Reads[Either[C with Product, Filter]]): Reads[Either[C with Product, Filter]] =
    Reads {
      case obj: JsObject =>
        def sub(js: JsValue): JsResult[Either[Product, Filter]] = self.reads(js)
        val operators: Seq[JsResult[Filter]] = obj.fields.toSeq.collect {
          case ("_and", JsArray(values)) => FilterQuery.sequence(values.toSeq.map(sub)).map(AndFilter(_))
          case ("_or", JsArray(values))  => FilterQuery.sequence(values.toSeq.map(sub)).map(OrFilter(_))
          case ("_not", value)           => sub(value).map(NotFilter(_))
          case ("_any", _)               => JsSuccess(YesFilter)
          case ("_is", value)            => fieldValue(FilterOp.eq, value)
          case (key, value) if FilterOp.valueOperators.exists(_.key == key) =>
            fieldValue(FilterOp.valueOperators.find(_.key == key).get, value)
          case ("_between", value) =>
            for {
              field <- (value \ "_field").validate[String]
              from  <- (value \ "_from").validate[JsValue]
              to    <- (value \ "_to").validate[JsValue]
            } yield BetweenFilter(field, from, to)
          case ("_in", value) =>
            for {
              field  <- (value \ "_field").validate[String]
              values <- (value \ "_values").validate[Seq[JsValue]]
            } yield InFilter(field, values)
          case ("_has" | "_contains", JsString(field)) => JsSuccess(HasFilter(field))
          case ("_id", JsString(id))                   => JsSuccess(IdFilter(EntityId.read(id)))
          case (field, value) if !field.startsWith("_") => JsSuccess(FieldFilter(FilterOp.eq, field, value))
          case (key, value) if !Set("_name", "_field", "_value").contains(key) => JsError(s"Invalid filter operator $key: $value")
        }
        val all = if (operators.isEmpty && obj.keys.contains("_field")) Seq(fieldValue(FilterOp.eq, obj)) else operators
        FilterQuery.sequence(all).map {
          case Seq()       => Right(YesFilter)
          case Seq(filter) => Right(filter)
          case filters     => Right(AndFilter(filters.map(Right(_))))
        }
      case other => JsError(s"A filter is an object, not $other")
    }

  private def fieldValue(operator: FilterOp, value: JsValue): JsResult[Filter] =
    for {
      field <- (value \ "_field").validate[String]
      v     <- (value \ "_value").validate[JsValue]
    } yield FieldFilter(operator, field, v)
}
