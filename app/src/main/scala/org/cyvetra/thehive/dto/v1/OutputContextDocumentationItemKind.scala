package org.cyvetra.thehive.dto.v1

import enumeratum.{Enum, EnumEntry, PlayJsonEnum}
import sttp.tapir.codec.enumeratum.TapirCodecEnumeratum

/**
 * Whether an item of the function context documentation is a field or a method.
 */
sealed trait OutputContextDocumentationItemKind extends EnumEntry

object OutputContextDocumentationItemKind
    extends Enum[OutputContextDocumentationItemKind]
    with PlayJsonEnum[OutputContextDocumentationItemKind]
    with TapirCodecEnumeratum {
  case object Field  extends OutputContextDocumentationItemKind
  case object Method extends OutputContextDocumentationItemKind

  override def values: IndexedSeq[OutputContextDocumentationItemKind] = findValues
}
