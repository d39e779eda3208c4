/*
 * Implements the entity annotations: each one expands the annotated class into the class plus a
 * companion holding `val model`. The model is typed as Model.Vertex or Model.Edge of the class and
 * built by Model.vertex or Model.edge. An existing companion is kept and given only what it lacks.
 */
package org.cyvetra.scalligraph.macros

import scala.reflect.macros.whitebox

/** Adds to a model class a companion `object X extends HasModel { val model = Model.vertex[X] }` (or edge). */
class EntityMacros(val c: whitebox.Context) {
  import c.universe._

  def vertexCompanion(annottees: Tree*): Tree = addCompanion(annottees, tq"_root_.org.cyvetra.scalligraph.models.Model.Vertex", q"_root_.org.cyvetra.scalligraph.models.Model.vertex")
  def edgeCompanion(annottees: Tree*): Tree   = addCompanion(annottees, tq"_root_.org.cyvetra.scalligraph.models.Model.Edge", q"_root_.org.cyvetra.scalligraph.models.Model.edge")

  private def addCompanion(annottees: Seq[Tree], modelType: Tree, modelBuilder: Tree): Tree =
    annottees match {
      case (cls: ClassDef) :: rest =>
        val className = cls.name
        val modelDef  = q"val model: $modelType[$className] = $modelBuilder[$className]"
        val companion = rest match {
          case Seq(q"$mods object $name extends { ..$early } with ..$parents { $self => ..$body }") =>
            // Parents are compared by their printed name, so any parent ending in HasModel counts
            // and HasModel is not added twice.
            val hasModel = parents.exists(_.toString.endsWith("HasModel"))
            val newParents = if (hasModel) parents else parents :+ tq"_root_.org.cyvetra.scalligraph.models.HasModel"
            // A `val model` already written in the companion is kept, and no second one is added.
            val newBody    = if (body.exists { case q"$_ val model: $_ = $_" => true; case _ => false }) body else body :+ modelDef
            q"$mods object $name extends { ..$early } with ..$newParents { $self => ..$newBody }"
          // With no companion, or one of another shape, a new companion object is generated.
          case _ =>
            q"object ${className.toTermName} extends _root_.org.cyvetra.scalligraph.models.HasModel { $modelDef }"
        }
        q"..${List(cls, companion)}"
      case _ => c.abort(c.enclosingPosition, "An entity annotation applies to a case class")
    }
}
