/*
 * Keeps an enabled/disabled map covering every Feature value, taking each entry from JSON stored
 * in the graph variable "features" and falling back to configuration under features.<name>. Enable
 * and disable write that variable and publish ReloadState on the "features" topic. The
 * UpdateListener actor, subscribed to that topic in init, then reloads from the database. init
 * must run first; until then the map is empty.
 */
package org.cyvetra.thehive.services.features

import org.apache.pekko.actor.{Actor, ActorRef, ActorSystem, Props}
import org.cyvetra.scalligraph.BadRequestError
import org.cyvetra.scalligraph.models.Database
import org.cyvetra.scalligraph.services.EventSrv
import play.api.libs.json.{Json, OFormat}
import play.api.{Configuration, Logger}

import scala.jdk.OptionConverters._
import scala.util.control.NonFatal
import scala.util.{Failure, Success, Try}

object FeatureManager {
  implicit val featureStateFormat: OFormat[FeatureState] = Json.format[FeatureState]
  case object ReloadState
}
class FeatureManager(config: Configuration, db: Database, eventSrv: EventSrv, actorSystem: ActorSystem) {
  import FeatureManager._
  private val logger                               = Logger(getClass)
  private var state: Map[String, FeatureState]     = Map.empty
  private var stateInDB: Map[String, FeatureState] = Map.empty

  /**
   * A feature missing from the map, as before init, counts as inactive.
   */
  def isActive(feature: Feature): Boolean = state.get(feature.entryName).exists(_.enabled)
  def isDisabled(feature: Feature): Boolean = !isActive(feature)

  def enable(feature: Feature): Unit = synchronized {
    logger.info(s"Enabling feature $feature")
    val featureState = state.get(feature.entryName).map(_.copy(enabled = true)).getOrElse(FeatureState(enabled = true))
    state = state + (feature.entryName -> featureState)
    stateInDB = stateInDB + (feature.entryName -> featureState)
    // Throws if the write fails, so no reload is published; the String overload turns the throw
    // into a Failure.
    updateDbState().get
    eventSrv.publish("features")(ReloadState)
  }
  /**
   * Name lookup ignores case, and an unknown name becomes a BadRequestError Failure instead of a
   * throw.
   */
  def enable(featureName: String): Try[Unit] =
    Feature.withNameInsensitiveEither(featureName) match {
      case Right(feature) =>
        Try(enable(feature))
      case Left(error) => Failure(BadRequestError(error.getMessage))
    }

  def disable(featureName: String): Try[Unit] =
    Feature.withNameInsensitiveEither(featureName) match {
      case Right(feature) =>
        Try(disable(feature))
      case Left(error) => Failure(BadRequestError(error.getMessage))
    }

  def disable(feature: Feature): Unit = synchronized {
    logger.info(s"Disabling feature $feature")
    val featureState = state.get(feature.entryName).map(_.copy(enabled = false)).getOrElse(FeatureState(enabled = false))
    state = state + (feature.entryName -> featureState)
    stateInDB = stateInDB + (feature.entryName -> featureState)
    updateDbState().get
    eventSrv.publish("features")(ReloadState)
  }

  def getState(): Map[String, FeatureState] = state

  class UpdateListener extends Actor {
    /**
     * Runs on the actor's thread; loadState's synchronized keeps it from interleaving with enable
     * or disable.
     */
    override def receive: Receive = { case ReloadState =>
      loadState()
    }

  }

  private val actor: ActorRef = actorSystem.actorOf(Props(new UpdateListener))

  def init(): Unit = synchronized {
    logger.info("Starting Feature Manager")
    loadState()
    eventSrv.subscribe("features", actor)
  }

  private def loadState(): Unit = synchronized {
    stateInDB = loadFromDB()
    // Stored entries win over configuration: if the stored JSON holds only one feature, every
    // other feature is read from config.
    state = Feature.values.map(feature => feature.entryName -> stateInDB.getOrElse(feature.entryName, readValueFromConfiguration(feature))).toMap
    logger.debug(s"Features enabled=${state.filter(_._2.enabled).keys} disabled=${state.filterNot(_._2.enabled).keys}")
  }

  private def loadFromDB(): Map[String, FeatureState] =
    db.roTransaction(graph =>
      graph
        .variables()
        .get[String]("features")
        .toScala
        .map { value =>
          // Unparseable stored JSON is logged and treated as empty, so every feature falls back to
          // configuration.
          Try(Json.parse(value).as[Map[String, FeatureState]]).recover { case NonFatal(e) =>
            logger.warn("Could not load features from db", e)
            Map.empty[String, FeatureState]
          }.get
        }
        .getOrElse(Map.empty)
    )

  private def updateDbState(): Try[Unit] =
    db.tryTransaction { graph =>
      // Only stateInDB is persisted, so configuration defaults are not written until a feature is
      // toggled.
      graph.variables().set("features", Json.toJson(stateInDB).toString)
      Success(())
    }

  private def readValueFromConfiguration(feature: Feature): FeatureState =
    config.get[FeatureState](s"features.${feature.entryName}")
}
