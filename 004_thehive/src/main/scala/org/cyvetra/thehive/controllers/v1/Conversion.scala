package org.cyvetra.thehive.controllers.v1

import io.scalaland.chimney.dsl._
import org.cyvetra.scalligraph.controllers.Renderer
import org.cyvetra.scalligraph.EntityId
import org.cyvetra.scalligraph.models.Entity
import org.cyvetra.scalligraph.traversal.TraversalOps
import org.cyvetra.thehive.dto.v1._
import org.cyvetra.thehive.models._
import play.api.libs.json.{JsObject, JsValue, Json}

/**
 * Between the models and the DTOs of the v1 API: the renderers of the outputs (implicit
 * Renderer.Aux, for `Query.output`, `toOutput` and `toJson`) and the operations that build models
 * from the inputs (`toCase`, `toTask`…) or inputs from models, for the exports.
 */
object Conversion extends TraversalOps {

  implicit class RendererOps[V, O](v: V)(implicit renderer: Renderer.Aux[V, O]) {
    def toJson: JsValue = renderer.toOutput(v).content
    def toOutput: O     = renderer.toValue(v)
  }

  // Cases, tasks, logs, shares, case templates, custom fields, tags and taxonomies

  // Alerts, observables, observable types, attachments, procedures and patterns

  // Users, organisations, profiles, dashboards, audits and the describe API

  /** The avatar of a user, as the path of its endpoint */
  private def userAvatarPath(userId: EntityId, avatar: Option[String]): Option[String] = avatar.map(a => s"api/v1/user/$userId/avatar/$a")

  /** A user alone: no profile, permissions nor organisation */
  implicit val userOutput: Renderer.Aux[User with Entity, OutputUser] =
    Renderer.toJson[User with Entity, OutputUser](user =>
      OutputUser(
        _id = user._id.toString,
        _createdBy = user._createdBy,
        _updatedBy = user._updatedBy,
        _createdAt = user._createdAt,
        _updatedAt = user._updatedAt,
        login = user.login,
        name = user.name,
        email = user.email,
        hasKey = user.apikey.isDefined,
        hasPassword = user.password.isDefined,
        hasMFA = user.totpSecret.isDefined,
        locked = user.locked,
        profile = "",
        permissions = Set.empty,
        organisation = "",
        avatar = userAvatarPath(user._id, user.avatar),
        `type` = user.`type`.toString
      )
    )

  /** A user with its profile and permissions in one organisation */
  implicit val richUserOutput: Renderer.Aux[RichUser, OutputUser] =
    Renderer.toJson[RichUser, OutputUser](richUser =>
      richUser
        .user
        .toOutput
        .copy(
          profile = richUser.profile,
          permissions = richUser.permissions,
          organisation = richUser.organisation,
          avatar = userAvatarPath(richUser._id, richUser.avatar)
        )
    )

  /** A user with its profile in one organisation and all its organisations */
  implicit val userWithOrganisationsOutput: Renderer.Aux[UserWithOrganisations, OutputUser] =
    Renderer.toJson[UserWithOrganisations, OutputUser](u =>
      u.richUser
        .toOutput
        .copy(
          organisations = u.organisations.map { case (organisation, profile) => OutputUserOrganisation(organisation, profile, u.defaultOrganisation.contains(organisation)) },
          defaultOrganisation = u.defaultOrganisation
        )
    )

  implicit val userWithExtraDataOutput: Renderer.Aux[(UserWithOrganisations, JsObject), OutputUser] =
    Renderer.toJson[(UserWithOrganisations, JsObject), OutputUser] { case (u, extraData) => u.toOutput.copy(extraData = extraData) }

  implicit val organisationOutput: Renderer.Aux[Organisation with Entity, OutputOrganisation] =
    Renderer.toJson[Organisation with Entity, OutputOrganisation](organisation =>
      OutputOrganisation(
        _id = organisation._id.toString,
        _type = "Organisation",
        _createdBy = organisation._createdBy,
        _updatedBy = organisation._updatedBy,
        _createdAt = organisation._createdAt,
        _updatedAt = organisation._updatedAt,
        name = organisation.name,
        description = organisation.description,
        taskRule = organisation.taskRule,
        observableRule = organisation.observableRule,
        locked = organisation.locked
      )
    )

  /** An organisation with the organisations it is linked to (the link types are those of its own links) */
  implicit val richOrganisationOutput: Renderer.Aux[RichOrganisation, OutputOrganisation] =
    Renderer.toJson[RichOrganisation, OutputOrganisation](richOrganisation =>
      richOrganisation
        .organisation
        .toOutput
        .copy(links = richOrganisation.links.map(link => OutputOrganisationLink(link.name, "default", "default")))
    )

  implicit val organisationWithExtraDataOutput: Renderer.Aux[(RichOrganisation, JsObject), OutputOrganisation] =
    Renderer.toJson[(RichOrganisation, JsObject), OutputOrganisation] { case (o, extraData) => o.toOutput.copy(extraData = extraData) }

  implicit val profileOutput: Renderer.Aux[Profile with Entity, OutputProfile] =
    Renderer.toJson[Profile with Entity, OutputProfile](profile =>
      OutputProfile(
        _id = profile._id.toString,
        _type = "Profile",
        _createdBy = profile._createdBy,
        _updatedBy = profile._updatedBy,
        _createdAt = profile._createdAt,
        _updatedAt = profile._updatedAt,
        name = profile.name,
        permissions = profile.permissions.toSeq.sorted,
        editable = profile.isEditable,
        isAdmin = profile.`type` == ProfileType.Admin,
        `type` = profile.`type`.toString
      )
    )

  implicit val dashboardOutput: Renderer.Aux[RichDashboard, OutputDashboard] =
    Renderer.toJson[RichDashboard, OutputDashboard](dashboard =>
      OutputDashboard(
        _id = dashboard._id.toString,
        _type = "Dashboard",
        _createdBy = dashboard._createdBy,
        _updatedBy = dashboard._updatedBy,
        _createdAt = dashboard._createdAt,
        _updatedAt = dashboard._updatedAt,
        title = dashboard.title,
        group = Some(dashboard.group),
        description = dashboard.description,
        status = if (dashboard.organisationShares.nonEmpty) "Shared" else "Private",
        definition = dashboard.definition,
        writable = dashboard.writable,
        version = dashboard.version
      )
    )

  /** An audit without the objects it is about (see EntityRenderer for those) */
  implicit val auditOutput: Renderer.Aux[Audit with Entity, OutputAudit] =
    Renderer.toJson[Audit with Entity, OutputAudit](audit =>
      OutputAudit(
        _id = audit._id.toString,
        _createdBy = audit._createdBy,
        _createdAt = audit._createdAt,
        _type = "Audit",
        operation = audit.action,
        details = audit.details.flatMap(d => Json.parse(d).asOpt[JsObject]).getOrElse(JsObject.empty),
        rootId = audit.contextId.orElse(audit.objectId).fold("")(_.toString),
        objectId = audit.objectId.map(_.toString),
        objectType = audit.objectType,
        requestId = audit.requestId,
        mainAction = audit.mainAction
      )
    )

  implicit class InputCreateProfileOps(input: InputCreateProfile) {
    def toProfile: Profile = {
      val permissions = input.permissions.map(_.value: String)
      Profile(input.name.value, permissions, input.`type`.fold(Profile.inferType(permissions))(t => ProfileType.withName(t.toString)))
    }
  }

  implicit class InputCreateDashboardOps(input: InputCreateDashboard) {
    def toDashboard: Dashboard =
      Dashboard(input.title.value, input.group.fold("default")(_.value), input.description.value, input.definition, input.version.getOrElse(1))
  }

  // Comments, pages, timelines, statuses, list views, branding, SLA rules and reports

}
