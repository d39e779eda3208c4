package org.cyvetra.scalligraph.models

import org.apache.tinkerpop.gremlin.structure.Vertex
import org.cyvetra.scalligraph.EntityName
import org.cyvetra.scalligraph.auth.{AuthContext, PreAuthContext}
import org.cyvetra.scalligraph.traversal.Traversal

import scala.reflect.ClassTag
import scala.util.{Success, Try}

/** The models that a part of the program stores. */
trait Schema {
  def modelList: Seq[Model]

  /** The context in which the schema creates its initial values and runs its operations */
  def withAuthContext[A](body: AuthContext => Try[A]): Try[A] =
    AuthContext(PreAuthContext("system", "system", EntityName("admin"), Set.empty, Set.empty))(body)
}

/** A schema that the database keeps up to date: its operations run once each, in order. */
trait UpdatableSchema extends Schema {
  val name: String
  val operations: Operations
}

sealed trait Operation {
  val comment: String
}

case class UpdateGraphVertices(
    comment: String,
    model: String,
    filter: Traversal.Identity[Vertex] => Traversal.Identity[Vertex],
    update: Traversal.Identity[Vertex] => Try[Unit]
) extends Operation

case class DbOperation[DB <: Database](comment: String, op: DB => Try[Unit])(implicit val classTag: ClassTag[DB]) extends Operation

case class NoOperation(comment: String) extends Operation

case class Operations(schema: Schema, operations: Seq[Operation] = Nil) {

  def updateGraphVertices(
      comment: String,
      model: String,
      filter: Traversal.Identity[Vertex] => Traversal.Identity[Vertex] = identity,
      update: Traversal.Identity[Vertex] => Try[Unit]
  ): Operations = copy(operations = operations :+ UpdateGraphVertices(comment, model, filter, update))

  def dbOperation[DB <: Database: ClassTag](comment: String)(op: DB => Try[Unit]): Operations =
    copy(operations = operations :+ DbOperation[DB](comment, op))

  /** Keeps the numbering of the operations where one was removed */
  def noop: Operations = copy(operations = operations :+ NoOperation("no operation"))

  /** Runs the operation on the database */
  def execute(db: Database, operation: Operation): Try[Unit] =
    operation match {
      case UpdateGraphVertices(_, model, filter, update) => db.tryTransaction(graph => update(filter(graph.V(model))))
      case o: DbOperation[_] =>
        db match {
          case d if o.classTag.runtimeClass.isInstance(d) => o.asInstanceOf[DbOperation[Database]].op(d)
          case _                                          => Success(())
        }
      case _: NoOperation => Success(())
    }
}
