/*
 * Maps the graph layer's index types onto two API enumerations under one sealed marker, one with
 * four plain kinds and one limited to standard and none. Each has a from method that reads a
 * property's index type, unwrapping custom wrappers recursively until a plain kind is reached.
 * Both enumerations read JSON case-insensitively and provide tapir codecs.
 */
package org.cyvetra.thehive.dto.v1

import enumeratum.{Enum, EnumEntry, PlayInsensitiveJsonEnum}
import org.cyvetra.scalligraph.InternalError
import org.cyvetra.scalligraph.models.{IndexType => SIndexType}
import org.cyvetra.scalligraph.query.PublicProperty
import sttp.tapir.codec.enumeratum.TapirCodecEnumeratum

sealed trait IndexType

object IndexType {

  sealed trait AnyIndexType extends EnumEntry with IndexType

  object AnyIndexType extends Enum[AnyIndexType] with PlayInsensitiveJsonEnum[AnyIndexType] with TapirCodecEnumeratum {
    case object standard     extends AnyIndexType
    case object none         extends AnyIndexType
    case object fulltext     extends AnyIndexType
    case object fulltextOnly extends AnyIndexType

    override def values: collection.immutable.IndexedSeq[AnyIndexType] = findValues

    /**
     * fullText becomes fulltext and fullTextOnly becomes fulltextOnly, so a custom type wrapping
     * fullText yields fulltext.
     */
    def from(prop: PublicProperty): AnyIndexType = {
      // custom index types are unwrapped down to their underlying type
      def loop(indexType: SIndexType): AnyIndexType =
        indexType match {
          case SIndexType.standard     => standard
          case SIndexType.none         => none
          case SIndexType.fullText     => fulltext
          case SIndexType.fullTextOnly => fulltextOnly
          case t: SIndexType.custom    => loop(t.`type`)
        }
      loop(prop.indexType)
    }
  }

  sealed trait BasicIndexType extends EnumEntry with IndexType

  object BasicIndexType extends Enum[BasicIndexType] with PlayInsensitiveJsonEnum[BasicIndexType] with TapirCodecEnumeratum {
    case object standard extends BasicIndexType
    case object none     extends BasicIndexType

    override def values: collection.immutable.IndexedSeq[BasicIndexType] = findValues

    /**
     * Any other kind, including full-text kinds nested inside custom, raises InternalError naming
     * model and property, e.g. "Invalid index type for case.title property".
     */
    def from(model: String, prop: PublicProperty): BasicIndexType = {
      def loop(indexType: SIndexType): BasicIndexType =
        indexType match {
          case SIndexType.standard  => standard
          case SIndexType.none      => none
          case t: SIndexType.custom => loop(t.`type`)
          case _                    => throw InternalError(s"Invalid index type for $model.${prop.propertyName} property")
        }
      loop(prop.indexType)
    }
  }
}
