/*
 * Seeds the taxonomy store from a zip bundled on the classpath once the administration
 * organisation exists. A repeating timer sends LoadTaxonomies, and each message checks for that
 * organisation in a read-only transaction. When it is found, the timer is cancelled and the
 * taxonomies are counted. Only when none exist is the zip copied to a temporary file and handed to
 * the importer asynchronously. Per-taxonomy results are logged when the returned future completes.
 */
package org.cyvetra.thehive.services.taxonomy

import org.apache.pekko.actor.typed.Behavior
import org.apache.pekko.actor.typed.scaladsl.Behaviors
import org.cyvetra.scalligraph.auth.AuthContext
import org.cyvetra.scalligraph.models.Database
import org.cyvetra.thehive.models.{Organisation, RichTaxonomy}
import org.cyvetra.thehive.services.{LocalUserSrv, OrganisationSrv, TaxonomySrv, TheHiveOpsNoDeps}
import org.cyvetra.thehive.utils.BackgroundExecutionContext
import play.api.Logger

import java.nio.file.Files
import scala.concurrent.ExecutionContext
import scala.concurrent.duration.DurationInt
import scala.util.{Failure, Success, Try}

object TaxonomyImportActor extends TheHiveOpsNoDeps {

  case object LoadTaxonomies
  private case object LoadTaxonomiesTimerKey

  private val resourceFile = "misp-taxonomies-main.zip"
  private val logger: Logger = Logger(getClass)

  def apply(
      db: Database,
      taxonomyImporter: TaxonomyImporter,
      taxonomySrv: TaxonomySrv,
      organisationSrv: OrganisationSrv,
      backgroundExecutionContext: BackgroundExecutionContext
  ): Behavior[LoadTaxonomies.type] = Behaviors.withTimers { timers =>
    // Loads start five seconds after the actor starts and repeat every five seconds until the
    // administration organisation exists.
    timers.startTimerWithFixedDelay(LoadTaxonomiesTimerKey, LoadTaxonomies, 5.seconds)
    Behaviors.receiveMessage[LoadTaxonomies.type] {
      case LoadTaxonomies =>
        LocalUserSrv.systemAuthContext { implicit authContext =>
          val orgAdminExists = db.roTransaction(graph => organisationSrv.getByName(Organisation.administration.name)(graph).exists())
          if (orgAdminExists) {
            // Cancelling before the import starts means later ticks cannot begin a second import
            // while the asynchronous one is still running.
            timers.cancel(LoadTaxonomiesTimerKey)
            val taxoCount = db.roTransaction(graph => taxonomySrv.startTraversal(graph).getCount)
            // Any existing taxonomy skips the whole import, so a partly finished earlier import is
            // not completed here.
            if (taxoCount == 0)
              importTaxonomies(taxonomyImporter)(authContext, backgroundExecutionContext)
            else
              logger.info(s"Taxonomies already present (found $taxoCount), skipping")
          } else
            logger.debug(
              s"The ${Organisation.administration.name} organisation doesn't exist yet, so we can't import taxonomies. Will retry"
            )
          Success(())
        }
        Behaviors.same
    }
  }

  private def importTaxonomies(
      taxonomyImporter: TaxonomyImporter
  )(implicit authContext: AuthContext, ec: ExecutionContext): Unit = {
    logger.info("Importing taxonomies into database...")
    Try {
      // A missing resource yields null, so Files.copy throws, and the Failure branch below logs it
      // as a read error.
      val resource = getClass.getClassLoader.getResourceAsStream(resourceFile)
      val tmpFile  = Files.createTempFile("taxonomies", ".zip")
      // createTempFile creates the file, and Files.copy without REPLACE_EXISTING fails on an
      // existing target, so the file is removed first.
      Files.deleteIfExists(tmpFile)
      try Files.copy(resource, tmpFile)
      finally if (resource != null) resource.close()
      // andThen deletes the temporary file whether the import succeeds or fails, and the future
      // keeps the importer's own result.
      taxonomyImporter.importFromZip(tmpFile.toFile).andThen { case _ => Files.deleteIfExists(tmpFile) }
    } match {
      case Failure(exception) => logger.error(s"Could not read resource file $resourceFile", exception)
      case Success(importFuture) =>
        importFuture.onComplete {
          case Success(result) => onDone(result)
          case Failure(error)  => logger.error("Exception during taxonomy import", error)
        }
    }
  }

  private def onDone(result: Seq[(String, Try[RichTaxonomy])]): Unit = {
    val errors        = result.collect { case (_, Failure(e)) => e }
    // For example, three results with one Failure give one error and an imported count of 2.
    val importedCount = result.collect { case (_, Success(_)) => 1 }.sum
    if (errors.nonEmpty)
      // Only the first five error messages are logged.
      logger.warn(s"Some errors occurred during the import of taxonomy: ${errors.take(5).map(_.getMessage).mkString("\n")}")
    logger.info(s"Import of taxonomy finished, $importedCount taxonomies imported ")
  }
}
