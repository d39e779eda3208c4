/*
 * Exposes tags to the query language and to get, update and delete actions, all scoped to the
 * current organisation. A tag is usable if it is one of the organisation's free tags or belongs to
 * a taxonomy linked to that organisation. Reads go through usableTags while update and delete go
 * through freeTag, so taxonomy tags can be read but not changed here. The tagAutoComplete query
 * filters tags in memory by the prefixes of a TagHint.
 */
package org.cyvetra.thehive.controllers.v1

import org.cyvetra.scalligraph.auth.AuthContext
import org.cyvetra.scalligraph.controllers._
import org.cyvetra.scalligraph.models.{Database, Entity}
import org.cyvetra.scalligraph.query.{ParamQuery, PublicProperties, Query, RangeQuery}
import org.cyvetra.scalligraph.traversal.{Graph, Traversal}
import org.cyvetra.scalligraph.{EntityIdOrName, EntityIdOrNameQueryParam}
import org.cyvetra.thehive.CapabilityEndpoint
import org.cyvetra.thehive.controllers.v1.Conversion._
import org.cyvetra.thehive.dto.v1.{InputUpdateTag, OutputTag}
import org.cyvetra.thehive.endpoints.v1.TagEndpoints
import org.cyvetra.thehive.models._
import org.cyvetra.thehive.services._
import org.scalactic.Accumulation._

/** The hints of the tag auto-completion: what the tags start with */
case class TagHint(namespace: Option[String], predicate: Option[String], value: Option[String], freeTag: Option[String], limit: Option[Long])

/**
 * Every hint field is optional; withGood gathers the errors of all five fields before building the
 * hint, so several bad fields are reported together.
 */
object TagHint {
  implicit val parser: FieldsParser[TagHint] = FieldsParser[TagHint]("TagHint") {
    case (path, field) =>
      withGood(
        FieldsParser.string.optional.on("namespace")(path, field),
        FieldsParser.string.optional.on("predicate")(path, field),
        FieldsParser.string.optional.on("value")(path, field),
        FieldsParser.string.optional.on("freeTag")(path, field),
        FieldsParser.long.optional.on("limit")(path, field)
      )(TagHint.apply)
  }
}

/** The tags: the free tags of the organisations, and through the taxonomies, the tags of the taxonomies */
class TagCtrl(
    withEndpoint: CapabilityEndpoint,
    properties: Properties,
    db: Database,
    tagSrv: TagSrv,
    organisationSrv: OrganisationSrv
) extends BaseCtrl
    with QueryableCtrl
    with TheHiveOpsNoDeps {

  /**
   * Lazy because the listed actions are vals initialised later in the class body.
   */
  override lazy val actions: Seq[ActionWrapper[_, _]] = Seq(get, update, delete)

  /** The free tags of the current organisation */
  private def freeTags(implicit graph: Graph, authContext: AuthContext): Traversal.V[Tag] =
    tagSrv.startTraversal.freetags(organisationSrv.currentId)

  /** The tags that the current organisation may use: its free tags and those of its taxonomies */
  private def usableTags(implicit graph: Graph, authContext: AuthContext): Traversal.V[Tag] =
    // A tag passes if either branch matches: it is a free tag of the current organisation, or its
    // taxonomy is linked to that organisation.
    tagSrv.startTraversal.filter(_.or(_.freetags(organisationSrv.currentId), _.taxonomy.organisations.current))

  override val entityName: String                 = "tag"
  override val publicProperties: PublicProperties = properties.tag
  /**
   * listTag starts from free tags only, so taxonomy tags are reachable through getTag but not
   * through this listing.
   */
  override val initialQuery: Query                = Query.init[Traversal.V[Tag]]("listTag", (graph, authContext) => freeTags(graph, authContext))
  override val getQuery: ParamQuery[EntityIdOrNameQueryParam] =
    // An id is searched among usable tags; a name always yields an empty traversal.
    Query.initWithParam[EntityIdOrNameQueryParam, Traversal.V[Tag]](
      "getTag",
      (param, graph, authContext) => param.idOrName.fold(usableTags(graph, authContext).getByIds(_), _ => usableTags(graph, authContext).empty)
    )
  override def pageQuery: ParamQuery[_] =
    Query.page[OutputParam, Traversal.V[Tag]] {
      // No extra data is rendered per tag; the total is counted only when total is requested.
      case OutputParam(from, to, extraData) => RangeQuery(from, to, extraData.contains("total"))((traversal, _) => traversal)
    }
  override val outputQuery: Query = Query.output[Tag with Entity]
  override def extraQueries: Seq[ParamQuery[_]] =
    Seq(
      Query.init[Traversal.V[Tag]]("freetags", (graph, authContext) => freeTags(graph, authContext)),
      Query.init[Long]("countFreetags", (graph, authContext) => freeTags(graph, authContext).getCount()),
      Query.initWithParam[TagHint, Seq[String]]("tagAutoComplete", (hint, graph, authContext) => autoComplete(hint)(graph, authContext))
    )

  private def autoComplete(hint: TagHint)(implicit graph: Graph, authContext: AuthContext): Seq[String] = {
    // With a freeTag hint only the organisation's free tags are searched, matched on their
    // predicate. Without it, the search covers usable tags minus free tags, that is taxonomy tags
    // only. An absent hint passes every tag because forall on None is true, and a value hint
    // rejects tags without a value. Example: namespace ma with limit 2 over taxonomy tags in
    // namespaces ma, ma and mb keeps the two ma tags, deduplicated and sorted by their string
    // form.
    val tags = hint.freeTag.fold(usableTags.filterNot(_.freetags(organisationSrv.currentId)).toSeq)(_ => freeTags.toSeq)
    tags
      .filter(t => hint.freeTag.forall(t.predicate.startsWith))
      .filter(t => hint.namespace.forall(t.namespace.startsWith))
      .filter(t => hint.predicate.forall(t.predicate.startsWith))
      .filter(t => hint.value.forall(v => t.value.exists(_.startsWith(v))))
      .map(_.toString)
      .distinct
      .sorted
      .take(hint.limit.fold(Int.MaxValue)(_.toInt))
  }

  val get: AuthCallableAction[EntityIdOrName, OutputTag] =
    withEndpoint(TagEndpoints.get)
      .authRoTransaction(db) { implicit request => implicit graph =>
        // A name gives an empty traversal, so getOrFail reports the tag as not found.
        request.body.fold(usableTags.getByIds(_), _ => usableTags.empty).getOrFail("Tag").map(_.toOutput)
      }

  /** Only the free tags of the current organisation can be changed or deleted */
  private def freeTag(idOrName: EntityIdOrName)(implicit graph: Graph, authContext: AuthContext): Traversal.V[Tag] =
    // Unlike get, a name is matched against the predicate of the organisation's free tags.
    idOrName.fold(freeTags.getByIds(_), freeTags.has(_.predicate, _))

  val update: AuthCallableAction[(EntityIdOrName, InputUpdateTag), Unit] =
    withEndpoint(TagEndpoints.update)
      .authTransaction(db) { implicit request => implicit graph =>
        val (idOrName, patch) = request.body
        for {
          // Resolving among free tags first makes a taxonomy tag fail here before any change is
          // attempted.
          tag <- freeTag(idOrName).getOrFail("Tag")
          _   <- tagSrv.update(tagSrv.get(tag), modelUpdater.fromPatch(patch))
        } yield ()
      }

  val delete: AuthCallableAction[EntityIdOrName, Unit] =
    withEndpoint(TagEndpoints.delete)
      .authTransaction(db) { implicit request => implicit graph =>
        freeTag(request.body).getOrFail("Tag").flatMap(tagSrv.delete).map(_ => ())
      }

  /**
   * Only predicate, description and colour can be patched; this val is read only when an action
   * runs, after construction, so it is set by then.
   */
  private val modelUpdater: ModelUpdater[Tag, InputUpdateTag] =
    ModelUpdaterBuilder[Tag, InputUpdateTag](Tag.model)
      .withUpdateField(_.predicate.map(_.value), _.predicate)
      .withUpdateField(_.description.map(_.value), _.description)
      .withUpdateField(_.colour.map(_.value), _.colour)
      .build
}
