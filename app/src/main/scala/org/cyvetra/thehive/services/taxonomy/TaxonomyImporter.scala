/*
 * Imports taxonomies from a zip archive. Entries whose names end with machinetag.json are read,
 * and names starting with a dot are skipped. Each entry is parsed from JSON into an InputTaxonomy
 * and stored in its own database transaction, with up to four entries handled at once and in no
 * fixed order. createFromInput builds tags from the values and from any predicates that have no
 * values. It then either adds the missing tags to an existing taxonomy with the same namespace, or
 * creates the tags and a new taxonomy. Each result pairs a namespace, or a file name when the
 * whole file fails, with its outcome.
 */
package org.cyvetra.thehive.services.taxonomy

import org.apache.pekko.stream.Materializer
import org.apache.pekko.stream.connectors.file.scaladsl.Archive
import org.apache.pekko.stream.connectors.json.scaladsl.JsonReader
import org.apache.pekko.stream.scaladsl.Sink
import org.apache.pekko.util.ByteString
import org.cyvetra.scalligraph.auth.AuthContext
import org.cyvetra.scalligraph.models.Database
import org.cyvetra.scalligraph.traversal.Graph
import org.cyvetra.scalligraph.{BadRequestError, EntityIdOrName, RichSeq}
import org.cyvetra.thehive.controllers.v1.Conversion._
import org.cyvetra.thehive.dto.v1.InputTaxonomy
import org.cyvetra.thehive.models.{RichTaxonomy, Tag}
import org.cyvetra.thehive.services.{TagSrv, TaxonomySrv, TheHiveOpsNoDeps}
import play.api.Logger
import play.api.libs.json.Json

import java.io.File
import scala.concurrent.{ExecutionContext, Future}
import scala.util.control.NonFatal
import scala.util.{Failure, Success, Try}

class TaxonomyImporter(db: Database, taxonomySrv: TaxonomySrv, tagSrv: TagSrv, materializer: Materializer) extends TheHiveOpsNoDeps {
  private val logger: Logger                   = Logger(getClass)
  implicit private val mat: Materializer       = materializer

  def importFromZip(file: File)(implicit authContext: AuthContext, ec: ExecutionContext): Future[Seq[(String, Try[RichTaxonomy])]] = {
    logger.info("Importing taxonomy from file")
    Archive
      .zipReader(file)
      .filterNot(_._1.name().startsWith("."))
      .filter(_._1.name().endsWith("machinetag.json"))
      .mapAsyncUnordered(4) {
        case (metadata, source) =>
          logger.debug(s"Import from machinetag file ${metadata.name()}")
          val taxos: Future[Seq[InputTaxonomy]] = source
            .via(JsonReader.select("$")) // the root JSON value of the file is one taxonomy
            .map[InputTaxonomy] { byteString: ByteString =>
              // A parse error is thrown inside the stream, which fails taxos; the recover below
              // catches it.
              parseMachineTag(byteString.utf8String, metadata.getName())
            }
            .runWith(Sink.seq)

          val dbUpdate = taxos.flatMap { inputTaxonomies =>
            Future
              .apply[Try[Seq[(String, Try[RichTaxonomy])]]] {
                db.tryTransaction { implicit graph =>
                  Success(inputTaxonomies.map { inputTaxonomy =>
                    inputTaxonomy.namespace -> createFromInput(inputTaxonomy)
                  })
                }
              }
              .flatMap[Seq[(String, Try[RichTaxonomy])]](Future.fromTry)
          }
          // A failure in one file becomes a single entry keyed by the file name, so the other
          // entries still get imported.
          dbUpdate.recover {
            case error =>
              logger.warn(s"Error during taxonomy import with file ${metadata.name()}, continuing", error)
              Seq(metadata.name() -> Failure(error))
          }
      }
      .mapConcat(identity)
      .runWith(Sink.seq)
  }

  def createFromInput(inputTaxo: InputTaxonomy)(implicit graph: Graph, authContext: AuthContext): Try[RichTaxonomy] = {
    logger.debug(
      s"Creating taxonomy with namespace ${inputTaxo.namespace} and ${inputTaxo.values.size} values and ${inputTaxo.predicates.size} predicates"
    )
    val predicatesWithValue = inputTaxo.values.map(_.predicate).distinct
    // A predicate that no value refers to still gets a bare tag with no value. For example, with
    // predicates a and b and values only under a, b becomes Tag(namespace, b, None, None, ...).
    val predicateWithNoTags = inputTaxo.predicates.filterNot(p => predicatesWithValue.contains(p.value))

    val tags = inputTaxo.values.flatMap { value =>
      value.entry.map { e =>
        Tag(
          inputTaxo.namespace,
          value.predicate,
          Some(e.value),
          e.expanded.map(_.value),
          e.colour.fold(tagSrv.freeTagColour)(_.value),
          false
        )
      }
    }

    val allTags = tags ++ predicateWithNoTags.map(p =>
      Tag(
        inputTaxo.namespace,
        p.value,
        None,
        None,
        p.colour.fold(tagSrv.freeTagColour)(_.value),
        false
      )
    )

    // Checked with startsWith, so any namespace beginning with _freetags is refused, not only the
    // exact name.
    if (inputTaxo.namespace.isEmpty)
      Failure(BadRequestError("A taxonomy with no namespace cannot be imported"))
    else if (inputTaxo.namespace.startsWith("_freetags"))
      Failure(BadRequestError("Namespace _freetags is restricted for TheHive"))
    else if (taxonomySrv.startTraversal.alreadyImported(inputTaxo.namespace))
      // For a namespace that already exists, tags equal to stored ones are skipped and the rest go
      // to updateOrCreateTag. If toTry gives a Failure, the update is not reached.
      for {
        taxonomy     <- taxonomySrv.get(EntityIdOrName(inputTaxo.namespace)).getOrFail("Taxonomy")
        existingTags = taxonomySrv.get(taxonomy).tags.toSeq
        _ <- allTags.toTry { tag =>
          if (existingTags.contains(tag)) Success(())
          else taxonomySrv.updateOrCreateTag(taxonomy, tag)
        }
        updatedTaxo <- taxonomySrv.update(taxonomy, inputTaxo.toTaxonomy)
      } yield updatedTaxo
    else
      for {
        // Tags are created before the taxonomy because taxonomySrv.create takes the tag entities.
        tagsEntities  <- allTags.toTry(tag => tagSrv.create(tag))
        richTaxonomy  <- taxonomySrv.create(inputTaxo.toTaxonomy, tagsEntities)
      } yield richTaxonomy
  }

  @SuppressWarnings(Array("org.wartremover.warts.Any")) // Json.parse().as[] generate Any
  private def parseMachineTag(str: String, name: String): InputTaxonomy =
    try Json.parse(str).as[InputTaxonomy]
    catch {
      // The original error is kept as the cause, and the message names the file.
      case NonFatal(e) => throw BadRequestError(s"File $name does not comply with the MISP taxonomy formatting", e)
    }

}
