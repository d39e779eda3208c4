/*
 * Renders the notifier messages with Handlebars. messageBuilder builds the data once through
 * auditToJson: the audit, its object and context read from the graph, the organisation and the
 * users. It adds the object's url and returns a function that compiles a template and applies it
 * to that data. JsonResolver lets the templates walk Play JSON values, and TemplateEngineHelpers
 * formats dates and level labels. The companion holds one shared Handlebars instance, configured
 * once, and compilation locks on it.
 */
package org.cyvetra.thehive.services.notification.notifiers

import com.github.jknack.handlebars.helper.{ConditionalHelpers, StringHelpers}
import com.github.jknack.handlebars.{EscapingStrategy, Handlebars, Helper, Options, ValueResolver, Context => HandlebarsContext}
import org.apache.tinkerpop.gremlin.structure.Vertex
import org.cyvetra.scalligraph.models.{Database, Entity}
import org.cyvetra.scalligraph.EntityId
import org.cyvetra.thehive.models.{Audit, Organisation, User}
import play.api.libs.json._

import java.text.SimpleDateFormat
import java.util.{Date, Map => JMap}
import scala.jdk.CollectionConverters._
import scala.util.Try

/**
 * Renders the messages of the notifiers: a Handlebars template applied to the JSON of the audit, of
 * its object and context (their properties), of the organisation and the users, with the URL of
 * the object in the application.
 */
class TemplateEngine(db: Database) {
  import TemplateEngine._

  /**
   * Groups the vertex's properties by key and drops keys that start with "_", except _createdAt
   * and _createdBy. A key with one value stays plain, and several values become an array; for
   * example, tags "a" and "b" give "tags": ["a","b"]. _id and _type come from the vertex id and
   * label.
   */
  private def vertexJson(vertex: Vertex): JsObject =
    JsObject(
      vertex
        .properties[Any]()
        .asScala
        .toSeq
        .groupBy(_.key())
        .collect {
          case (key, properties) if !key.startsWith("_") || key == "_createdAt" || key == "_createdBy" =>
            key -> (properties.map(p => valueJson(p.value())) match {
              case Seq(single) => single
              case several     => JsArray(several)
            })
        }
    ) + ("_id" -> JsString(EntityId(vertex.id()).toString)) + ("_type" -> JsString(vertex.label()))

  /**
   * A Date becomes its milliseconds. Any other value is parsed as JSON from its toString, or kept
   * as a string when it does not parse.
   */
  private def valueJson(value: Any): JsValue =
    value match {
      case s: String               => JsString(s)
      case b: java.lang.Boolean    => JsBoolean(b)
      case n: java.lang.Number     => JsNumber(BigDecimal(n.toString))
      case d: Date                 => JsNumber(d.getTime)
      case other                   => Try(Json.parse(other.toString)).getOrElse(JsString(other.toString))
    }

  /**
   * Reads in its own read-only transaction, and a missing vertex gives null.
   */
  private def entityJson(id: EntityId): JsValue = db.roTransaction(graph => graph.VV(id).headOption().fold[JsValue](JsNull)(vertexJson))

  def auditToJson(
      version: Int,
      audit: Audit,
      user: Option[User with Entity],
      organisation: Option[Organisation with Entity],
      createdBy: Option[User with Entity],
      context: (EntityId, String)
  ): Try[JsObject] =
    // A failed graph read makes data a Failure, so every template rendered from it fails too.
    Try {
      Json.obj(
        "version"      -> version,
        "audit"        -> auditWrites.writes(audit),
        "object"       -> audit.objectId.fold[JsValue](JsNull)(entityJson),
        "context"      -> entityJson(context._1),
        "organisation" -> organisation.fold[JsValue](JsNull)(o => Json.obj("_id" -> o._id.toString, "name" -> o.name, "description" -> o.description)),
        "user"         -> user.fold[JsValue](JsNull)(u => userWrites.writes(u)),
        "createdBy"    -> createdBy.fold[JsValue](JsNull)(u => userWrites.writes(u))
      )
    }

  /** The function that renders a template; with escapeJson, the values are escaped to be put in JSON strings */
  def messageBuilder(
      version: Int,
      audit: Audit,
      context: (EntityId, String),
      createdBy: Option[User with Entity],
      user: Option[User with Entity],
      organisation: Option[Organisation with Entity],
      baseUrl: String,
      escapeJson: Boolean = false
  ): String => Try[String] = {
    val data = auditToJson(version, audit, user, organisation, createdBy, context).map { json =>
      // The URL is the base URL, the context type in lower case followed by "s", and the context
      // id; for example, type "Case" gives B/cases/<id>.
      json + ("url" -> JsString(s"$baseUrl/${context._2.toLowerCase}s/${context._1.value}"))
    }
    // The data is computed once per messageBuilder call and shared by every template passed to the
    // returned function.
    template =>
      data.flatMap { json =>
        Try {
          // Choosing the escaping and compiling both happen under the lock on the shared instance,
          // so this compilation uses the escaping chosen here; the compiled template is applied
          // outside the lock.
          handlebars.synchronized {
            handlebars
              .`with`(if (escapeJson) jsonEscaping else EscapingStrategy.NOOP)
              .compileInline(template)
          }.apply(HandlebarsContext.newBuilder(json).resolver(JsonResolver).build())
        }
      }
  }
}

object TemplateEngine {
  /**
   * Uses the JSON string encoder and drops the surrounding quotes, so a"b becomes a\"b.
   */
  private val jsonEscaping: EscapingStrategy = value => Json.stringify(JsString(value.toString)).drop(1).dropRight(1)
  /**
   * Registers the library's conditional and string helpers, plus four custom ones.
   */
  private val handlebars: Handlebars = new Handlebars()
    .registerHelpers(classOf[ConditionalHelpers])
    .registerHelpers(classOf[StringHelpers])
    .registerHelper("dateFormat", TemplateEngineHelpers.dateFormat)
    .registerHelper("tlpLabel", TemplateEngineHelpers.tlpFormat)
    .registerHelper("papLabel", TemplateEngineHelpers.papFormat)
    .registerHelper("severityLabel", TemplateEngineHelpers.severityFormat)

  /** A user, without its secrets */
  implicit val userWrites: Writes[User] = Writes { user =>
    // Only these fields are written.
    Json.obj("login" -> user.login, "name" -> user.name, "email" -> user.email, "type" -> user.`type`.entryName, "locked" -> user.locked)
  }

  val auditWrites: Writes[Audit] = Writes { audit =>
    // details that do not parse as JSON are treated as absent.
    Json.obj(
      "requestId"   -> audit.requestId,
      "action"      -> audit.action,
      "mainAction"  -> audit.mainAction,
      "objectId"    -> audit.objectId.map(_.toString),
      "objectType"  -> audit.objectType,
      "details"     -> audit.details.flatMap(d => Try(Json.parse(d)).toOption),
      "contextId"   -> audit.contextId.map(_.toString),
      "contextType" -> audit.contextType
    )
  }
}

/** The helpers of the templates: dates and the labels of the levels */
object TemplateEngineHelpers {
  private def label(labels: Seq[String]): Helper[Any] =
    (value: Any, _: Options) =>
      // The value is read as a number and truncated to an index. For example, tlpLabel 2 or "2.0"
      // gives "AMBER", severityLabel 0 gives "", and an out-of-range or non-numeric value comes
      // back as its string.
      Try(value.toString.toDouble.toInt).toOption.flatMap(labels.lift).getOrElse(String.valueOf(value))

  val dateFormat: Helper[Any] = (value: Any, options: Options) => {
    // The first template parameter is the pattern and the value is milliseconds; if formatting
    // fails, the value comes back unchanged as a string.
    val format = Option(options.param[String](0, null)).getOrElse("yyyy-MM-dd HH:mm:ss")
    Try(new SimpleDateFormat(format).format(new Date(value.toString.toDouble.toLong))).getOrElse(String.valueOf(value))
  }
  val tlpFormat: Helper[Any]      = label(Seq("CLEAR", "GREEN", "AMBER", "RED", "AMBER+STRICT"))
  val papFormat: Helper[Any]      = label(Seq("CLEAR", "GREEN", "AMBER", "RED"))
  val severityFormat: Helper[Any] = label(Seq("", "LOW", "MEDIUM", "HIGH", "CRITICAL"))
}

/** Resolves the values of the templates in JSON */
object JsonResolver extends ValueResolver {
  private def unwrap(value: JsValue): AnyRef =
    value match {
      case JsString(s)  => s
      // Whole numbers become Long and others Double, JsNull becomes null, and objects and arrays
      // stay JSON so that the resolver can walk into them.
      case JsNumber(n)  => if (n.isValidLong) java.lang.Long.valueOf(n.toLong) else java.lang.Double.valueOf(n.toDouble)
      case JsBoolean(b) => java.lang.Boolean.valueOf(b)
      case JsNull       => null
      case other        => other
    }

  override def resolve(context: AnyRef, name: String): AnyRef =
    context match {
      case o: JsObject => o.value.get(name).map(unwrap).getOrElse(ValueResolver.UNRESOLVED)
      // Arrays are indexed by a numeric name, such as "0"; any other name is unresolved.
      case a: JsArray  => Try(name.toInt).toOption.flatMap(a.value.lift).map(unwrap).getOrElse(ValueResolver.UNRESOLVED)
      case _           => ValueResolver.UNRESOLVED
    }

  override def resolve(context: AnyRef): AnyRef =
    context match {
      // An array becomes a Java list so that templates can iterate over it.
      case a: JsArray => a.value.map(unwrap).asJava
      case v: JsValue => unwrap(v)
      case _          => ValueResolver.UNRESOLVED
    }

  override def propertySet(context: AnyRef): java.util.Set[JMap.Entry[String, AnyRef]] =
    context match {
      // Gives the entries of an object so that templates can iterate over its keys; for anything
      // else the set is empty.
      case o: JsObject => o.value.view.mapValues(unwrap).toMap.asJava.entrySet()
      case _           => java.util.Collections.emptySet()
    }
}
