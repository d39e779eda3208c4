/*
 * Adds Try helpers to collections, options and tries: mapping in order up to the first failure, an
 * Option fallback, turning Option[Try] into Try[Option], and unwrapping a Try with a recovery
 * function.
 */
package org.cyvetra

import scala.util.{Failure, Success, Try}

package object scalligraph {

  implicit class RichSeq[A](s: IterableOnce[A]) {

    /** Applies f to each element in order and stops at the first failure. */
    def toTry[B](f: A => Try[B]): Try[Seq[B]] =
      // After a failure f is no longer called, but the rest of the iterator is still walked.
      s.iterator.foldLeft[Try[Seq[B]]](Success(Vector.empty)) {
        case (Success(acc), a) => f(a).map(acc :+ _)
        case (failure, _)      => failure
      }
  }

  implicit class RichOption[A](o: Option[A]) {
    def toTry(failure: => Try[A]): Try[A] = o.fold(failure)(Success(_))
  }

  implicit class RichOptionTry[A](o: Option[Try[A]]) {
    def flip: Try[Option[A]] = o.fold[Try[Option[A]]](Success(None))(_.map(Some(_)))
  }

  implicit class RichTry[A](t: Try[A]) {
    def recoverTotal(f: Throwable => A): A =
      t match {
        case Success(a)     => a
        case Failure(error) => f(error)
      }
  }
}
