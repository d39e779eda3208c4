package org.cyvetra.scalligraph.controllers

import play.api.libs.json.{JsArray, JsValue, Json, Writes}

/** A value as the API returns it: the value itself and its JSON. */
class Output[+O](_value: => O, _content: => JsValue) {
  lazy val value: O         = _value
  lazy val content: JsValue = _content
  def toValue: O            = value
}

object Output {
  def apply[O](value: => O, content: => JsValue): Output[O] = new Output(value, content)
  def apply[O: Writes](value: O): Output[O]                 = new Output(value, Json.toJson(value))
}

/** How a domain value is shown through the API. */
trait Renderer[V] { self =>
  type O
  def toOutput(value: V): Output[O]
  def toValue(value: V): O      = toOutput(value).toValue
  def toJson(value: V): JsValue = toOutput(value).content
}

object Renderer {
  type Aux[V, O0] = Renderer[V] { type O = O0 }

  def apply[V, O0](f: V => Output[O0]): Aux[V, O0] =
    new Renderer[V] {
      override type O = O0
      override def toOutput(value: V): Output[O0] = f(value)
    }

  def toJson[V, O0: Writes](f: V => O0): Aux[V, O0] = apply[V, O0](v => Output(f(v)))

  def json[V: Writes]: Aux[V, V] = toJson[V, V](identity)

  /** A list of values, each shown by its own renderer, as a JSON array */
  implicit def seqRenderer[V, O0](implicit renderer: Aux[V, O0]): Aux[Seq[V], Seq[O0]] =
    apply[Seq[V], Seq[O0]] { values =>
      val outputs = values.map(renderer.toOutput)
      Output(outputs.map(_.toValue), JsArray(outputs.map(_.content)))
    }
}
