package org.cyvetra.scalligraph

import scala.annotation.{compileTimeOnly, StaticAnnotation}
import scala.language.experimental.{macros => enableMacros}

/** Gives the annotated case class a companion that holds its vertex model. */
@compileTimeOnly("enable -Ymacro-annotations")
class BuildVertexEntity extends StaticAnnotation {
  def macroTransform(annottees: Any*): Any = macro org.cyvetra.scalligraph.macros.EntityMacros.vertexCompanion
}

/** Gives the annotated case class a companion that holds its edge model, from FROM to TO. */
@compileTimeOnly("enable -Ymacro-annotations")
class BuildEdgeEntity[FROM <: Product, TO <: Product] extends StaticAnnotation {
  def macroTransform(annottees: Any*): Any = macro org.cyvetra.scalligraph.macros.EntityMacros.edgeCompanion
}
