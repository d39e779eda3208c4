/*
 * Runs a typed actor that loads the bundled enterprise attack pattern catalog into the graph
 * database when the data is missing, outdated or a reload is forced. The actor starts idle and
 * schedules a LoadPatterns message after five seconds. It reads the catalog and pattern counts
 * plus two graph variables, then decides whether to import. If it imports, it either retries until
 * the administration organisation exists or pipes the import future back to itself and switches to
 * a loading behaviour. Each finished import becomes an ImportStatus that is answered to GetStatus
 * callers.
 */
package org.cyvetra.thehive.services.ttp

import cats.data.EitherT
import cats.syntax.all._
import org.apache.pekko.actor.typed.scaladsl.Behaviors
import org.apache.pekko.actor.typed.{ActorRef, Behavior}
import org.apache.pekko.stream.scaladsl.{Compression, StreamConverters}
import org.cyvetra.scalligraph.auth.AuthContext
import org.cyvetra.scalligraph.models.{Database, Entity}
import org.cyvetra.thehive.models.{CatalogOfPattern, Organisation}
import org.cyvetra.thehive.services.importer.ImportStatus
import org.cyvetra.thehive.services.{CatalogOfPatternSrv, LocalUserSrv, OrganisationSrv, PatternSrv, TheHiveOpsNoDeps}
import org.cyvetra.thehive.utils.BackgroundExecutionContext
import play.api.Logger

import scala.concurrent.duration.DurationInt
import scala.concurrent.{ExecutionContext, Future}
import scala.jdk.OptionConverters._
import scala.util.{Success, Try}

object PatternImportActor extends TheHiveOpsNoDeps {
  val mitreCatalogName                 = "Enterprise Attack"
  val resourceFile                     = "enterprise-attack.json.gzip"
  /**
   * Stored under mitreCatalogVersionKey after a Complete import. A stored value below this one
   * triggers a re-import, for example a stored 0 against a file version of 1.
   */
  private val resourceFileVersion: Int = 1
  private val logger: Logger           = Logger(getClass)
  /**
   * When the graph variable under this key is true, the next LoadPatterns imports regardless of
   * counts and version.
   */
  val variableKey: String              = "PatternImport-force"
  private val mitreCatalogVersionKey   = "PatternImport-version"

  sealed trait Message
  case object LoadPatterns                                   extends Message
  /**
   * Sent only through pipeToSelf when the import future completes, so outside code cannot end an
   * import.
   */
  private case class ImportEnded(importStatus: ImportStatus) extends Message
  case class GetStatus(replyTo: ActorRef[ImportStatus])      extends Message
  /**
   * A single key lets a new timer replace a pending one and lets cancel drop it.
   */
  private case object LoadPatternsTimerKey

  def apply(
      database: Database,
      patternSrv: PatternSrv,
      catalogOfPatternSrv: CatalogOfPatternSrv,
      organisationSrv: OrganisationSrv,
      mitreImporter: MitreImporter,
      backgroundExecutionContext: BackgroundExecutionContext
  ): Behavior[Message] =
    Behaviors.withTimers { timers =>
      // lastStatus holds the outcome of the most recent finished import, so GetStatus can report
      // it while idle.
      def idle(lastStatus: ImportStatus): Behavior[Message] = Behaviors.receive { (context, message) =>
        message match {
          case LoadPatterns =>
            val (catalogCount, patternCount, force, version) = database.roTransaction { implicit graph =>
              (
                catalogOfPatternSrv.startTraversal.getCount,
                patternSrv.startTraversal.getCount,
                graph.variables.get[Boolean](variableKey).orElse(false),
                graph.variables.get[Int](mitreCatalogVersionKey).toScala
              )
            }
            // A missing version variable counts as older, so a database with patterns but no
            // stored version still re-imports.
            val hasNewerOrSameVersion    = version.exists(_ >= resourceFileVersion)
            val logHasNewerOrSameVersion = s"Current catalog version: $version, file version: $resourceFileVersion, has newer or same version: $hasNewerOrSameVersion"
            if (hasNewerOrSameVersion) logger.info(logHasNewerOrSameVersion) else logger.debug(logHasNewerOrSameVersion)
            if (force) {
              logger.info("Pattern import forced")
              // The flag is cleared before the import runs and the Try is ignored, so a forced
              // import that later fails is not forced again.
              database.tryTransaction(graph => Try(graph.variables.set(variableKey, false)))
            }
            if (force || catalogCount == 0 || patternCount == 0 || !hasNewerOrSameVersion) {
              LocalUserSrv
                .systemAuthContext[Try[Behavior[Message]]] { implicit authContext =>
                  implicit val ec: ExecutionContext = backgroundExecutionContext
                  Try {
                    val orgAdminExists = database.roTransaction { implicit graph =>
                      organisationSrv.getByName(Organisation.administration.name).exists
                    }
                    if (!orgAdminExists) {
                      logger.debug(
                        s"The ${Organisation.administration.name} organisation doesn't exist yet, so we can't import patterns. Will retry."
                      )
                      // Re-sends LoadPatterns every five seconds until the administration
                      // organisation is found.
                      timers.startSingleTimer(LoadPatternsTimerKey, LoadPatterns, 5.seconds)
                      Behaviors.same
                    } else {
                      timers.cancel(LoadPatternsTimerKey)
                      // The completion arrives as an ImportEnded message on the actor's own
                      // thread. The version is written only on Complete, so a Failed import leaves
                      // it unchanged and a later LoadPatterns tries again.
                      context.pipeToSelf(importPatterns(mitreImporter, database, catalogOfPatternSrv))(
                        _.fold(
                          error => {
                            logger.error("Exception during ttp import", error)
                            ImportEnded(ImportStatus.Failed)
                          },
                          status => {
                            if (status == ImportStatus.Complete)
                              database.tryTransaction(graph => Try(graph.variables.set(mitreCatalogVersionKey, resourceFileVersion)))
                            ImportEnded(status)
                          }
                        )
                      )
                      // Declared lazy below so it can be referenced here before its definition.
                      loading
                    }
                  }
                }
                .getOrElse(idle(ImportStatus.Failed))
            } else {
              timers.cancel(LoadPatternsTimerKey)
              logger.info(
                s"Patterns already exist in database (found $patternCount) and import is complete, skipping"
              )
              Behaviors.same
            }
          case ImportEnded(status) =>
            idle(status)

          case GetStatus(replyTo) =>
            replyTo ! lastStatus
            Behaviors.same
        }
      }

      // LoadPatterns is unhandled here, so a second import cannot start while one is running.
      lazy val loading: Behavior[Message] = Behaviors.receiveMessage {
        case LoadPatterns =>
          Behaviors.unhandled
        case GetStatus(replyTo) =>
          replyTo ! ImportStatus.Loading
          Behaviors.same
        case ImportEnded(lastStatus) =>
          idle(lastStatus)
      }

      // The first load is delayed five seconds rather than run at startup.
      timers.startSingleTimer(LoadPatternsTimerKey, LoadPatterns, 5.seconds)
      idle(ImportStatus.Idle)
    }

  private def importPatterns(mitreImporter: MitreImporter, database: Database, catalogOfPatternSrv: CatalogOfPatternSrv)(implicit
      authContext: AuthContext,
      ec: ExecutionContext
  ): Future[ImportStatus] = {
    logger.info("Importing patterns into database...")
    // createCatalog runs on the background context. Future.fromTry turns its failed Try into a
    // failed future, which the actor maps to ImportStatus.Failed.
    Future(createCatalog(database, catalogOfPatternSrv))
      .flatMap(Future.fromTry)
      .flatMap { catalog =>
        mitreImporter.importFromSource(
          StreamConverters
            .fromInputStream(() => getClass.getClassLoader.getResourceAsStream(resourceFile))
            .via(Compression.gunzip()),
          catalog
        )
      }
      .map(onDone)
  }

  /**
   * Returns Complete only when there are no errors and at least one success. Zero errors and zero
   * successes fail the ensure check and yield Failed. Any error logs up to five messages and
   * yields Failed.
   */
  private def onDone(result: MitreImportResult): ImportStatus =
    EitherT
      .cond[cats.Id](result.errors.isEmpty, result.successes.size, result.errors.take(5).map(_.getMessage))
      .leftSemiflatMap { errors =>
        logger.warn(s"Import of mitre attack pattern finished with some errors: $errors")
      }
      .ensure(logger.error("No pattern has been imported"))(_ != 0)
      .semiflatTap(importsCount => logger.info(s"Import finished, $importsCount patterns imported"))
      .as(ImportStatus.Complete)
      .getOrElse(ImportStatus.Failed)

  private def createCatalog(database: Database, catalogOfPatternSrv: CatalogOfPatternSrv)(implicit
      authContext: AuthContext
  ): Try[CatalogOfPattern with Entity] =
    // An existing catalog with this name is reused, so repeated imports add to one catalog. The
    // description and "10.0" are set only when the catalog is created.
    database.tryTransaction { implicit graph =>
      catalogOfPatternSrv
        .getByName(mitreCatalogName)
        .headOption
        .map(Success(_))
        .getOrElse(
          catalogOfPatternSrv.createEntity(
            CatalogOfPattern(
              mitreCatalogName,
              Some("Mitre catalog of enterprise attack"),
              Some("10.0")
            )
          )
        )
    }
}
