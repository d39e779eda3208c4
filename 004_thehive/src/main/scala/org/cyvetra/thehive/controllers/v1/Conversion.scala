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

  implicit val alertStatusOutput: Renderer.Aux[AlertStatus with Entity, OutputAlertStatus] =
    Renderer.toJson[AlertStatus with Entity, OutputAlertStatus](status =>
      OutputAlertStatus(
        _id = status._id.toString,
        _type = "AlertStatus",
        _updatedAt = status._updatedAt,
        _updatedBy = status._updatedBy,
        _createdAt = status._createdAt,
        _createdBy = status._createdBy,
        value = status.value,
        stage = status.stage.entryName,
        order = Some(status.order),
        description = status.description,
        colour = Some(status.colour),
        hidden = status.hidden
      )
    )

  /** A status with the extra data of the page query */
  implicit val alertStatusWithExtraDataOutput: Renderer.Aux[(AlertStatus with Entity, JsObject), OutputAlertStatus] =
    Renderer.toJson[(AlertStatus with Entity, JsObject), OutputAlertStatus] {
      case (status, extraData) => status.toOutput.copy(extraData = extraData)
    }

  implicit class InputCreateAlertStatusOps(input: InputCreateAlertStatus) {
    def toAlertStatus: AlertStatus =
      AlertStatus(
        input.value.value,
        AlertStage.withName(input.stage.entryName),
        input.description.map(_.value),
        input.colour.fold("#000000")(_.value),
        input.order.getOrElse(0),
        input.hidden.getOrElse(false)
      )
  }

  implicit val caseStatusOutput: Renderer.Aux[CaseStatus with Entity, OutputCaseStatus] =
    Renderer.toJson[CaseStatus with Entity, OutputCaseStatus](status =>
      OutputCaseStatus(
        _id = status._id.toString,
        _type = "CaseStatus",
        _updatedAt = status._updatedAt,
        _updatedBy = status._updatedBy,
        _createdAt = status._createdAt,
        _createdBy = status._createdBy,
        value = status.value,
        stage = status.stage.entryName,
        order = Some(status.order),
        description = status.description,
        colour = Some(status.colour),
        hidden = status.hidden,
        requiresImpact = status.requiresImpact
      )
    )

  implicit val caseStatusWithExtraDataOutput: Renderer.Aux[(CaseStatus with Entity, JsObject), OutputCaseStatus] =
    Renderer.toJson[(CaseStatus with Entity, JsObject), OutputCaseStatus] {
      case (status, extraData) => status.toOutput.copy(extraData = extraData)
    }

  implicit class InputCreateCaseStatusOps(input: InputCreateCaseStatus) {
    def toCaseStatus: CaseStatus =
      CaseStatus(
        input.value.value,
        CaseStage.withName(input.stage.entryName),
        input.description.map(_.value),
        input.colour.fold("#000000")(_.value),
        input.order.getOrElse(0),
        input.hidden.getOrElse(false),
        input.requiresImpact.getOrElse(false)
      )
  }

  implicit val catalogOfPatternOutput: Renderer.Aux[CatalogOfPattern with Entity, OutputCatalogOfPattern] =
    Renderer.toJson[CatalogOfPattern with Entity, OutputCatalogOfPattern](catalog =>
      OutputCatalogOfPattern(
        _id = catalog._id.toString,
        _type = "CatalogOfPattern",
        createdBy = catalog._createdBy,
        createdAt = catalog._createdAt,
        updatedAt = catalog._updatedAt,
        name = catalog.name,
        description = catalog.description,
        variant = catalog.variant,
        extraData = JsObject.empty
      )
    )

  implicit val catalogOfPatternWithExtraDataOutput: Renderer.Aux[(CatalogOfPattern with Entity, JsObject), OutputCatalogOfPattern] =
    Renderer.toJson[(CatalogOfPattern with Entity, JsObject), OutputCatalogOfPattern] {
      case (catalog, extraData) => catalog.toOutput.copy(extraData = extraData)
    }

  implicit class InputCatalogOfPatternOps(input: InputCatalogOfPattern) {
    def toCatalog: CatalogOfPattern = CatalogOfPattern(input.name.value, input.description.map(_.value), input.variant.map(_.value))
  }

  implicit val commentOutput: Renderer.Aux[Comment with Entity, OutputComment] =
    Renderer.toJson[Comment with Entity, OutputComment](comment =>
      OutputComment(
        _id = comment._id.toString,
        _type = "Comment",
        createdBy = comment._createdBy,
        createdAt = comment._createdAt,
        updatedAt = comment._updatedAt,
        updatedBy = comment._updatedBy,
        message = comment.message,
        isEdited = comment._updatedAt.isDefined,
        extraData = JsObject.empty,
        external = comment.isExternal
      )
    )

  implicit val commentWithExtraDataOutput: Renderer.Aux[(Comment with Entity, JsObject), OutputComment] =
    Renderer.toJson[(Comment with Entity, JsObject), OutputComment] {
      case (comment, extraData) => comment.toOutput.copy(extraData = extraData)
    }

  implicit class InputCommentOps(input: InputComment) {

    /** A comment of the case, seen by the audience of the case (only its external part if the comment is external) */
    def toComment(caze: Case with Entity): Comment = {
      val (access, accessUsers) = caze.accessForEntity(input.external.getOrElse(false))
      Comment(
        message = input.message.value,
        entityId = caze._id,
        access = Some(access),
        accessUsers = accessUsers,
        organisationIds = caze.organisationIds,
        relatedEntityType = CommentEntityType.Case
      )
    }

    /** A comment of the alert, internal to the organisation of the alert */
    def toCommentFromAlert(alert: Alert with Entity): Comment =
      Comment(
        message = input.message.value,
        entityId = alert._id,
        organisationIds = Set(alert.organisationId),
        relatedEntityType = CommentEntityType.Alert
      )
  }

  implicit val customEventOutput: Renderer.Aux[CustomEvent with Entity, OutputCustomEvent] =
    Renderer.toJson[CustomEvent with Entity, OutputCustomEvent](event =>
      OutputCustomEvent(
        _id = event._id.toString,
        _type = "CustomEvent",
        _createdBy = event._createdBy,
        _updatedBy = event._updatedBy,
        _createdAt = event._createdAt,
        _updatedAt = event._updatedAt,
        date = event.date,
        endDate = event.endDate,
        title = event.title,
        description = event.description
      )
    )

  implicit class InputCustomEventOps(input: InputCustomEvent) {
    def toCustomEvent: CustomEvent = CustomEvent(input.date, input.endDate, input.title.value, input.description.map(_.value))
  }

  implicit val pageOutput: Renderer.Aux[Page with Entity, OutputPage] =
    Renderer.toJson[Page with Entity, OutputPage](page =>
      OutputPage(
        _id = page._id.toString,
        _type = "Page",
        _createdBy = page._createdBy,
        _updatedBy = page._updatedBy,
        _createdAt = page._createdAt,
        _updatedAt = page._updatedAt,
        title = page.title,
        content = page.content,
        order = page.order,
        category = page.category,
        extraData = JsObject.empty
      )
    )

  val pageWithStatsOutput: Renderer.Aux[(Page with Entity, JsObject), OutputPage] =
    Renderer.toJson[(Page with Entity, JsObject), OutputPage] {
      case (page, extraData) => page.toOutput.copy(extraData = extraData)
    }

  /** A page without its content, for the lists of pages */
  val pageHeaderOutput: Renderer.Aux[Page with Entity, OutputPageHeader] =
    Renderer.toJson[Page with Entity, OutputPageHeader](page =>
      OutputPageHeader(
        _id = page._id.toString,
        _type = "Page",
        _createdBy = page._createdBy,
        _updatedBy = page._updatedBy,
        _createdAt = page._createdAt,
        _updatedAt = page._updatedAt,
        title = page.title,
        order = page.order,
        category = page.category,
        extraData = JsObject.empty
      )
    )

  implicit class InputCreatePageOps(input: InputCreatePage) {
    def toPage(relatedEntityType: PageEntityType): Page =
      Page(
        title = input.title.value,
        content = input.content.value,
        order = input.order.getOrElse(0),
        category = input.category.value,
        relatedEntityType = relatedEntityType
      )

    def toPageTemplate: PageTemplate =
      PageTemplate(title = input.title.value, content = input.content.value, category = input.category.value, order = input.order.getOrElse(0))
  }

  implicit val pageTemplateOutput: Renderer.Aux[PageTemplate with Entity, OutputPage] =
    Renderer.toJson[PageTemplate with Entity, OutputPage](template =>
      OutputPage(
        _id = template._id.toString,
        _type = "PageTemplate",
        _createdBy = template._createdBy,
        _updatedBy = template._updatedBy,
        _createdAt = template._createdAt,
        _updatedAt = template._updatedAt,
        title = template.title,
        content = template.content,
        order = template.order,
        category = template.category,
        extraData = JsObject.empty
      )
    )

  val pageTemplateWithStatsOutput: Renderer.Aux[(PageTemplate with Entity, JsObject), OutputPage] =
    Renderer.toJson[(PageTemplate with Entity, JsObject), OutputPage] {
      case (template, extraData) => template.toOutput.copy(extraData = extraData)
    }

  /** A page template without its content, for the lists of templates */
  val pageTemplateHeaderWithStatsOutput: Renderer.Aux[(PageTemplate with Entity, JsObject), OutputPageHeader] =
    Renderer.toJson[(PageTemplate with Entity, JsObject), OutputPageHeader] {
      case (template, extraData) =>
        OutputPageHeader(
          _id = template._id.toString,
          _type = "PageTemplate",
          _createdBy = template._createdBy,
          _updatedBy = template._updatedBy,
          _createdAt = template._createdAt,
          _updatedAt = template._updatedAt,
          title = template.title,
          order = template.order,
          category = template.category,
          extraData = extraData
        )
    }

  implicit val listViewOutput: Renderer.Aux[ListView with Entity, OutputListView] =
    Renderer.toJson[ListView with Entity, OutputListView](view =>
      OutputListView(
        _id = view._id.toString,
        _type = "ListView",
        _createdAt = view._createdAt,
        _createdBy = view._createdBy,
        _updatedAt = view._updatedAt,
        _updatedBy = view._updatedBy,
        name = view.name,
        entity = view.entity.entryName,
        filter = (view.definition \ "filter").asOpt[JsObject].getOrElse(JsObject.empty),
        listOptions = (view.definition \ "listOptions").as[ListOptions],
        sortList = (view.definition \ "sortList").asOpt[Seq[String]].getOrElse(Nil),
        showColumns = (view.definition \ "showColumns").asOpt[Seq[String]].getOrElse(Nil),
        isShared = view.organisationIds.nonEmpty
      )
    )

  /** The parts of the definition of a list view, for the patches of the definition */
  implicit val listViewFilterRenderer: Renderer.Aux[JsObject, JsObject]         = Renderer.json[JsObject]
  implicit val listViewOptionsRenderer: Renderer.Aux[ListOptions, ListOptions]  = Renderer.json[ListOptions]
  implicit val listViewColumnsRenderer: Renderer.Aux[Seq[String], Seq[String]]  = Renderer.json[Seq[String]]

  implicit class InputCreateListViewOps(input: InputCreateListView) {

    /** The view of the user, shared with the organisation `sharedOrg` if any */
    def toListView(sharedOrg: Option[EntityId], userId: String, orgId: EntityId): ListView =
      ListView(
        name = input.name.value,
        entity = ListViewEntity.withName(input.entity.entryName),
        definition = Json.obj(
          "filter"      -> input.filter,
          "listOptions" -> input.listOptions,
          "sortList"    -> input.sortList.value,
          "showColumns" -> input.showColumns.value
        ),
        version = 1,
        organisationIds = sharedOrg.toSet,
        ownerId = userId,
        ownerOrganizationId = orgId
      )
  }

}
