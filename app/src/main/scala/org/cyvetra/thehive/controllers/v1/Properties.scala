/*
 * Builds, for each entity type, the list of properties the query API can filter and sort on, each
 * list built lazily on first use. Most entries read the stored field of the same name. Others
 * compute their value from linked vertices with select, read a stored field under another name
 * with rename, or, for the list-view keyword, turn a filter into a text match. Apart from that
 * keyword, each entry is marked readonly, so these lists allow no updates through the query API.
 * The observable-type list is taken from ObservableTypeCtrl instead of being declared here.
 */
package org.cyvetra.thehive.controllers.v1

import org.apache.tinkerpop.gremlin.process.traversal.TextP
import org.cyvetra.scalligraph.models.UMapping
import org.cyvetra.scalligraph.query.{PublicProperties, PublicPropertyListBuilder}
import org.cyvetra.thehive.models._
import org.cyvetra.thehive.services._

/** The properties of each entity that the query API filters, sorts and updates */
class Properties(
    alertSrv: AlertSrv,
    alertStatusSrv: AlertStatusSrv,
    caseSrv: CaseSrv,
    caseStatusSrv: CaseStatusSrv,
    impactStatusSrv: ImpactStatusSrv,
    patternSrv: PatternSrv,
    tacticSrv: TacticSrv,
    catalogOfPatternSrv: CatalogOfPatternSrv,
    profileSrv: ProfileSrv,
    taxonomySrv: TaxonomySrv,
    pageSrv: PageSrv,
    pageTemplateSrv: PageTemplateSrv,
    taskSrv: TaskSrv,
    userSrv: UserSrv,
    caseTemplateSrv: CaseTemplateSrv,
    observableTypeSrv: ObservableTypeSrv,
    searchSrv: SearchSrv,
    dashboardSrv: DashboardSrv,
    attachmentSrv: AttachmentSrv,
    customFieldSrv: CustomFieldSrv,
    organisationSrv: OrganisationSrv
) extends TheHiveOpsNoDeps {

  /** The properties of every entity */
  lazy val metaProperties: PublicProperties =
    // Declared on Product so it fits any model. The update fields are optional because an entity
    // that was never updated has neither value.
    PublicPropertyListBuilder[Product]
      .property("_createdBy", UMapping.string)(_.field.readonly)
      .property("_createdAt", UMapping.date)(_.field.readonly)
      .property("_updatedBy", UMapping.string.optional)(_.field.readonly)
      .property("_updatedAt", UMapping.date.optional)(_.field.readonly)
      .build

  // Cases, tasks, logs, shares, case templates, custom fields, tags and taxonomies

  lazy val `case`: PublicProperties =
    // owningOrganisation is exposed as an entity id. timeToDetect is a required long, while the
    // later durations are optional, as a case may not yet have reached those stages.
    PublicPropertyListBuilder[Case]
      .property("number", UMapping.int)(_.field.readonly)
      .property("title", UMapping.string)(_.field.readonly)
      .property("description", UMapping.string)(_.field.readonly)
      .property("severity", UMapping.int)(_.field.readonly)
      .property("startDate", UMapping.date)(_.field.readonly)
      .property("endDate", UMapping.date.optional)(_.field.readonly)
      .property("tags", UMapping.string.sequence)(_.field.readonly)
      .property("flag", UMapping.boolean)(_.field.readonly)
      .property("tlp", UMapping.int)(_.field.readonly)
      .property("pap", UMapping.int)(_.field.readonly)
      .property("status", UMapping.string)(_.field.readonly)
      .property("stage", UMapping.string)(_.field.readonly)
      .property("summary", UMapping.string.optional)(_.field.readonly)
      .property("impactStatus", UMapping.string.optional)(_.field.readonly)
      .property("assignee", UMapping.string.optional)(_.field.readonly)
      .property("caseTemplate", UMapping.string.optional)(_.field.readonly)
      .property("owningOrganisation", UMapping.entityId)(_.field.readonly)
      .property("newDate", UMapping.date)(_.field.readonly)
      .property("inProgressDate", UMapping.date.optional)(_.field.readonly)
      .property("closedDate", UMapping.date.optional)(_.field.readonly)
      .property("alertDate", UMapping.date.optional)(_.field.readonly)
      .property("timeToDetect", UMapping.long)(_.field.readonly)
      .property("timeToTriage", UMapping.long.optional)(_.field.readonly)
      .property("timeToAcknowledge", UMapping.long.optional)(_.field.readonly)
      .property("timeToQualify", UMapping.long.optional)(_.field.readonly)
      .property("timeToResolve", UMapping.long.optional)(_.field.readonly)
      .build

  /**
   * relatedId is the entity id of the task's parent, mapped like owningOrganisation on cases.
   */
  lazy val task: PublicProperties =
    PublicPropertyListBuilder[Task]
      .property("title", UMapping.string)(_.field.readonly)
      .property("group", UMapping.string)(_.field.readonly)
      .property("description", UMapping.string.optional)(_.field.readonly)
      .property("status", UMapping.string)(_.field.readonly)
      .property("flag", UMapping.boolean)(_.field.readonly)
      .property("startDate", UMapping.date.optional)(_.field.readonly)
      .property("endDate", UMapping.date.optional)(_.field.readonly)
      .property("order", UMapping.int)(_.field.readonly)
      .property("dueDate", UMapping.date.optional)(_.field.readonly)
      .property("assignee", UMapping.string.optional)(_.field.readonly)
      .property("mandatory", UMapping.boolean)(_.field.readonly)
      .property("relatedId", UMapping.entityId)(_.field.readonly)
      .build

  /**
   * includeInTimeline is mapped as an optional date, not a boolean.
   */
  lazy val log: PublicProperties =
    PublicPropertyListBuilder[Log]
      .property("message", UMapping.string)(_.field.readonly)
      .property("date", UMapping.date)(_.field.readonly)
      .property("includeInTimeline", UMapping.date.optional)(_.field.readonly)
      .property("taskId", UMapping.entityId)(_.field.readonly)
      .build

  /**
   * The rule fields are plain strings here, with no check on their values.
   */
  lazy val share: PublicProperties =
    PublicPropertyListBuilder[Share]
      .property("owner", UMapping.boolean)(_.field.readonly)
      .property("actionRequired", UMapping.boolean)(_.field.readonly)
      .property("taskRule", UMapping.string)(_.field.readonly)
      .property("observableRule", UMapping.string)(_.field.readonly)
      .build

  /**
   * severity, tlp and pap are optional on a template, while the case list maps them as required
   * ints.
   */
  lazy val caseTemplate: PublicProperties =
    PublicPropertyListBuilder[CaseTemplate]
      .property("name", UMapping.string)(_.field.readonly)
      .property("displayName", UMapping.string)(_.field.readonly)
      .property("titlePrefix", UMapping.string.optional)(_.field.readonly)
      .property("description", UMapping.string.optional)(_.field.readonly)
      .property("tags", UMapping.string.sequence)(_.field.readonly)
      .property("flag", UMapping.boolean)(_.field.readonly)
      .property("severity", UMapping.int.optional)(_.field.readonly)
      .property("tlp", UMapping.int.optional)(_.field.readonly)
      .property("pap", UMapping.int.optional)(_.field.readonly)
      .property("summary", UMapping.string.optional)(_.field.readonly)
      .build

  /**
   * Every custom-field property is a required value.
   */
  lazy val customField: PublicProperties =
    PublicPropertyListBuilder[CustomField]
      .property("name", UMapping.string)(_.field.readonly)
      .property("displayName", UMapping.string)(_.field.readonly)
      .property("description", UMapping.string)(_.field.readonly)
      .property("type", UMapping.string)(_.field.readonly)
      .property("mandatory", UMapping.boolean)(_.field.readonly)
      .property("group", UMapping.string)(_.field.readonly)
      .build

  /**
   * value is optional, so a tag may carry only a namespace and a predicate.
   */
  lazy val tag: PublicProperties =
    PublicPropertyListBuilder[Tag]
      .property("namespace", UMapping.string)(_.field.readonly)
      .property("predicate", UMapping.string)(_.field.readonly)
      .property("value", UMapping.string.optional)(_.field.readonly)
      .property("description", UMapping.string.optional)(_.field.readonly)
      .property("colour", UMapping.string)(_.field.readonly)
      .build

  /**
   * version is an int here, while pattern versions are optional strings.
   */
  lazy val taxonomy: PublicProperties =
    PublicPropertyListBuilder[Taxonomy]
      .property("namespace", UMapping.string)(_.field.readonly)
      .property("description", UMapping.string)(_.field.readonly)
      .property("version", UMapping.int)(_.field.readonly)
      .build

  // Alerts, observables, observable types, attachments, procedures and patterns

  /** Filtered and sorted on in the queries; the alerts are updated through their endpoints only */
  lazy val alert: PublicProperties =
    // observableCount has no stored field: select counts the linked observables each time the
    // property is read or filtered on.
    PublicPropertyListBuilder[org.cyvetra.thehive.models.Alert]
      .property("type", UMapping.string)(_.field.readonly)
      .property("source", UMapping.string)(_.field.readonly)
      .property("sourceRef", UMapping.string)(_.field.readonly)
      .property("externalLink", UMapping.string.optional)(_.field.readonly)
      .property("title", UMapping.string)(_.field.readonly)
      .property("description", UMapping.string)(_.field.readonly)
      .property("severity", UMapping.int)(_.field.readonly)
      .property("date", UMapping.date)(_.field.readonly)
      .property("lastSyncDate", UMapping.date)(_.field.readonly)
      .property("tags", UMapping.string.sequence)(_.field.readonly)
      .property("tlp", UMapping.int)(_.field.readonly)
      .property("pap", UMapping.int)(_.field.readonly)
      .property("follow", UMapping.boolean)(_.field.readonly)
      .property("status", UMapping.string)(_.field.readonly)
      .property("stage", UMapping.string)(_.field.readonly)
      .property("summary", UMapping.string.optional)(_.field.readonly)
      .property("assignee", UMapping.string.optional)(_.field.readonly)
      .property("caseTemplate", UMapping.string.optional)(_.field.readonly)
      .property("caseId", UMapping.entityId)(_.field.readonly)
      .property("newDate", UMapping.date)(_.field.readonly)
      .property("inProgressDate", UMapping.date.optional)(_.field.readonly)
      .property("closedDate", UMapping.date.optional)(_.field.readonly)
      .property("importedDate", UMapping.date.optional)(_.field.readonly)
      .property("timeToDetect", UMapping.long)(_.field.readonly)
      .property("observableCount", UMapping.long)(_.select(_.observables.count).readonly)
      .build

  /**
   * attachment.name is read from the linked attachments, and attachment.id maps to the stored
   * attachmentId field through rename.
   */
  lazy val observable: PublicProperties =
    PublicPropertyListBuilder[org.cyvetra.thehive.models.Observable]
      .property("dataType", UMapping.string)(_.field.readonly)
      .property("data", UMapping.string.optional)(_.field.readonly)
      .property("message", UMapping.string.optional)(_.field.readonly)
      .property("tlp", UMapping.int)(_.field.readonly)
      .property("pap", UMapping.int)(_.field.readonly)
      .property("ioc", UMapping.boolean)(_.field.readonly)
      .property("sighted", UMapping.boolean)(_.field.readonly)
      .property("sightedAt", UMapping.date.optional)(_.field.readonly)
      .property("ignoreSimilarity", UMapping.boolean.optional)(_.field.readonly)
      .property("tags", UMapping.string.sequence)(_.field.readonly)
      .property("relatedId", UMapping.entityId)(_.field.readonly)
      .property("attachment.name", UMapping.string.optional)(_.select(_.attachments.value(_.name)).readonly)
      .property("attachment.id", UMapping.string.optional)(_.rename("attachmentId").readonly)
      .build

  /**
   * Shares the list declared on ObservableTypeCtrl, so both places use one definition.
   */
  lazy val observableType: PublicProperties = ObservableTypeCtrl.publicProperties

  /**
   * The public "id" maps to the stored attachmentId field; hashes is a sequence of strings.
   */
  lazy val attachment: PublicProperties =
    PublicPropertyListBuilder[org.cyvetra.thehive.models.Attachment]
      .property("name", UMapping.string)(_.field.readonly)
      .property("size", UMapping.long)(_.field.readonly)
      .property("contentType", UMapping.string)(_.field.readonly)
      .property("id", UMapping.string)(_.rename("attachmentId").readonly)
      .property("hashes", UMapping.string.sequence)(_.field.readonly)
      .build

  /**
   * patternId is a stored copy of the linked pattern's id, which ProcedureCtrl.update rewrites
   * whenever it changes the pattern edge.
   */
  lazy val procedure: PublicProperties =
    PublicPropertyListBuilder[org.cyvetra.thehive.models.Procedure]
      .property("description", UMapping.string.optional)(_.field.readonly)
      .property("occurDate", UMapping.date)(_.field.readonly)
      .property("tactic", UMapping.string.optional)(_.field.readonly)
      .property("patternId", UMapping.string)(_.field.readonly)
      .build

  /**
   * tactics is mapped as a set and platforms as a sequence.
   */
  lazy val pattern: PublicProperties =
    PublicPropertyListBuilder[org.cyvetra.thehive.models.Pattern]
      .property("patternId", UMapping.string)(_.field.readonly)
      .property("name", UMapping.string)(_.field.readonly)
      .property("description", UMapping.string.optional)(_.field.readonly)
      .property("tactics", UMapping.string.set)(_.field.readonly)
      .property("url", UMapping.string)(_.field.readonly)
      .property("patternType", UMapping.string)(_.field.readonly)
      .property("revoked", UMapping.boolean)(_.field.readonly)
      .property("platforms", UMapping.string.sequence)(_.field.readonly)
      .property("version", UMapping.string.optional)(_.field.readonly)
      .build

  // Users, organisations, profiles, dashboards and audits

  lazy val user: PublicProperties =
    // type is the stored enum turned into its string. hasKey and hasMFA expose only whether an API
    // key or a TOTP secret exists, never the values. organisation and profile read the names of
    // the linked vertices.
    PublicPropertyListBuilder[User]
      .property("login", UMapping.string)(_.field.readonly)
      .property("name", UMapping.string)(_.field.readonly)
      .property("email", UMapping.string.optional)(_.field.readonly)
      .property("locked", UMapping.boolean)(_.field.readonly)
      .property("type", UMapping.string)(_.select(_.value(_.`type`).domainMap(_.toString)).readonly)
      .property("hasKey", UMapping.boolean)(_.select(_.choose(_.has(_.apikey), onTrue = true, onFalse = false)).readonly)
      .property("hasMFA", UMapping.boolean)(_.select(_.choose(_.has(_.totpSecret), onTrue = true, onFalse = false)).readonly)
      .property("organisation", UMapping.string)(_.select(_.organisations.value(_.name)).readonly)
      .property("profile", UMapping.string)(_.select(_.profiles.value(_.name)).readonly)
      .build

  /**
   * locked is a stored boolean, like the user flag of the same name.
   */
  lazy val organisation: PublicProperties =
    PublicPropertyListBuilder[Organisation]
      .property("name", UMapping.string)(_.field.readonly)
      .property("description", UMapping.string)(_.field.readonly)
      .property("locked", UMapping.boolean)(_.field.readonly)
      .property("taskRule", UMapping.string)(_.field.readonly)
      .property("observableRule", UMapping.string)(_.field.readonly)
      .build

  /**
   * type is computed from the stored enum, as for users.
   */
  lazy val profile: PublicProperties =
    PublicPropertyListBuilder[Profile]
      .property("name", UMapping.string)(_.field.readonly)
      .property("permissions", UMapping.string.set)(_.field.readonly)
      .property("type", UMapping.string)(_.select(_.value(_.`type`).domainMap(_.toString)).readonly)
      .build

  /**
   * status is computed: a dashboard linked to an organisation reads "Shared", one with no such
   * link reads "Private".
   */
  lazy val dashboard: PublicProperties =
    PublicPropertyListBuilder[Dashboard]
      .property("title", UMapping.string)(_.field.readonly)
      .property("description", UMapping.string)(_.field.readonly)
      .property("group", UMapping.string)(_.field.readonly)
      .property("version", UMapping.int)(_.field.readonly)
      .property("status", UMapping.string)(_.select(_.choose(_.organisation, onTrue = "Shared", onFalse = "Private")).readonly)
      .build

  // Comments, pages, page templates, custom events, statuses, list views, catalogs of patterns and SLA rules

  lazy val alertStatus: PublicProperties =
    // The enumeratum mapping limits stage to the entries of AlertStage.
    PublicPropertyListBuilder[AlertStatus]
      .property("value", UMapping.string)(_.field.readonly)
      .property("stage", UMapping.enumeratum(AlertStage))(_.field.readonly)
      .property("description", UMapping.string.optional)(_.field.readonly)
      .property("colour", UMapping.string)(_.field.readonly)
      .property("order", UMapping.int)(_.field.readonly)
      .property("hidden", UMapping.boolean)(_.field.readonly)
      .build

  /**
   * Same shape as alertStatus with CaseStage, plus requiresImpact.
   */
  lazy val caseStatus: PublicProperties =
    PublicPropertyListBuilder[CaseStatus]
      .property("value", UMapping.string)(_.field.readonly)
      .property("stage", UMapping.enumeratum(CaseStage))(_.field.readonly)
      .property("description", UMapping.string.optional)(_.field.readonly)
      .property("colour", UMapping.string)(_.field.readonly)
      .property("order", UMapping.int)(_.field.readonly)
      .property("hidden", UMapping.boolean)(_.field.readonly)
      .property("requiresImpact", UMapping.boolean)(_.field.readonly)
      .build

  /**
   * variant is set when PatternCtrl.importMitre creates a catalog.
   */
  lazy val catalogOfPattern: PublicProperties =
    PublicPropertyListBuilder[CatalogOfPattern]
      .property("name", UMapping.string)(_.field.readonly)
      .property("description", UMapping.string.optional)(_.field.readonly)
      .property("variant", UMapping.string.optional)(_.field.readonly)
      .build

  /**
   * relatedEntityType is limited to the entries of CommentEntityType.
   */
  lazy val comment: PublicProperties =
    PublicPropertyListBuilder[Comment]
      .property("message", UMapping.string)(_.field.readonly)
      .property("relatedEntityType", UMapping.enumeratum(CommentEntityType))(_.field.readonly)
      .build

  /**
   * endDate is optional, so an event may be a single point in time.
   */
  lazy val customEvent: PublicProperties =
    PublicPropertyListBuilder[CustomEvent]
      .property("date", UMapping.date)(_.field.readonly)
      .property("endDate", UMapping.date.optional)(_.field.readonly)
      .property("title", UMapping.string)(_.field.readonly)
      .property("description", UMapping.string.optional)(_.field.readonly)
      .build

  /**
   * relatedEntityType is limited to the entries of PageEntityType.
   */
  lazy val page: PublicProperties =
    PublicPropertyListBuilder[Page]
      .property("title", UMapping.string)(_.field.readonly)
      .property("content", UMapping.string)(_.field.readonly)
      .property("order", UMapping.int)(_.field.readonly)
      .property("category", UMapping.string)(_.field.readonly)
      .property("relatedEntityType", UMapping.enumeratum(PageEntityType))(_.field.readonly)
      .build

  /**
   * Same properties as pages, without relatedEntityType.
   */
  lazy val pageTemplate: PublicProperties =
    PublicPropertyListBuilder[PageTemplate]
      .property("title", UMapping.string)(_.field.readonly)
      .property("content", UMapping.string)(_.field.readonly)
      .property("order", UMapping.int)(_.field.readonly)
      .property("category", UMapping.string)(_.field.readonly)
      .build

  /**
   * keyword is not stored: a filter on it becomes a case-sensitive "containing" match on name. For
   * example, keyword "open" matches a view named "reopened cases". Unlike the other entries, it is
   * not marked readonly.
   */
  lazy val listView: PublicProperties =
    PublicPropertyListBuilder[ListView]
      .property("name", UMapping.string)(_.field.readonly)
      .property("entity", UMapping.enumeratum(ListViewEntity))(_.field.readonly)
      .property("keyword", UMapping.string)(
        _.keyword((_, views, _, predicate) => views.unsafeHas("name", TextP.containing(predicate.getValue)))
      )
      .build

  /**
   * entityType uses the mapping that SlaEntityType provides instead of a UMapping builder.
   */
  lazy val slaRule: PublicProperties =
    PublicPropertyListBuilder[SlaRule]
      .property("name", UMapping.string)(_.field.readonly)
      .property("enabled", UMapping.boolean)(_.field.readonly)
      .property("entityType", SlaEntityType.mapping)(_.field.readonly)
      .property("metricType", UMapping.string)(_.field.readonly)
      .build

}
