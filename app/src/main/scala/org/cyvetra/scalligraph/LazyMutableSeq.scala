package org.cyvetra.scalligraph

import java.util.concurrent.CopyOnWriteArrayList
import scala.jdk.CollectionConverters._

/** A registry that other parts append to while the program starts, and that is read later. */
class LazyMutableSeq[A] extends Iterable[A] {
  private val values: CopyOnWriteArrayList[A] = new CopyOnWriteArrayList[A]
  def +=(a: A): this.type                     = { values.add(a); this }
  override def iterator: Iterator[A]          = values.iterator().asScala
}

object LazyMutableSeq {
  def apply[A](): LazyMutableSeq[A] = new LazyMutableSeq[A]
}
