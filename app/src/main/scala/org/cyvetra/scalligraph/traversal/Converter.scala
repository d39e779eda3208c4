package org.cyvetra.scalligraph.traversal

/** Turns what the graph gives (G) into the domain value (D). */
trait Converter[D, G] extends (G => D) {
  def apply(g: G): D
}

object Converter {
  type Identity[T] = Converter[T, T]

  private object IdentityConverter extends Converter[Any, Any] {
    override def apply(g: Any): Any = g
  }

  def identity[T]: Identity[T] = IdentityConverter.asInstanceOf[Identity[T]]

  def isIdentity(converter: Converter[_, _]): Boolean = converter eq IdentityConverter
}

/** Names a step of a traversal, to select what went through it later. */
class StepLabel[D, G, C <: Converter[D, G]] {
  val name: String                                = s"_label_${java.util.UUID.randomUUID()}"
  @volatile private[traversal] var converter: Any = Converter.identity[Any]
  private[traversal] def convert(g: Any): D       = converter.asInstanceOf[Converter[D, Any]](g)
}

object StepLabel {
  def apply[D, G, C <: Converter[D, G]]: StepLabel[D, G, C] = new StepLabel[D, G, C]
  def identity[T]: StepLabel[T, T, Converter.Identity[T]]   = new StepLabel[T, T, Converter.Identity[T]]
}
