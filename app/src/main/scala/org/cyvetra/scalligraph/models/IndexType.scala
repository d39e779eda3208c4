package org.cyvetra.scalligraph.models

import scala.annotation.StaticAnnotation

/** The field is stored but not indexed. */
class NoIndex extends StaticAnnotation

/** The field is indexed for exact and full-text search. */
class FullTextIndex extends StaticAnnotation

/** The field is indexed for full-text search only. */
class FullTextOnlyIndex extends StaticAnnotation

sealed trait IndexType

object IndexType {
  case object standard                                  extends IndexType
  case object none                                      extends IndexType
  case object fullText                                  extends IndexType
  case object fullTextOnly                              extends IndexType
  final case class custom(name: String, `type`: IndexType) extends IndexType
}
