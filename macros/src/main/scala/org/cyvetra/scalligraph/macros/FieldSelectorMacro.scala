/*
 * Expands a field selection into a FieldSelector of the field name. Its type comes from an
 * explicit type argument when one was given, and otherwise from the declared type of the field in
 * D.
 */
package org.cyvetra.scalligraph.macros

import scala.reflect.macros.whitebox

/** `_.field` on a FieldSelectorBuilder[D] gives the FieldSelector of that field, typed as the field of D is. */
class FieldSelectorMacro(val c: whitebox.Context) {
  import c.universe._

  def select[D: c.WeakTypeTag, A: c.WeakTypeTag](name: Tree): Tree = {
    val fieldName = name match {
      // Only a string literal is accepted, so the field name is known at compile time.
      case Literal(Constant(n: String)) => n
      case _                            => c.abort(c.enclosingPosition, "A field is selected by its name")
    }
    val ownerType = weakTypeOf[D]
    val given     = weakTypeOf[A]
    val fieldType =
      if (given.typeSymbol != definitions.NothingClass && !given.typeSymbol.isParameter) given
      else {
        val member = ownerType.member(TermName(fieldName))
        if (member == NoSymbol) c.abort(c.enclosingPosition, s"$ownerType has no field $fieldName")
        // finalResultType drops any parameter lists, so `val title: String` and `def title:
        // String` both give String. For example, `_.title` becomes FieldSelector[String]("title").
        member.typeSignatureIn(ownerType).finalResultType
      }
    q"new _root_.org.cyvetra.scalligraph.utils.FieldSelector[$fieldType]($fieldName)"
  }
}
