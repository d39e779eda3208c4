package org.cyvetra.scalligraph.utils

/**
 * Applies transformations to a value only when a condition holds or an optional value is present,
 * so that a chain of builders needs no `if`: `When(request).merge(body)(_.withBody(_))`.
 */
object FunctionalCondition {
  implicit class When[A](a: A) {

    /** f(a, b) when opt holds b, else a */
    def merge[B](opt: Option[B])(f: (A, B) => A): A = opt.fold(a)(f(a, _))
    def merge[B](opt: Option[B], f: (A, B) => A)(implicit d: DummyImplicit): A = merge(opt)(f)

    /** f(a) when cond is true, else a */
    def when(cond: Boolean)(f: A => A): A = if (cond) f(a) else a
    def when(cond: Boolean, f: A => A)(implicit d: DummyImplicit): A = when(cond)(f)

    /** f(a) when a (seen as B) satisfies cond, else a */
    def whenValue[B >: A](cond: B => Boolean, f: B => B): B = if (cond(a)) f(a) else a
  }

  implicit class OptionWhen[A](opt: Option[A]) {

    /** Both values merged by f when both are present, else the one present */
    def orElseMerge(other: Option[A])(f: (A, A) => A): Option[A] =
      (opt, other) match {
        case (Some(a), Some(b)) => Some(f(a, b))
        case _                  => opt.orElse(other)
      }
  }
}
