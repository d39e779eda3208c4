/*
 * Reads the Kafka notifier settings from JSON: a topic and a map of producer properties. The map's
 * custom Format flattens nested objects on read and writes back only simple values.
 */
package org.cyvetra.thehive.enterprise.services.notification

import play.api.libs.functional.syntax._
import play.api.libs.json._

import scala.util.Try

case class KafkaConfig(topic: String, properties: Map[String, Any] = Map.empty)

object KafkaConfig {
  implicit val formatProperties: Format[Map[String, Any]] = {
    // Flattens nested objects into dot-separated keys
    def fromJson(key: String, value: JsValue): Seq[(String, Any)] =
      // Example: key "ssl" with {"a":{"b":1},"c":null} gives "ssl.a.b" -> BigDecimal(1); the null
      // is dropped.
      value match {
        case JsNull        => Seq.empty
        case b: JsBoolean  => Seq(key -> b.value)
        case n: JsNumber   => Seq(key -> n.value)
        case s: JsString   => Seq(key -> s.value)
        case _: JsArray    => throw new IllegalArgumentException(s"Unsupported property type array for key $key")
        case o: JsObject   => o.value.flatMap(kv => fromJson(s"$key.${kv._1}", kv._2)).toSeq
      }

    Format(
      Reads[Map[String, Any]] { jsValue =>
        jsValue.validate[JsObject].flatMap { jsObj =>
          // Try catches the array exception, so the read returns a JsError instead of throwing.
          JsResult.fromTry(Try(jsObj.value.flatMap(kv => fromJson(kv._1, kv._2)).toMap))
        }
      },
      Writes[Map[String, Any]] { props =>
        val fields = props.flatMap {
          case (key, value) =>
            value match {
              case v: String     => Some(key -> JsString(v))
              case v: Boolean    => Some(key -> JsBoolean(v))
              case v: BigDecimal => Some(key -> JsNumber(v))
              case v: Int        => Some(key -> JsNumber(BigDecimal(v)))
              case v: Long       => Some(key -> JsNumber(BigDecimal(v)))
              // Entries of other types, such as Double or nested maps, are left out of the written
              // object.
              case _             => None
            }
        }
        JsObject(fields)
      }
    )
  }
  /**
   * WithDefaultValues lets properties be absent, falling back to the empty map.
   */
  implicit val format: Reads[KafkaConfig] = Json.using[Json.WithDefaultValues].reads[KafkaConfig]
}
