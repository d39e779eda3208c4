/*
 * Imports a MITRE document stream into the graph. It parses the bytes into documents, upserts
 * tactics and patterns tied to a catalog, and then links each pattern to its parent and its
 * tactics. The first stream sends tactic and matrix documents to a side sink and collects every
 * pattern result in memory. The second stream starts only after both are done, so the linking
 * steps can find every tactic and parent pattern, even ones that appear later in the file.
 * Per-pattern successes and errors are folded into a `MitreImportResult`.
 */
package org.cyvetra.thehive.services.ttp

import org.apache.pekko.{Done, NotUsed}
import org.apache.pekko.stream.scaladsl.{Flow, Keep, Sink, Source}
import org.apache.pekko.stream.Materializer
import org.apache.pekko.util.ByteString
import org.cyvetra.scalligraph.auth.AuthContext
import org.cyvetra.scalligraph.traversal.Graph
import org.cyvetra.scalligraph.{BadRequestError, RichSeq}
import org.cyvetra.thehive.models.{CatalogOfPattern, Pattern, PatternCatalog, Tactic}
import org.cyvetra.thehive.services._
import play.api.Logger
import play.api.libs.json.{JsObject, Json}

import scala.concurrent.Future
import scala.concurrent.duration.{DurationInt, FiniteDuration}
import scala.util.control.NonFatal
import scala.util.{Failure, Success, Try}

class MitreImporter(
    database: org.cyvetra.scalligraph.models.Database,
    patternSrv: PatternSrv,
    tacticSrv: TacticSrv,
    catalogSrv: CatalogOfPatternSrv,
    materializer: Materializer
) extends TheHiveOpsNoDeps {
  private val logger                     = Logger(getClass)
  /**
   * `run()` and `runFold` below resolve this implicit materializer.
   */
  implicit private val mat: Materializer = materializer
  import MitreParser._

  def importFromSource(
      source: Source[ByteString, _],
      catalogOfPattern: CatalogOfPattern with org.cyvetra.scalligraph.models.Entity
  )(implicit authContext: AuthContext): Future[MitreImportResult] = {

    // Only failures are logged; successful tactic batches are dropped, and this sink's
    // `Future[Done]` is the signal that tactic import has finished.
    val sinkLogErrors =
      Sink.foreach[Try[Seq[Tactic with org.cyvetra.scalligraph.models.Entity]]](t => t.failed.foreach(err => logger.error(s"Error during import", err)))

    // `divertToMat` sends tactic and matrix documents to the tactic sink, and `Keep.right` keeps
    // that sink's completion future. `Keep.both` pairs it with the `Sink.seq` of pattern results.
    // The `.async` boundaries let parsing and database writes run concurrently.
    val (tacticsDone, createdFuture): (Future[Done], Future[Seq[(MitreDocument, Try[Pattern with org.cyvetra.scalligraph.models.Entity])]]) = source
      .via(MitreParser.parseFileContent)
      .async
      .divertToMat(
        importTacticsToDb(catalogOfPattern).toMat(sinkLogErrors)(Keep.right),
        d => d.isTactic || d.isMatrix
      )(Keep.right) // take only patterns (not tactics)
      .via(importPatternsToDb(catalogOfPattern))
      .async
      .via(progressFlow[(MitreDocument, Try[Pattern with org.cyvetra.scalligraph.models.Entity])](n => logger.info(s"$n new patterns have been imported ...")))
      .toMat(Sink.seq)(Keep.both)
      .run()

    // `flatMapConcat` waits on `tacticsDone` before reading pattern results, because
    // `linkToTactics` reads the catalog's tactics once and would otherwise miss tactics not yet
    // written.
    Source
      .future(tacticsDone)
      .flatMapConcat(_ => Source.future(createdFuture))
      .mapConcat(identity)
      .via(linkToParentBatched())
      .via(linkToTactics(catalogOfPattern))
      .via(progressFlow(_ => logger.info(s"creating links for patterns ...")))
      .runFold(MitreImportResult())((result, creation) =>
        creation.fold(
          error => result.withError(error),
          pattern => result.withSuccess(Json.obj("mitreId" -> pattern.patternId, "patternName" -> pattern.name))
        )
      )
  }

  // - TACTICS ---------------------------------------------------------------

  /**
   * Import tactics from a Flow of parsed mitre Documents.
   */
  private def importTacticsToDb(catalog: CatalogOfPattern with org.cyvetra.scalligraph.models.Entity)(implicit
      authContext: AuthContext
  ): Flow[MitreDocument, Try[Seq[Tactic with org.cyvetra.scalligraph.models.Entity]], NotUsed] = {
    // Looks the tactic up by `tacticId` in the whole graph, not only this catalog; it updates the
    // first match or creates one in the catalog.
    def updateOrCreateTactic(tactic: Tactic)(implicit graph: Graph): Try[Tactic with org.cyvetra.scalligraph.models.Entity] =
      tacticSrv
        .startTraversal
        .getByTacticId(tactic.tacticId)
        .headOption
        .fold[Try[Tactic with org.cyvetra.scalligraph.models.Entity]](tacticSrv.create(tactic, catalog))(tacticSrv.update(_, tactic))

    // Each group of up to 1000 documents runs in one transaction. Order information only applies
    // within the group that holds the matrix.
    Flow[MitreDocument]
      .filter(d => d.isMatrix || d.isTactic)
      .grouped(1000)
      .map { documents =>
        val matrix       = documents.find(_.isMatrix)
        // With no matrix in the group, this is `Nil`, so every tactic gets order 0.
        val tacticsOrder = matrix.flatMap(_.tactic_refs).getOrElse(Nil)

        val tactics = documents
          .filter(_.isTactic)
          .map { d =>
            val tactic = d.toTactic
            // The position in the matrix's `tactic_refs` gives the order. For refs [a, b, c],
            // tactic b gets 1, and a tactic missing from the list gets 3, which sorts after all
            // listed ones.
            val order = Some(tacticsOrder.indexOf(d.id))
              .filter(_ >= 0)
              .orElse(Some(tacticsOrder.size))
            tactic.copy(order = order)
          }

        logger.info(s"Importing ${tactics.size} tactics")

        // `toTry` merges the per-tactic results into the single `Try` that `sinkLogErrors`
        // receives.
        database
          .tryTransaction { implicit graph =>
            tactics
              .toTry(updateOrCreateTactic(_))
          }
      }
  }

  // Links each created pattern to the tactics of the catalog it references
  private def linkToTactics(catalog: CatalogOfPattern with org.cyvetra.scalligraph.models.Entity, batchSize: Int = 100)(implicit
      authContext: AuthContext
  ): Flow[Try[Pattern with org.cyvetra.scalligraph.models.Entity], Try[Pattern with org.cyvetra.scalligraph.models.Entity], NotUsed] = {
    // Loaded lazily on the first batch, after tactic import has completed, and then reused for
    // every pattern.
    lazy val allTactics: Seq[Tactic with org.cyvetra.scalligraph.models.Entity] = database.roTransaction { implicit graph =>
      catalogSrv.get(catalog).tactics.toSeq
    }

    Flow[Try[Pattern with org.cyvetra.scalligraph.models.Entity]]
      .grouped(batchSize)
      .mapConcat[Try[Pattern with org.cyvetra.scalligraph.models.Entity]] { inputs =>
        // A failing transaction makes `.get` throw, which fails the stream and the returned
        // future. Per-pattern link failures stay as `Failure` elements instead.
        database.tryTransaction { implicit graph =>
          Success(inputs.map {
            case Success(pattern) =>
              // A tactic matches when its `shortName` appears in the pattern's `tactics` list.
              val tactics = allTactics.filter(t => pattern.tactics.contains(t.shortName))
              tacticSrv.linkPattern(pattern, tactics).map(_ => pattern)
            case Failure(err) => Failure(err)
          })
        }.get
      }
  }

  // - PATTERNS ---------------------------------------------------------------

  private def importPatternsToDb(catalog: CatalogOfPattern with org.cyvetra.scalligraph.models.Entity, batchSize: Int = 100)(implicit
      authContext: AuthContext
  ): Flow[MitreParser.MitreDocument, (MitreParser.MitreDocument, Try[Pattern with org.cyvetra.scalligraph.models.Entity]), NotUsed] = {
    // An existing pattern is found by `patternId` and updated; otherwise a new one is created in
    // the catalog.
    def updateOrCreate(pattern: Pattern)(implicit graph: Graph): Try[Pattern with org.cyvetra.scalligraph.models.Entity] =
      patternSrv
        .startTraversal
        .getByPatternId(pattern.patternId)
        .headOption
        .fold[Try[Pattern with org.cyvetra.scalligraph.models.Entity]](
          patternSrv.create(pattern, catalog)
        ) { existing =>
          for {
            updated <- patternSrv.update(existing, pattern)
            // Removes the old edges to this catalog before adding one back, so repeated imports
            // leave a single `PatternCatalog` edge. The removal result is not checked.
            _ = patternSrv.get(updated).outE[PatternCatalog].filter(_.inV.hasId(catalog._id)).remove()
            _ <- patternSrv.patternCatalogSrv.create(PatternCatalog(), existing, catalog)
          } yield updated
        }

    // Documents with an empty `external_id` and non-pattern documents are dropped. Each batch of
    // 100 shares one transaction.
    Flow[MitreParser.MitreDocument]
      .filterNot(_.external_id.isEmpty)
      .filter(_.isPattern)
      .grouped(batchSize)
      .mapConcat(docs => {
        // The body always returns `Success`, so per-pattern `Failure`s are committed alongside
        // successes. Only a thrown exception fails the whole transaction.
        val result = database.tryTransaction { implicit graph =>
          Success(
            docs.map { document =>
              val pattern = document.toPattern
              document -> updateOrCreate(pattern)
            }
          )
        }
        // A failed transaction is reported once for each document in the batch, keeping one output
        // per input.
        result match {
          case Failure(exception) => docs.map(_ -> Failure(exception))
          case Success(value)     => value
        }
      })
  }

  // Links each sub-technique to its parent pattern, in batches
  private def linkToParentBatched(
      batchSize: Int = 100
  )(implicit
      authContext: AuthContext
  ): Flow[(MitreDocument, Try[Pattern with org.cyvetra.scalligraph.models.Entity]), Try[Pattern with org.cyvetra.scalligraph.models.Entity], NotUsed] =
    Flow[(MitreDocument, Try[Pattern with org.cyvetra.scalligraph.models.Entity])]
      .grouped(batchSize)
      .mapConcat { inputs =>
        // As in pattern import, a failed batch transaction yields one `Failure` per input, and
        // earlier failures pass through unchanged.
        database
          .tryTransaction { implicit graph =>
            Success(inputs.map {
              case (inputPattern, Success(pattern)) => linkToParentInGraph(inputPattern, pattern).map(_ => pattern)
              case (_, Failure(err))                => Failure(err)
            })
          }
          .fold(exception => inputs.map(_ => Failure(exception)), identity)
      }

  private def linkToParentInGraph(inputPattern: MitreDocument, pattern: Pattern with org.cyvetra.scalligraph.models.Entity)(implicit
      graph: Graph,
      authContext: AuthContext
  ): Try[Unit] =
    if (inputPattern.x_mitre_is_subtechnique) {
      // Only sub-techniques are linked. Their `patternId` must contain a dot.
      val firstDot = pattern.patternId.indexOf(".")
      if (firstDot == -1) Failure(BadRequestError(s"Invalid sub-pattern patternId ${pattern.patternId} (must contain a dot"))
      else {
        // The parent ID is the prefix before the first dot, so "T1055.011" links to "T1055". A
        // missing parent fails through `getOrFail`.
        val parentId = pattern.patternId.substring(0, firstDot)
        patternSrv
          .startTraversal
          .getByPatternId(parentId)
          .getOrFail(s"Pattern $parentId")
          .flatMap(parent => patternSrv.setParent(pattern, parent).map(_ => ()))
          .recoverWith {
            // Wraps any non-fatal error with the child's ID and keeps the cause.
            case NonFatal(e) => Failure(new RuntimeException(s"Could not link pattern ${pattern.patternId} to its parent", e))
          }
      }
    } else Success(())

  /**
   * Passes items through unchanged and reports the count per chunk of at most `n` items or `time`.
   * Example: 250 items arriving together trigger calls with 100, 100 and 50.
   */
  private def progressFlow[T](onItems: Int => Unit, n: Int = 100, time: FiniteDuration = 15.seconds): Flow[T, T, NotUsed] =
    Flow[T]
      .groupedWithin(n, time)
      .mapConcat { items =>
        onItems(items.size)
        items
      }
}

/**
 * Accumulated by `runFold`, with one entry per pattern appended in stream order.
 */
case class MitreImportResult(
    errors: Seq[Throwable] = Vector.empty,
    successes: Seq[JsObject] = Vector.empty
) {
  /**
   * True as soon as any pattern failed, even if others succeeded.
   */
  def hasErrors: Boolean                            = errors.nonEmpty
  def withSuccess(obj: JsObject): MitreImportResult = this.copy(successes = this.successes :+ obj)
  def withError(err: Throwable): MitreImportResult  = this.copy(errors = this.errors :+ err)
}
