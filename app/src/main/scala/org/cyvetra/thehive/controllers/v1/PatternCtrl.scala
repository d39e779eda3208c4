/*
 * Serves the attack-pattern endpoints and plugs patterns into the generic query API through the
 * query fields that QueryableCtrl reads. The import action streams a MITRE ATT&CK document from an
 * uploaded file or a URL into a catalog, which is looked up or created first. The other actions
 * read one pattern, delete a pattern that no procedure links to, and list the distinct patterns
 * reached from a visible case through its procedures. Every pattern returned by the queries and
 * actions is rendered with richPattern(withParent = true). Reads run in read-only transactions and
 * the delete runs in a read-write one.
 */
package org.cyvetra.thehive.controllers.v1

import org.apache.pekko.stream.IOResult
import org.apache.pekko.stream.scaladsl.{FileIO, Source, StreamConverters}
import org.apache.pekko.util.ByteString
import org.cyvetra.scalligraph.controllers.{ActionWrapper, AuthAction, AuthCallableAction, BaseCtrl}
import org.cyvetra.scalligraph.models.{Database, Entity}
import org.cyvetra.scalligraph.query.{ParamQuery, PublicProperties, Query, RangeQuery}
import org.cyvetra.scalligraph.traversal.Traversal
import org.cyvetra.scalligraph.{BadRequestError, EntityIdOrName, EntityIdOrNameQueryParam}
import org.cyvetra.thehive.CapabilityEndpoint
import org.cyvetra.thehive.controllers.v1.Conversion._
import org.cyvetra.thehive.dto.v1.{InputPatternImportMitre, OutputPattern}
import org.cyvetra.thehive.endpoints.v1.PatternEndpoints
import org.cyvetra.thehive.models.{CatalogOfPattern, Pattern, RichPattern}
import org.cyvetra.thehive.services.ttp.MitreImporter
import org.cyvetra.thehive.services.{CaseSrv, CatalogOfPatternSrv, PatternSrv, TheHiveOpsNoDeps}
import play.api.libs.json.{JsObject, Json}

import java.net.URL
import scala.concurrent.{ExecutionContext, Future}
import scala.util.{Failure, Success}

/** The attack patterns (MITRE ATT&CK techniques), imported in their catalogs */
class PatternCtrl(
    withEndpoint: CapabilityEndpoint,
    properties: Properties,
    db: Database,
    patternSrv: PatternSrv,
    caseSrv: CaseSrv,
    catalogOfPatternSrv: CatalogOfPatternSrv,
    mitreImporter: MitreImporter,
    implicit val ec: ExecutionContext
) extends BaseCtrl
    with QueryableCtrl
    with TheHiveOpsNoDeps {

  /**
   * Lazy because the actions are vals declared further down; a strict val here would be built
   * before them and capture nulls.
   */
  override lazy val actions: Seq[ActionWrapper[_, _]] = Seq(importMitre, get, delete, getCasePatterns)

  override val entityName: String  = "pattern"
  override val initialQuery: Query = Query.init(patternSrv)
  /**
   * The total is counted only when extraData contains "total", and each pattern on the page is
   * enriched with its parent.
   */
  override def pageQuery: ParamQuery[_] =
    Query.page[OutputParam, Traversal.V[Pattern]] {
      case OutputParam(from, to, extraData) => RangeQuery(from, to, extraData.contains("total"))((traversal, _) => traversal.richPattern(withParent = true))
    }
  override val outputQuery: Query = Query.output[RichPattern, Traversal.V[Pattern]](_.richPattern(withParent = true))
  /**
   * The auth context is ignored, so a pattern is found by id or name with no visibility filter.
   */
  override val getQuery: ParamQuery[EntityIdOrNameQueryParam] = Query.initWithParam[EntityIdOrNameQueryParam, Traversal.V[Pattern]](
    "getPattern",
    (idOrNameParam, graph, _) => patternSrv.get(idOrNameParam.idOrName)(graph)
  )
  override val publicProperties: PublicProperties = properties.pattern

  /** Imports the techniques of a MITRE ATT&CK file (uploaded or at a URL) in the catalog, created if needed */
  val importMitre: AuthAction[InputPatternImportMitre, JsObject] =
    withEndpoint(PatternEndpoints.importMitre)
      .asyncAuth { implicit request =>
        val input = request.body
        // orElse gives the uploaded file precedence when both a file and a URL are sent.
        // fromInputStream takes a factory, so the URL is opened only when the stream is run by the
        // importer.
        val source: Option[Source[ByteString, Future[IOResult]]] =
          input.file.map(part => FileIO.fromPath(part.body.toPath)).orElse(input.url.map(url => StreamConverters.fromInputStream(() => new URL(url.value).openStream())))
        // With neither a file nor a URL, the request fails with BadRequestError before any
        // transaction starts.
        source.fold[Future[JsObject]](Future.failed(BadRequestError("A file or a URL is needed"))) { source =>
          Future
            .fromTry(db.tryTransaction { implicit graph =>
              catalogOfPatternSrv
                .get(EntityIdOrName(input.catalog.value))
                .headOption()
                .fold(catalogOfPatternSrv.createEntity(CatalogOfPattern(input.catalog.value, None, input.variant.map(_.value))))(Success(_))
            })
            .flatMap(catalog => mitreImporter.importFromSource(source, catalog))
            .map { result =>
              // For example, 40 imported techniques and 2 failures give {"success": 40, "errors":
              // [the two messages]}; with no failures the "errors" key is left out.
              if (result.errors.isEmpty) Json.obj("success" -> result.successes.size)
              else Json.obj("success" -> result.successes.size, "errors" -> result.errors.map(_.getMessage))
            }
        }
      }

  val get: AuthCallableAction[EntityIdOrName, OutputPattern] =
    withEndpoint(PatternEndpoints.get)
      .authRoTransaction(db) { implicit request => implicit graph =>
        patternSrv.get(request.body).richPattern(withParent = true).getOrFail("Pattern").map(_.toOutput)
      }

  /** A pattern that procedures use can't be deleted */
  val delete: AuthCallableAction[EntityIdOrName, Unit] =
    withEndpoint(PatternEndpoints.delete)
      .authTransaction(db) { implicit request => implicit graph =>
        // getOrFail fails the request when the id or name matches no pattern.
        patternSrv.getOrFail(request.body).flatMap { pattern =>
          // The procedures link is checked before deletion, so a pattern that any procedure uses
          // stays, and the error names its patternId.
          if (patternSrv.get(pattern).procedures.exists()) Failure(BadRequestError(s"Pattern ${pattern.patternId} is used by procedures"))
          else patternSrv.delete(pattern).map(_ => ())
        }
      }

  val getCasePatterns: AuthCallableAction[EntityIdOrName, Seq[OutputPattern]] =
    withEndpoint(PatternEndpoints.getCasePatterns)
      .authRoTransaction(db) { implicit request => implicit graph =>
        // The case must be visible to the user. dedup makes a pattern that several procedures of
        // the case share appear only once.
        caseSrv
          .get(request.body)
          .visible
          .getOrFail("Case")
          .map(caze => caseSrv.get(caze).procedure.pattern.dedup.richPattern(withParent = true).toSeq.map(_.toOutput))
      }
}
