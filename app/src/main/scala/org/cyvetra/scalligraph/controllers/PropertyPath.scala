package org.cyvetra.scalligraph.controllers

/** The path of a property in a query: `customFields.severity` is `Seq("customFields", "severity")`. */
case class PropertyPath(elems: Seq[String]) {
  def mkString: String          = elems.mkString(".")
  override def toString: String = mkString
}

object PropertyPath {
  def apply(path: String): PropertyPath = PropertyPath(path.split('.').toSeq)
}
