package org.cyvetra.scalligraph.services.config

import com.typesafe.config.ConfigRenderOptions
import org.apache.pekko.actor.{Actor, ActorSystem, Props}
import org.cyvetra.scalligraph.auth.AuthContext
import org.cyvetra.scalligraph.models.Database
import org.cyvetra.scalligraph.services.EventSrv
import org.cyvetra.scalligraph.{BadConfigurationError, GenericError}
import play.api.libs.json._
import play.api.{Configuration, Logger}

import scala.collection.concurrent.TrieMap
import scala.jdk.OptionConverters._
import scala.util.{Failure, Success, Try}

/**
 * A setting of the application. Its value (B, as stored) is the one set at run time, or the one of
 * the configuration file; `get` gives it mapped to F.
 */
trait ConfigItem[B, F] {
  def path: String
  def description: String
  def validation: B => Try[B]
  def get: F
  def getJson: JsValue

  /** Validates the value, stores it and tells every node of the cluster */
  def set(value: B)(implicit authContext: AuthContext): Try[Unit]

  /** f(previous, new) is called on every node each time the value changes */
  def onUpdate(f: (B, B) => Unit): Unit
}

/**
 * The settings of the application that administrators may change at run time. A value set is stored
 * in the graph variables of the database (so it outlives a restart) and its path is published to the
 * cluster; each node then reads it back and calls the `onUpdate` callbacks of its items. A path never
 * set has the value of the configuration (HOCON read as JSON), which every item needs.
 */
class ApplicationConfig(val configuration: Configuration, db: Database, system: ActorSystem) {
  import ApplicationConfig._
  lazy val logger: Logger = Logger(getClass)

  private val eventSrv: EventSrv                                           = new EventSrv(system)
  private val storedValues: TrieMap[String, Option[JsValue]]              = TrieMap.empty
  private val listeners: TrieMap[String, Seq[(JsValue, JsValue) => Unit]] = TrieMap.empty
  /** The readers of the validated items: a value that any item sets under their path must pass them */
  private val validators: TrieMap[String, JsValue => Try[Any]] = TrieMap.empty

  eventSrv.subscribe(topic, system.actorOf(Props(new Actor { def receive: Receive = { case path: String => refresh(path) } })))

  def apply(): ApplicationConfig = this

  def item[T](path: String, description: String)(implicit format: Format[T]): ConfigItem[T, T] =
    new Item[T, T](path, description, Success(_), identity, format)

  /** An item that may have no value (`null` or absent) */
  def optionItem[T](path: String, description: String)(implicit format: Format[T]): ConfigItem[Option[T], Option[T]] =
    new Item[Option[T], Option[T]](path, description, Success(_), identity, optionFormat(format))

  def validatedItem[T](path: String, description: String, validation: T => Try[T], format: Format[T]): ConfigItem[T, T] =
    validated(new Item[T, T](path, description, validation, identity, format))

  def mapItem[B, F](path: String, description: String, f: B => F)(implicit format: Format[B]): ConfigItem[B, F] =
    new Item[B, F](path, description, Success(_), f, format)

  def validatedMapItem[B, F](path: String, description: String, validation: B => Try[B], f: B => F)(implicit format: Format[B]): ConfigItem[B, F] =
    validated(new Item[B, F](path, description, validation, f, format))

  private def validated[B, F](item: Item[B, F]): ConfigItem[B, F] = {
    validators.put(item.path, item.read)
    item
  }

  /** Items whose value depends on the caller (its organisation, itself) */
  def context(configContext: ConfigContext[AuthContext]): ContextualConfig = new ContextualConfig(this, configContext)

  /** The value of the configuration file at path, JsNull if it has none */
  def defaultJson(path: String): JsValue =
    if (configuration.has(path)) Json.parse(configuration.underlying.getValue(path).render(ConfigRenderOptions.concise()))
    else JsNull

  /** The value set at run time, else the value of the configuration file */
  def json(path: String): JsValue = storedValue(path).getOrElse(defaultJson(path))

  private def storedValue(path: String): Option[JsValue] = storedValues.getOrElseUpdate(path, load(path))

  private def load(path: String): Option[JsValue] =
    db.roTransaction(_.variables().get[String](variableName(path)).toScala.map(Json.parse))

  private def store(path: String, value: JsValue): Try[Unit] =
    validators
      .get(path)
      .fold[Try[Any]](Success(()))(_(value))
      .flatMap(_ => db.tryTransaction(graph => Try(graph.variables().set(variableName(path), value.toString))))
      .map { _ =>
        changed(path, Some(value))
        eventSrv.publish(topic)(path)
      }

  /** Another node (or this one) has set the value at path */
  private def refresh(path: String): Unit =
    if (storedValues.contains(path)) Try(load(path)).fold(logger.warn(s"The setting $path cannot be read", _), changed(path, _))

  private def changed(path: String, value: Option[JsValue]): Unit = {
    val previous = synchronized(storedValues.put(path, value).flatten)
    if (previous != value) {
      val default = defaultJson(path)
      listeners
        .getOrElse(path, Nil)
        .foreach(listener => Try(listener(previous.getOrElse(default), value.getOrElse(default))).failed.foreach(logger.warn(s"Update of $path failed", _)))
    }
  }

  private class Item[B, F](val path: String, val description: String, val validation: B => Try[B], f: B => F, format: Format[B]) extends ConfigItem[B, F] {
    @volatile private var cache: Option[(JsValue, F)] = None
    private lazy val default: JsValue                 = defaultJson(path)

    private def reads(json: JsValue): JsResult[B] =
      format.reads(json) match {
        case JsError(errors) =>
          val retyped = errors.foldLeft(json)((js, error) => typed(js, error._1.path))
          if (retyped == json) JsError(errors) else reads(retyped)
        case success => success
      }

    def read(json: JsValue): Try[B] =
      reads(json)
        .fold(errors => Failure(BadConfigurationError(s"Invalid or missing value for $path: ${JsError.toJson(errors)}")), Success(_))
        .flatMap(value => validation(value).recoverWith(invalid(path)))

    override def getJson: JsValue = storedValue(path).getOrElse(default)

    override def get: F = {
      val json = getJson
      cache.collect { case (cachedJson, value) if cachedJson eq json => value }.getOrElse {
        val value = f(read(json).get)
        cache = Some(json -> value)
        value
      }
    }

    override def set(value: B)(implicit authContext: AuthContext): Try[Unit] =
      validation(value).recoverWith(invalid(path)).flatMap { valid =>
        logger.info(s"${authContext.userId} sets $path")
        store(path, format.writes(valid))
      }

    override def onUpdate(callback: (B, B) => Unit): Unit = {
      storedValue(path) // a change is seen only for a value read before
      val listener = (previous: JsValue, current: JsValue) => {
        val value = read(current).get
        callback(format.reads(previous).getOrElse(value), value)
      }
      ApplicationConfig.this.synchronized(listeners.put(path, listeners.getOrElse(path, Nil) :+ listener))
    }
  }
}

object ApplicationConfig {
  val topic: String = "config"

  def variableName(path: String): String = s"config:$path"

  /**
   * The string at path as the number or boolean that it writes, and the object of numbered keys as the list
   * of its values in their order, as HOCON reads them where one is expected (`-Dkey=value`, `-Dkey.0=value`)
   */
  private def typed(json: JsValue, path: List[PathNode]): JsValue =
    (json, path) match {
      case (JsString(s), Nil)                      => s.toBooleanOption.map(JsBoolean(_)).orElse(s.toDoubleOption.map(_ => JsNumber(BigDecimal(s)))).getOrElse(json)
      case (JsObject(o), Nil) if o.nonEmpty && o.forall(_._1.forall(_.isDigit)) => JsArray(o.toSeq.sortBy(_._1.toInt).map(_._2))
      case (o: JsObject, KeyPathNode(key) :: rest) => o.value.get(key).fold[JsValue](o)(v => o + (key -> typed(v, rest)))
      case (JsArray(a), IdxPathNode(i) :: rest)    => if (a.isDefinedAt(i)) JsArray(a.updated(i, typed(a(i), rest))) else json
      case _                                       => json
    }

  private def invalid[B](path: String): PartialFunction[Throwable, Try[B]] = {
    case error: GenericError => Failure(error)
    case error               => Failure(BadConfigurationError(s"Invalid value for $path: ${error.getMessage}", error))
  }

  def optionFormat[T](format: Format[T]): Format[Option[T]] =
    Format(
      Reads {
        case JsNull => JsSuccess(None)
        case json   => format.reads(json).map(Some(_))
      },
      Writes(_.fold[JsValue](JsNull)(format.writes))
    )
}

/** Where the values of a context (an organisation, a user) are stored */
trait ConfigContext[C] {
  def getValue(context: C, path: String): Option[JsValue]
  def setValue(context: C, path: String, value: JsValue): Try[Unit]
}

class ContextualConfig(applicationConfig: ApplicationConfig, configContext: ConfigContext[AuthContext]) {

  /**
   * With inheritFromGlobal, a context that has no value gets the one of the application (the value
   * set at run time, else the configuration file); without, the configuration file's.
   */
  def item[T: Format](path: String, description: String, inheritFromGlobal: Boolean = false): ContextConfigItem[T] =
    new ContextConfigItem[T](path, description, configContext, if (inheritFromGlobal) applicationConfig.json else applicationConfig.defaultJson)
}

class ContextConfigItem[T](val path: String, val description: String, configContext: ConfigContext[AuthContext], default: String => JsValue)(implicit
    format: Format[T]
) {
  def getJson(implicit authContext: AuthContext): JsValue = configContext.getValue(authContext, path).getOrElse(default(path))

  def get(implicit authContext: AuthContext): T =
    format.reads(getJson).fold(errors => throw BadConfigurationError(s"Invalid value for $path: ${JsError.toJson(errors)}"), identity)

  def set(value: T)(implicit authContext: AuthContext): Try[Unit] = configContext.setValue(authContext, path, format.writes(value))
}
