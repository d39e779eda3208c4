package org.cyvetra.scalligraph

import play.api.libs.json._

/**
 * Designates an entity by its id (written `~123` in the API) or by its name.
 */
sealed trait EntityIdOrName {
  def value: String
  def fold[A](ifId: EntityId => A, ifName: String => A): A
}

object EntityIdOrName {
  val prefixChar: Char = '~'

  def apply(s: String): EntityIdOrName =
    if (s.headOption.contains(prefixChar)) EntityId.read(s) else EntityName(s)

  /** A string: `~123` for an id, the name otherwise */
  implicit val format: Format[EntityIdOrName] = Format(Reads.StringReads.map(apply), Writes(id => JsString(id.fold(_.toString, identity))))
}

final case class EntityName(value: String) extends EntityIdOrName {
  override def fold[A](ifId: EntityId => A, ifName: String => A): A = ifName(value)
}

/**
 * The id of an element of the graph; `value` is the id of the database, without the `~` prefix.
 */
final case class EntityId(value: String) extends EntityIdOrName {
  def isDefined: Boolean                                            = value.nonEmpty
  override def fold[A](ifId: EntityId => A, ifName: String => A): A = ifId(this)
  override def toString: String                                     = s"${EntityIdOrName.prefixChar}$value"
}

object EntityId {
  def apply(id: Any): EntityId = new EntityId(id.toString)

  def read(s: String): EntityId = new EntityId(if (s.headOption.contains(EntityIdOrName.prefixChar)) s.tail else s)

  val empty: EntityId = new EntityId("")

  implicit val format: Format[EntityId] = Format(Reads.StringReads.map(read), Writes(id => JsString(id.toString)))
  implicit val ordering: Ordering[EntityId] = Ordering.by(id => (id.value.length, id.value))
}
