/*
 * Generates the VertexModel or EdgeModel of a case class at compile time. `fields` turns each
 * parameter of the primary constructor's first list into a name, a type, a fresh mapping name and
 * an index kind. `common` builds from these the members both models share: one implicit mapping
 * per field, the label, the field and index maps, the converter that rebuilds an entity from a
 * graph element, and `addEntity`. The two public builders add `create`, which writes each field
 * through its mapping onto a new vertex, or onto an edge from `from` to `to`.
 */
package org.cyvetra.scalligraph.macros

import scala.reflect.macros.blackbox

/**
 * Builds the model of a case class: one property per constructor parameter, stored with the
 * implicit mapping of its type and indexed as its annotation says.
 */
class ModelMacro(val c: blackbox.Context) {
  import c.universe._

  /**
   * Fully qualified from _root_, so the generated code resolves the same names wherever it is
   * expanded.
   */
  private val pkg = q"_root_.org.cyvetra.scalligraph"

  private case class Field(name: String, tpe: Type, mapping: TermName, index: Tree)

  private def fields(eType: Type): Seq[Field] = {
    // Aborts compilation for a type with no primary constructor.
    val ctor = eType.decls.collectFirst { case m: MethodSymbol if m.isPrimaryConstructor => m }.getOrElse(c.abort(c.enclosingPosition, s"$eType has no constructor"))
    ctor.paramLists.headOption.getOrElse(Nil).map { param =>
      // The result is discarded; the call completes the parameter's symbol before its annotations
      // are read.
      param.typeSignature
      val name = param.name.decodedName.toString
      val annotations = param.annotations.map(_.tree.tpe.typeSymbol.name.toString)
      // Matched on the annotation's simple name. If several are present, NoIndex wins, then
      // FullTextIndex, then FullTextOnlyIndex; with none, the index is standard.
      val index =
        if (annotations.contains("NoIndex")) q"$pkg.models.IndexType.none"
        else if (annotations.contains("FullTextIndex")) q"$pkg.models.IndexType.fullText"
        else if (annotations.contains("FullTextOnlyIndex")) q"$pkg.models.IndexType.fullTextOnly"
        else q"$pkg.models.IndexType.standard"
      // typeSignatureIn gives the type as seen from eType, with its type arguments applied. The
      // fresh name keeps the mapping val from clashing with a field or with another mapping.
      Field(name, param.typeSignatureIn(eType), TermName(c.freshName(name + "Mapping")), index)
    }
  }

  /**
   * Declares each entity metadata val, taking its right-hand side from `read` given its name and
   * type. Used both to read the values from a graph element and to copy them from an existing
   * entity.
   */
  private def entityMembers(read: (String, Tree) => Tree): Seq[Tree] =
    Seq(
      q"val _id: $pkg.EntityId = ${read("_id", tq"$pkg.EntityId")}",
      q"val _label: String = ${read("_label", tq"String")}",
      q"val _createdBy: String = ${read("_createdBy", tq"String")}",
      q"val _updatedBy: Option[String] = ${read("_updatedBy", tq"Option[String]")}",
      q"val _createdAt: _root_.java.util.Date = ${read("_createdAt", tq"_root_.java.util.Date")}",
      q"val _updatedAt: Option[_root_.java.util.Date] = ${read("_updatedAt", tq"Option[_root_.java.util.Date]")}"
    )

  private def common(eType: Type, elementType: Tree, fs: Seq[Field]): Seq[Tree] = {
    val label         = eType.typeSymbol.name.decodedName.toString
    // Each field's mapping is the implicit UMapping of its type, so a field type with no such
    // implicit stops compilation.
    val mappingDefs   = fs.map(f => q"private val ${f.mapping}: $pkg.models.Mapping[${f.tpe}, _, _] = _root_.scala.Predef.implicitly[$pkg.models.UMapping[${f.tpe}]]")
    val element       = TermName(c.freshName("element"))
    // Field values are read in constructor order, which is the order the generated constructor
    // call takes them in.
    val readFields    = fs.map(f => q"${f.mapping}.getProperty($element, ${f.name})")
    val copyFields    = fs.map(f => q"e.${TermName(f.name)}")
    val entity        = TermName(c.freshName("entity"))
    val readMeta      = entityMembers {
      case ("_id", _)        => q"$pkg.EntityId($element.id())"
      case ("_label", _)     => q"$label"
      case ("_createdBy", _) => q"$pkg.models.UMapping.string.getProperty($element, ${"_createdBy"})"
      case ("_updatedBy", _) => q"$pkg.models.UMapping.string.optional.getProperty($element, ${"_updatedBy"})"
      case ("_createdAt", _) => q"$pkg.models.UMapping.date.getProperty($element, ${"_createdAt"})"
      // Only `_updatedAt` reaches this case, as the last member of `entityMembers`.
      case (_, _)            => q"$pkg.models.UMapping.date.optional.getProperty($element, ${"_updatedAt"})"
    }
    val copyMeta = entityMembers((name, _) => q"$entity.${TermName(name)}")
    // The converter rebuilds the entity only when the element's `_label` equals the class name. A
    // missing label throws MissingLabelError and any other label throws UnexpectedLabelError, both
    // with the element id. `addEntity` copies the fields of `e` and the metadata of the given
    // entity into a new instance.
    mappingDefs ++ Seq(
      q"override type E = $eType",
      q"override val label: String = $label",
      q"override def uniqueConstraints: Seq[String] = ${companionMember(eType, "uniqueConstraints", q"Nil")}",
      q"override val fields: Map[String, $pkg.models.Mapping[_, _, _]] = Map(..${fs.map(f => q"(${f.name}, ${f.mapping})")})",
      q"override val indexes: Map[String, $pkg.models.IndexType] = Map(..${fs.map(f => q"(${f.name}, ${f.index})")})",
      q"""override val converter: $pkg.traversal.Converter[$eType with $pkg.models.Entity, $elementType] =
            ($element: $elementType) =>
              $pkg.models.UMapping.string.optional.getProperty($element, "_label") match {
                case Some(l) if l == label => new $eType(..$readFields) with $pkg.models.Entity { ..$readMeta }
                case None                  => throw $pkg.MissingLabelError(this, $pkg.EntityId($element.id()))
                case Some(l)               => throw $pkg.UnexpectedLabelError(this, $pkg.EntityId($element.id()), l)
              }""",
      q"""override def addEntity(e: $eType, $entity: $pkg.models.Entity): $eType with $pkg.models.Entity =
            new $eType(..$copyFields) with $pkg.models.Entity { ..$copyMeta }"""
    )
  }

  /** The member of the companion of the model class, if it declares one, else the default */
  private def companionMember(eType: Type, name: String, default: Tree): Tree = {
    val companion = eType.typeSymbol.companion
    // If the companion declares the member, it is referenced through the companion's symbol;
    // otherwise the default is used. For example, with no `uniqueConstraints` in the companion,
    // the model gets `Nil`.
    if (companion != NoSymbol && companion.typeSignature.decl(TermName(name)) != NoSymbol) q"${internal.gen.mkAttributedRef(companion)}.${TermName(name)}" else default
  }

  /**
   * Writes every field of `e` onto the element, each through its own mapping.
   */
  private def setFields(fs: Seq[Field], element: TermName): Seq[Tree] = fs.map(f => q"${f.mapping}.setProperty($element, ${f.name}, e.${TermName(f.name)})")

  def buildVertexModel[E: c.WeakTypeTag]: Tree = {
    val eType   = weakTypeOf[E]
    val fs      = fields(eType)
    val vertex  = TermName("vertex")
    // `create` adds a vertex labelled with the class name and sets every field on it before
    // returning it.
    q"""new $pkg.models.VertexModel {
          ..${common(eType, tq"_root_.org.apache.tinkerpop.gremlin.structure.Vertex", fs)}
          override def initialValues: Seq[$eType] = ${companionMember(eType, "initialValues", q"Nil")}
          override def create(e: $eType)(implicit graph: $pkg.traversal.Graph): _root_.org.apache.tinkerpop.gremlin.structure.Vertex = {
            val $vertex = graph.addVertex(label)
            ..${setFields(fs, vertex)}
            $vertex
          }
          override def exists(e: $eType with $pkg.models.Entity)(implicit graph: $pkg.traversal.Graph): Boolean = false
        }"""
  }

  def buildEdgeModel[E: c.WeakTypeTag]: Tree = {
    val eType = weakTypeOf[E]
    val fs    = fields(eType)
    val edge  = TermName("edge")
    // The edge goes from `from` to `to`, labelled with the class name, with every field set on it.
    q"""new $pkg.models.EdgeModel {
          ..${common(eType, tq"_root_.org.apache.tinkerpop.gremlin.structure.Edge", fs)}
          override def create(e: $eType, from: _root_.org.apache.tinkerpop.gremlin.structure.Vertex, to: _root_.org.apache.tinkerpop.gremlin.structure.Vertex,
              graph: $pkg.traversal.Graph): _root_.org.apache.tinkerpop.gremlin.structure.Edge = {
            val $edge = from.addEdge(label, to)
            ..${setFields(fs, edge)}
            $edge
          }
        }"""
  }
}
