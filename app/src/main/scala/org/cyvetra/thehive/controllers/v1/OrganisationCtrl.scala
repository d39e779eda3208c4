/*
 * HTTP actions and query definitions for organisations: creation, reading, update, avatar
 * download, linking (single and bulk), unlinking, and listing links and sharing profiles. Reads go
 * through visibleOrganisations, which widens to every organisation for the administration one.
 * Writes go through organisationSrv inside a transaction, and most writes refuse to touch the
 * administration organisation through notAdmin. A link is two directed edges, each carrying its
 * own linkType. setLink writes one edge, linkOrganisations writes both and audits, and
 * unlinkOrganisations removes both. Sharing profiles are read from configuration once and checked
 * against by name.
 */
package org.cyvetra.thehive.controllers.v1

import org.cyvetra.scalligraph.auth.AuthContext
import org.cyvetra.scalligraph.controllers.{ActionWrapper, AuthCallableAction, BaseCtrl, FFile}
import org.cyvetra.scalligraph.models.{Database, Entity}
import org.cyvetra.scalligraph.query.{ParamQuery, PublicProperties, Query, RangeQuery}
import org.cyvetra.scalligraph.traversal.{Graph, Traversal}
import org.cyvetra.scalligraph.{BadRequestError, EntityIdOrName, EntityIdOrNameQueryParam, NotFoundError, RichSeq}
import org.cyvetra.thehive.CapabilityEndpoint
import org.cyvetra.thehive.controllers.v1.Conversion._
import org.cyvetra.thehive.dto.v1._
import org.cyvetra.thehive.endpoints.v1.OrganisationEndpoints
import org.cyvetra.thehive.models._
import org.cyvetra.thehive.services._
import org.cyvetra.thehive.services.audits.AuditSrv
import play.api.Configuration
import play.api.libs.json.{JsNumber, JsValue, Json}

import scala.jdk.CollectionConverters._
import scala.util.{Failure, Success, Try}

/**
 * The organisations. The administration organisation sees and manages them all; another sees
 * itself and the organisations it is linked to. A link goes both ways, each with its sharing
 * profile (`linkType`): the one of the link from the organisation to the other, and the one back.
 */
class OrganisationCtrl(
    withEndpoint: CapabilityEndpoint,
    properties: Properties,
    db: Database,
    organisationSrv: OrganisationSrv,
    attachmentSrv: AttachmentSrv,
    auditSrv: AuditSrv,
    configuration: Configuration
) extends BaseCtrl
    with QueryableCtrl
    with BaseRenderer[Organisation]
    with TheHiveOpsNoDeps {

  override lazy val actions: Seq[ActionWrapper[_, _]] =
    Seq(create, get, update, avatar, link, bulkLink, unlink, listLinks, listSharingProfiles)

  override val entityName: String = "organisation"
  override val initialQuery: Query =
    // Listing starts from the organisations visible to the caller, so a non-administration caller
    // can't reach unlinked organisations.
    Query.init[Traversal.V[Organisation]]("listOrganisation", (graph, authContext) => visibleOrganisations(graph, authContext))
  override def pageQuery: ParamQuery[_] =
    Query.page[OutputParam, Traversal.V[Organisation]] {
      case OutputParam(from, to, extraData) =>
        // Each organisation is paired with its renderer output. "total" is taken out of extraData
        // because the range query consumes it for the count. For example, {total, userCount} gives
        // the count and a userCount per organisation.
        RangeQuery[Traversal.V[Organisation]](from, to, extraData.contains("total"))((traversal: Traversal.V[Organisation], _: AuthContext) =>
          traversal
            .project(_.by(_.richOrganisation).by(organisationRenderer(extraData - "total")))
        )
    }
  override val outputQuery: Query = Query.output[RichOrganisation, Traversal.V[Organisation]](_.richOrganisation)
  /**
   * An organisation that is missing, or not visible to the caller, gives an empty result.
   */
  override val getQuery: ParamQuery[EntityIdOrNameQueryParam] = Query.initWithParam[EntityIdOrNameQueryParam, Traversal.V[Organisation]](
    "getOrganisation",
    (param, graph, authContext) => visibleOrganisations(graph, authContext).get(param.idOrName)
  )
  override val publicProperties: PublicProperties = properties.organisation
  override def extraQueries: Seq[ParamQuery[_]] =
    Seq(
      Query[Traversal.V[Organisation], Traversal.V[User]]("users", (traversal, _) => traversal.users),
      Query[Traversal.V[Organisation], Traversal.V[CaseTemplate]]("caseTemplates", (traversal, _) => traversal.caseTemplates),
      Query[Traversal.V[Organisation], Traversal.V[Alert]]("alerts", (traversal, authContext) => traversal.alerts.visible(authContext)),
      Query[Traversal.V[Organisation], Traversal.V[Attachment]]("attachments", (traversal, _) => traversal.attachments),
      Query[Traversal.V[Organisation], Traversal.V[Organisation]]("visible", (traversal, authContext) => traversal.filter(_.or(_.current(authContext), _.links.current(authContext))))
    )

  /**
   * The extra key "userCount" adds the number of users of each organisation as a JSON number.
   */
  def organisationRenderer(extraData: Set[String]): Traversal.V[Organisation] => JsTraversal = { implicit traversal =>
    baseRenderer(
      extraData,
      traversal,
      { case (f, "userCount") => addData("userCount", f)(_.users.count.domainMap(c => JsNumber(c): JsValue)) }
    )
  }

  private def isAdmin(implicit graph: Graph, authContext: AuthContext): Boolean = organisationSrv.current.isAdmin

  /** All the organisations from the administration, else the current one and its links */
  private def visibleOrganisations(implicit graph: Graph, authContext: AuthContext): Traversal.V[Organisation] =
    if (isAdmin) organisationSrv.startTraversal else organisationSrv.startTraversal.visibleOrganisations

  /**
   * Reloads the organisation as a rich organisation for the response, failing if it can no longer
   * be found.
   */
  private def output(organisation: Organisation with Entity)(implicit graph: Graph): Try[OutputOrganisation] =
    organisationSrv.get(organisation).richOrganisation.getOrFail("Organisation").map(_.toOutput)

  /** The sharing profiles of the setting `sharingProfiles` */
  lazy val sharingProfiles: Seq[OutputSharingProfile] =
    // This is read on first use only, and every entry must have all seven keys; a missing key, or
    // a missing sharingProfiles list, makes the typesafe config throw at that first use.
    configuration.underlying.getConfigList("sharingProfiles").asScala.toSeq.map { c =>
      OutputSharingProfile(
        c.getString("name"),
        c.getString("description"),
        c.getBoolean("autoShare"),
        c.getBoolean("editable"),
        c.getString("permissionProfile"),
        c.getString("taskRule"),
        c.getString("observableRule")
      )
    }

  private def checkSharingProfile(name: String): Try[String] =
    // The name must match a configured profile exactly, including case.
    if (sharingProfiles.exists(_.name == name)) Success(name) else Failure(BadRequestError(s"Sharing profile $name not found"))

  private def notAdmin(organisation: Organisation with Entity): Try[Organisation with Entity] =
    // The administration organisation is recognised by its name.
    if (organisation.name == Organisation.administration.name) Failure(BadRequestError("The administration organisation can't be changed"))
    else Success(organisation)

  val create: AuthCallableAction[InputCreateOrganisation, OutputOrganisation] =
    withEndpoint(OrganisationEndpoints.create)
      .authTransaction(db) { implicit request => implicit graph =>
        val input = request.body
        for {
          // An absent rule becomes manual at creation.
          taskRule       <- checkRule(input.taskRule.map(_.value))
          observableRule <- checkRule(input.observableRule.map(_.value))
          // A new organisation always starts unlocked.
          created        <- organisationSrv.create(Organisation(input.name.value, input.description.value, locked = false, taskRule, observableRule))
          // The avatar is optional. Its file name defaults to "avatar" and its content type to
          // image/jpeg, and a failure to store it fails the whole creation.
          _ <- input.avatar.fold[Try[Any]](Success(())) { part =>
            organisationSrv.createAttachment(
              created,
              FFile(part.fileName.getOrElse("avatar"), part.body.toPath, part.contentType.fold("image/jpeg")(_.toString)),
              canRename = true
            )
          }
          out <- output(created)
        } yield out
      }

  /** The rule of sharing of the tasks or the observables: manual, or a sharing profile */
  private def checkRule(rule: Option[String]): Try[String] =
    rule.fold[Try[String]](Success(Share.manual)) {
      // manual and autoShare are accepted as they are. Any other value must be a configured
      // sharing profile, so "default" passes only if configuration defines it.
      case r if r == Share.manual || r == Share.autoShare => Success(r)
      case r                                               => checkSharingProfile(r)
    }

  val get: AuthCallableAction[EntityIdOrName, OutputOrganisation] =
    withEndpoint(OrganisationEndpoints.get)
      .authRoTransaction(db) { implicit request => implicit graph =>
        // An organisation the caller can't see fails as not found.
        visibleOrganisations.get(request.body).richOrganisation.getOrFail("Organisation").map(_.toOutput)
      }

  val update: AuthCallableAction[(EntityIdOrName, InputUpdateOrganisation), Unit] =
    withEndpoint(OrganisationEndpoints.update)
      .authTransaction(db) { implicit request => implicit graph =>
        val (organisationId, input) = request.body
        for {
          // The administration organisation can't be updated.
          organisation <- organisationSrv.getOrFail(organisationId).flatMap(notAdmin)
          _ <- input.name.fold[Try[Unit]](Success(())) { name =>
            // A rename to a name held by another organisation is refused, while keeping the
            // current name passes.
            if (name.value != organisation.name && organisationSrv.getByName(name.value).exists()) Failure(BadRequestError(s"Organisation ${name.value} already exists"))
            else Success(())
          }
          // Here an absent rule means no change, unlike creation, where it becomes manual.
          taskRule       <- input.taskRule.fold[Try[Option[String]]](Success(None))(r => checkRule(Some(r.value)).map(Some(_)))
          observableRule <- input.observableRule.fold[Try[Option[String]]](Success(None))(r => checkRule(Some(r.value)).map(Some(_)))
          // These writes run only after all the checks above succeed, so an invalid name or rule
          // writes nothing.
          _ = input.name.foreach(n => organisationSrv.get(organisation).update(_.name, n.value).iterate())
          _ = input.description.foreach(d => organisationSrv.get(organisation).update(_.description, d.value).iterate())
          _ = input.locked.foreach(l => organisationSrv.get(organisation).update(_.locked, l).iterate())
          _ = taskRule.foreach(r => organisationSrv.get(organisation).update(_.taskRule, r).iterate())
          _ = observableRule.foreach(r => organisationSrv.get(organisation).update(_.observableRule, r).iterate())
          // The update mark is set even when the input changes no field.
          _ = organisationSrv.get(organisation).markUpdated.iterate()
          // The audit records the requested values, with the rules as accepted by checkRule.
          _ <- auditSrv.organisation.update(
            organisation,
            Json.obj(
              "name"           -> input.name.map(_.value),
              "description"    -> input.description.map(_.value),
              "locked"         -> input.locked,
              "taskRule"       -> taskRule,
              "observableRule" -> observableRule
            )
          )
        } yield ()
      }

  /** An attachment of the organisation, by its hash */
  val avatar: AuthCallableAction[(EntityIdOrName, String, Option[String]), OutputAttachmentContent] =
    withEndpoint(OrganisationEndpoints.avatar)
      .authRoTransaction(db) { implicit request => implicit graph =>
        val (organisationId, hash, eTag) = request.body
        // The attachments of a visible organisation are searched for one with a hash whose text
        // equals the requested hash; no match gives a NotFoundError.
        visibleOrganisations
          .get(organisationId)
          .attachments
          .toSeq
          .find(_.hashes.exists(_.toString == hash))
          .fold[Try[OutputAttachmentContent]](Failure(NotFoundError(s"Avatar $hash not found"))) { attachment =>
            Success(
              if (eTag.contains(hash)) OutputAttachmentContent.NotModified
              else OutputAttachmentContent.Found(attachmentSrv.source(attachment), attachment.contentType, attachment.size, Some(hash))
            )
          }
      }

  /** Links the organisations, or changes the sharing profiles of their link */
  private def linkOrganisations(from: Organisation with Entity, to: Organisation with Entity, linkType: String, otherLinkType: String)(implicit
      graph: Graph,
      authContext: AuthContext
  ): Try[Unit] =
    for {
      // Self-links are refused, and both profiles are checked before either edge is written.
      _ <- if (from._id == to._id) Failure(BadRequestError("An organisation can't be linked to itself")) else Success(())
      _ <- checkSharingProfile(linkType)
      _ <- checkSharingProfile(otherLinkType)
      // For A to B with "default" and "x", the edge from A to B gets "default" and the edge from B
      // to A gets "x".
      _ <- setLink(from, to, linkType)
      _ <- setLink(to, from, otherLinkType)
      // The audit is written on the source organisation only.
      _ <- auditSrv.organisation.update(from, Json.obj("link" -> to.name, "linkType" -> linkType, "otherLinkType" -> otherLinkType))
    } yield ()

  private def setLink(from: Organisation with Entity, to: Organisation with Entity, linkType: String)(implicit
      graph: Graph,
      authContext: AuthContext
  ): Try[Unit] = {
    // If an edge from from to to already exists, only its linkType changes; otherwise one is
    // created, so linking twice changes the profile without adding a second edge.
    val edges = organisationSrv.get(from).outE[OrganisationOrganisation].filter(_.inV.hasId(to._id))
    if (edges.exists()) Try(organisationSrv.get(from).outE[OrganisationOrganisation].filter(_.inV.hasId(to._id)).update(_.linkType, linkType).iterate())
    else organisationSrv.organisationOrganisationSrv.create(OrganisationOrganisation(linkType), from, to).map(_ => ())
  }

  private def unlinkOrganisations(from: Organisation with Entity, to: Organisation with Entity)(implicit graph: Graph, authContext: AuthContext): Try[Unit] = {
    // Both directions are removed even if only one exists, then the unlink is audited on the
    // source organisation.
    organisationSrv.get(from).outE[OrganisationOrganisation].filter(_.inV.hasId(to._id)).remove()
    organisationSrv.get(to).outE[OrganisationOrganisation].filter(_.inV.hasId(from._id)).remove()
    auditSrv.organisation.update(from, Json.obj("unlink" -> to.name))
  }

  val link: AuthCallableAction[(EntityIdOrName, EntityIdOrName, Option[InputOrganisationLink]), Unit] =
    withEndpoint(OrganisationEndpoints.link)
      .authTransaction(db) { implicit request => implicit graph =>
        val (fromId, toId, input) = request.body
        for {
          // Neither end may be the administration organisation.
          from <- organisationSrv.getOrFail(fromId).flatMap(notAdmin)
          to   <- organisationSrv.getOrFail(toId).flatMap(notAdmin)
          // A missing input or linkType falls back to "default", which must then be a configured
          // profile.
          _ <- linkOrganisations(
            from,
            to,
            input.flatMap(_.linkType).fold("default")(_.value),
            input.flatMap(_.otherLinkType).fold("default")(_.value)
          )
        } yield ()
      }

  /** The organisation is linked to those of the list and to no other */
  val bulkLink: AuthCallableAction[(EntityIdOrName, InputOrganisationBulkLink), Unit] =
    withEndpoint(OrganisationEndpoints.bulkLink)
      .authTransaction(db) { implicit request => implicit graph =>
        val (fromId, input) = request.body
        for {
          from    <- organisationSrv.getOrFail(fromId).flatMap(notAdmin)
          // Every target must exist and not be the administration organisation before any link
          // changes.
          targets <- input.organisations.toTry(name => organisationSrv.getOrFail(EntityIdOrName(name.value)).flatMap(notAdmin))
          // With existing links to A and B and a list of B and C: A is unlinked, B gets the given
          // profiles, and C is linked. An empty list removes every link.
          _       <- organisationSrv.get(from).links.toSeq.filterNot(o => targets.exists(_._id == o._id)).toTry(unlinkOrganisations(from, _))
          _ <- targets.toTry(
            linkOrganisations(from, _, input.linkType.fold("default")(_.value), input.otherLinkType.fold("default")(_.value))
          )
        } yield ()
      }

  val unlink: AuthCallableAction[(EntityIdOrName, EntityIdOrName), Unit] =
    withEndpoint(OrganisationEndpoints.unlink)
      .authTransaction(db) { implicit request => implicit graph =>
        val (fromId, toId) = request.body
        for {
          // Unlike link, this doesn't refuse the administration organisation; it needs only both
          // organisations and an existing link.
          from <- organisationSrv.getOrFail(fromId)
          to   <- organisationSrv.getOrFail(toId)
          _    <- if (organisationSrv.get(from).links.hasId(to._id).exists()) Success(()) else Failure(NotFoundError(s"${from.name} is not linked to ${to.name}"))
          _    <- unlinkOrganisations(from, to)
        } yield ()
      }

  val listLinks: AuthCallableAction[EntityIdOrName, Seq[OutputOrganisationLink]] =
    withEndpoint(OrganisationEndpoints.listLinks)
      .authRoTransaction(db) { implicit request => implicit graph =>
        // The organisation must be visible to the caller; each outgoing edge is paired with the
        // organisation it leads to.
        visibleOrganisations.get(request.body).getOrFail("Organisation").map { organisation =>
          organisationSrv
            .get(organisation)
            .outE[OrganisationOrganisation]
            .project(_.by.by(_.inV.v[Organisation]))
            .toSeq
            .map {
              case (link, other) =>
                // This is the profile of the edge back; when there is none, the outgoing profile
                // is reported for both directions.
                val otherLinkType = organisationSrv.get(other).outE[OrganisationOrganisation].filter(_.inV.hasId(organisation._id)).value(_.linkType).headOption()
                OutputOrganisationLink(other.name, link.linkType, otherLinkType.getOrElse(link.linkType))
            }
        }
      }

  val listSharingProfiles: AuthCallableAction[Unit, Seq[OutputSharingProfile]] =
    // This returns the configured profiles without checking any permission in the action itself.
    withEndpoint(OrganisationEndpoints.listSharingProfiles).auth(_ => Success(sharingProfiles))
}
