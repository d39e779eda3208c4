package org.cyvetra.thehive

import eu.timepit.refined.api.Refined
import eu.timepit.refined.collection.{Forall, NonEmpty}
import eu.timepit.refined.numeric.Positive
import eu.timepit.refined.string.StartsWith
import eu.timepit.refined.boolean.Or
import org.cyvetra.scalligraph.controllers.FieldUpdater
import org.cyvetra.scalligraph.models.{Mapping, UpdateOrDelete}
import play.api.libs.json.Format
import sttp.tapir.CodecFormat.TextPlain
import sttp.tapir.{Codec, Schema}

import scala.concurrent.duration.FiniteDuration
import scala.util.Try

/**
 * Refined types of the DTOs. Each `X(value)` throws an IllegalArgumentException and each
 * `X(field, value)` a BadRequestError naming the field when the value breaks the refinement. The
 * JSON formats and schemas below are in the implicit scope of the string types, whose
 * predicates are in this package, and can also be imported by name.
 */
package object dto {
  type String16               = String Refined FormatString16
  type String32               = String Refined FormatString32
  type String32NonBlank       = String Refined FormatString32NonBlank
  type String64               = String Refined FormatString64
  type StringEmpty64          = String Refined FormatStringEmpty64
  type String128              = String Refined FormatString128
  type String512              = String Refined FormatString512
  type String512NonBlank      = String Refined FormatString512NonBlank
  type String4096             = String Refined FormatString4096
  type String8192             = String Refined FormatString8192
  type StringBetween32And2048 = String Refined FormatStringBetween32And2048
  type MultiLineString4096    = String Refined FormatMultiLineString4096
  type Description            = String Refined FormatDescription
  type StringAscii            = String Refined FormatStringAscii
  type StringUrl              = String Refined FormatStringUrl
  type HttpUrl                = String Refined FormatHttpUrl
  type Color                  = String Refined FormatColor
  type EmailAddress           = String Refined FormatEmailAddress
  type IntPositive            = Int Refined Positive
  type LongPositive           = Long Refined Positive

  type FiniteDurationAtLeast5Seconds = FiniteDuration Refined AtLeast5Seconds

  type ListViewName = String128

  /**
   * Each entry is a field name prefixed with `+` (ascending) or `-` (descending).
   */
  type ListViewSortList = Seq[String] Refined Forall[StartsWith["+"] Or StartsWith["-"]]

  /**
   * Names of optional columns, none of them empty.
   */
  type ListViewShowColumns = Seq[String] Refined Forall[NonEmpty]

  object String16               extends CheckedRefinedTypeCompanion[String, FormatString16]
  object String32               extends CheckedRefinedTypeCompanion[String, FormatString32]
  object String32NonBlank       extends CheckedRefinedTypeCompanion[String, FormatString32NonBlank]
  object String64               extends CheckedRefinedTypeCompanion[String, FormatString64]
  object StringEmpty64          extends CheckedRefinedTypeCompanion[String, FormatStringEmpty64]
  object String128              extends CheckedRefinedTypeCompanion[String, FormatString128]
  object String512              extends CheckedRefinedTypeCompanion[String, FormatString512]
  object String512NonBlank      extends CheckedRefinedTypeCompanion[String, FormatString512NonBlank]
  object String4096             extends CheckedRefinedTypeCompanion[String, FormatString4096]
  object String8192             extends CheckedRefinedTypeCompanion[String, FormatString8192]
  object MultiLineString4096    extends CheckedRefinedTypeCompanion[String, FormatMultiLineString4096]
  object Description            extends CheckedRefinedTypeCompanion[String, FormatDescription]
  object StringAscii            extends CheckedRefinedTypeCompanion[String, FormatStringAscii]
  object StringUrl              extends CheckedRefinedTypeCompanion[String, FormatStringUrl]
  object HttpUrl                extends CheckedRefinedTypeCompanion[String, FormatHttpUrl]
  object Color                  extends CheckedRefinedTypeCompanion[String, FormatColor]
  object EmailAddress           extends CheckedRefinedTypeCompanion[String, FormatEmailAddress]
  object IntPositive            extends CheckedRefinedTypeCompanion[Int, Positive]
  object LongPositive           extends CheckedRefinedTypeCompanion[Long, Positive]

  object FiniteDurationAtLeast5Seconds extends RefinedTypeCompanion[FiniteDuration, AtLeast5Seconds]

  /**
   * Unlike the others, the field check of an API key returns its failure.
   */
  object StringBetween32And2048 extends RefinedTypeCompanion[String, FormatStringBetween32And2048] {
    def apply(field: String, value: String): Try[StringBetween32And2048] = check(field, value)
  }

  implicit val formatString16: Format[String16]                             = FormatString16.format
  implicit val formatString32: Format[String32]                             = FormatString32.format
  implicit val formatString32NonBlank: Format[String32NonBlank]             = FormatString32NonBlank.format
  implicit val formatString64: Format[String64]                             = FormatString64.format
  implicit val formatStringEmpty64: Format[StringEmpty64]                   = FormatStringEmpty64.format
  implicit val formatString128: Format[String128]                           = FormatString128.format
  implicit val formatString512: Format[String512]                           = FormatString512.format
  implicit val formatString512NonBlank: Format[String512NonBlank]           = FormatString512NonBlank.format
  implicit val formatString4096: Format[String4096]                         = FormatString4096.format
  implicit val formatString8192: Format[String8192]                         = FormatString8192.format
  implicit val formatStringBetween32And2048: Format[StringBetween32And2048] = FormatStringBetween32And2048.format
  implicit val formatMultiLineString4096: Format[MultiLineString4096]       = FormatMultiLineString4096.format
  implicit val formatDescription: Format[Description]                       = FormatDescription.format
  implicit val formatStringAscii: Format[StringAscii]                       = FormatStringAscii.format
  implicit val formatStringUrl: Format[StringUrl]                           = FormatStringUrl.format
  implicit val formatHttpUrl: Format[HttpUrl]                               = FormatHttpUrl.format
  implicit val formatColor: Format[Color]                                   = FormatColor.format
  implicit val formatEmailAddress: Format[EmailAddress]                     = FormatEmailAddress.format

  implicit val schemaString16: Schema[String16]                             = FormatString16.schema
  implicit val schemaString32: Schema[String32]                             = FormatString32.schema
  implicit val schemaString32NonBlank: Schema[String32NonBlank]             = FormatString32NonBlank.schema
  implicit val schemaString64: Schema[String64]                             = FormatString64.schema
  implicit val schemaStringEmpty64: Schema[StringEmpty64]                   = FormatStringEmpty64.schema
  implicit val schemaString128: Schema[String128]                           = FormatString128.schema
  implicit val schemaString512: Schema[String512]                           = FormatString512.schema
  implicit val schemaString512NonBlank: Schema[String512NonBlank]           = FormatString512NonBlank.schema
  implicit val schemaString4096: Schema[String4096]                         = FormatString4096.schema
  implicit val schemaString8192: Schema[String8192]                         = FormatString8192.schema
  implicit val schemaStringBetween32And2048: Schema[StringBetween32And2048] = FormatStringBetween32And2048.schema
  implicit val schemaMultiLineString4096: Schema[MultiLineString4096]       = FormatMultiLineString4096.schema
  implicit val schemaDescription: Schema[Description]                       = FormatDescription.schema
  implicit val schemaAscii: Schema[StringAscii]                             = FormatStringAscii.schema
  implicit val schemaStringUrl: Schema[StringUrl]                           = FormatStringUrl.schema
  implicit val schemaHttpUrl: Schema[HttpUrl]                               = FormatHttpUrl.schema
  implicit val schemaColor: Schema[Color]                                   = FormatColor.schema
  implicit val schemaEmailAddress: Schema[EmailAddress]                     = FormatEmailAddress.schema

  /** A refined value turns into the value it refines (chimney transformations from the DTOs) */
  implicit def refinedTransformer[T, P]: io.scalaland.chimney.Transformer[T Refined P, T] = _.value

  /** A patch of a refined value changes the field with the value it refines */
  implicit def refinedFieldUpdater[T, P, F](implicit updater: FieldUpdater[Option[T], F]): FieldUpdater[Option[T Refined P], F] =
    new FieldUpdater[Option[T Refined P], F] {
      override def newValue(patch: Option[T Refined P]): Option[F] = updater.newValue(patch.map(_.value))
      override def newValue(patch: Option[T Refined P], fieldMapping: Mapping[F, _, _]): Option[F] =
        updater.newValue(patch.map(_.value), fieldMapping)
      override def mapping: Option[Mapping[F, _, _]] = updater.mapping
    }

  implicit def refinedUpdateOrDeleteFieldUpdater[T, P, F](implicit
      updater: FieldUpdater[Option[UpdateOrDelete[T]], F]
  ): FieldUpdater[Option[UpdateOrDelete[T Refined P]], F] =
    new FieldUpdater[Option[UpdateOrDelete[T Refined P]], F] {
      private def unrefined(patch: Option[UpdateOrDelete[T Refined P]]): Option[UpdateOrDelete[T]] =
        patch.map {
          case UpdateOrDelete.Update(value) => UpdateOrDelete.Update(value.value)
          case UpdateOrDelete.Delete        => UpdateOrDelete.Delete
        }
      override def newValue(patch: Option[UpdateOrDelete[T Refined P]]): Option[F] = updater.newValue(unrefined(patch))
      override def newValue(patch: Option[UpdateOrDelete[T Refined P]], fieldMapping: Mapping[F, _, _]): Option[F] =
        updater.newValue(unrefined(patch), fieldMapping)
      override def mapping: Option[Mapping[F, _, _]] = updater.mapping
    }

  /**
   * For query parameters.
   */
  implicit val codecString128: Codec[String, String128, TextPlain] = FormatString128.codec
}
