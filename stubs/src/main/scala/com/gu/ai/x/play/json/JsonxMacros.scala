// Stands in for the Guardian fork of play-json-extensions (com.gu.ai.x.play.json): the macros behind Jsonx.
package com.gu.ai.x.play.json

import scala.reflect.macros.blackbox

/**
 * Macro bodies behind Jsonx: case-class formats expand to the ai.x Jsonx call with a local
 * `encoder` bound to the implicit NameEncoder or the default. Sealed formats are built here from
 * each direct subclass's implicit OFormat, ordered by source position; reads try them in turn, and
 * writes match on the subclass.
 */
class JsonxMacros(val c: blackbox.Context) {
  import c.universe._

  private val pjson = q"_root_.play.api.libs.json"

  /**
   * The served macro writes `encoder.encode(...)`, reading whatever `encoder` is in scope at the
   * call, so one is defined around it: the implicit NameEncoder in scope, or the default one.
   */
  private def withEncoder(format: Tree): Tree = {
    val inScope = c.inferImplicitValue(typeOf[ai.x.play.json.NameEncoder])
    val found   = TermName(c.freshName("encoder"))
    q"""{
      val $found: _root_.ai.x.play.json.NameEncoder = ${if (inScope.isEmpty) q"_root_.ai.x.play.json.Encoders.encoder" else inScope}
      val encoder: _root_.ai.x.play.json.NameEncoder = $found
      $format
    }"""
  }

  def formatCaseClass[T: c.WeakTypeTag]: Tree =
    withEncoder(q"_root_.ai.x.play.json.Jsonx.formatCaseClass[${weakTypeOf[T]}](_root_.scala.Predef.implicitly, encoder)")

  def formatCaseClassUseDefaults[T: c.WeakTypeTag]: Tree =
    withEncoder(q"_root_.ai.x.play.json.Jsonx.formatCaseClassUseDefaults[${weakTypeOf[T]}](_root_.scala.Predef.implicitly, encoder)")

  def formatSealed[T: c.WeakTypeTag]: Tree = {
    val tpe    = weakTypeOf[T]
    val symbol = tpe.typeSymbol
    if (!symbol.isClass || !symbol.asClass.isSealed) c.abort(c.enclosingPosition, s"$tpe is not a sealed trait or class")
    val subclasses = symbol.asClass.knownDirectSubclasses.toList.sortBy(s => (s.pos.line, s.pos.column))
    if (subclasses.isEmpty) c.abort(c.enclosingPosition, s"$tpe has no known subclass")
    val subTypes = subclasses.map(s => if (s.isModuleClass) s.asClass.module.typeSignature else s.asType.toType)
    val formats  = subTypes.map(t => (t, TermName(c.freshName("format"))))
    val defs     = formats.map { case (t, name) => q"lazy val $name = _root_.scala.Predef.implicitly[$pjson.OFormat[$t]]" }
    val noSubtype = s"error.expected.one.of.the.subtypes.of.$tpe"
    val reads = formats
      .map { case (_, name) => q"$name.reads(json)" }
      .foldRight[Tree](q"$pjson.JsError($noSubtype)")((read, others) => q"$read.orElse($others)")
    val writes = formats.map { case (t, name) => cq"value: $t => $name.writes(value)" }
    q"""{
      ..$defs
      $pjson.OFormat[$tpe](
        $pjson.Reads[$tpe](json => $reads),
        $pjson.OWrites[$tpe](value => (value: $tpe) match { case ..$writes })
      )
    }"""
  }
}
