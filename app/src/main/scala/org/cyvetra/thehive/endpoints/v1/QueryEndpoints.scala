/*
 * Declares one authenticated POST endpoint at the "query" path, with the request model it accepts
 * and the documentation attached to it. The endpoint takes a JSON list of named steps and returns
 * a JSON result plus an optional total count. A request is an InputQuery: an ordered Seq of
 * InputQueryNamedOperation values plus the field names to leave out of each returned item. Each
 * step is one of four kinds: a generic step picked by name, or a filter, sort or page step. The
 * step companions supply Play JSON formats and tapir schemas, and the trait's own writer adds the
 * "_name" key that the sort, filter and page classes do not hold as a field.
 */
package org.cyvetra.thehive.endpoints.v1

import play.api.libs.json.{JsObject, JsValue, Json, OFormat, OWrites, Reads}
import sttp.tapir.Schema

/**
 * Scala runs this object's body top to bottom on first access, so every value read while `query`
 * is being built must already be set or be lazy. `tag` is declared above `query`. listCaseExample
 * is a def, and listCaseOutputExample is a lazy val. All three are therefore ready when the
 * endpoint chain runs. Moving `tag` below `query`, or making the output example a plain val, would
 * hand the builder null instead of a value. The nested case classes and companions are set up on
 * their own first use and do not depend on this order.
 */
object QueryEndpoints extends V1Endpoints {

  /**
   * Group label passed to `.tag` in the chain below; in the generated API docs the endpoint is
   * listed under this name, so renaming it moves the endpoint to another group. It has to stay
   * declared above `query` because `query` reads it during initialization.
   */
  val tag = "Query and Export"

  /**
   * Input is the decoded InputQuery; output is a pair of the JSON body and the X-Total header
   * value, where None leaves the header out. The body's `.out` comes before the header's, which
   * makes the body the pair's first element. The description is an s-interpolated, stripMargin'd
   * Markdown text holding three collapsible tables: operations, related-object steps and extraData
   * fields. In each table row the first `|` is the margin that stripMargin removes and the second
   * opens the row. Any literal `$` added to this text must be written `$$`.
   */
  val query: AuthenticatedEndpoint[InputQuery, (JsValue, Option[Long])] = secureEndpoint
    .tag(tag)
    .name("Query API")
    .description(s"""
        |<details>
        |<summary><strong>Primary operations by entity</strong></summary>
        |
        || <nobr>Entity </nobr>| <nobr>Operation </nobr>| Description |
        ||---|---|---|
        || <nobr>Any entity </nobr>| <nobr>`listAny` </nobr>| Lists all alerts, cases, observables, tasks, and task logs accessible to the current user, in a single result set |
        || <nobr>Any entity </nobr>| <nobr>`getAny` </nobr>| Gets any entity by ID across all entity types accessible to the current user |
        || <nobr>[Case](https://docs.vendor.example/thehive/user-guides/analyst-corner/cases/about-cases/) </nobr>| <nobr>`listCase` </nobr>| Lists all cases accessible to the current user |
        || <nobr>[Case](https://docs.vendor.example/thehive/user-guides/analyst-corner/cases/about-cases/) </nobr>| <nobr>`getCase` </nobr>| Gets a single case by ID or case number |
        || <nobr>[Case](https://docs.vendor.example/thehive/user-guides/analyst-corner/cases/about-cases/) </nobr>| <nobr>`countCase` *(deprecated)* </nobr>| Counts cases accessible to the current user. Replaced by `[{"_name": "listCase"}, {"_name": "count"}]`. Returns a value directly. Doesn't support sort, filter, pagination, extraData, or output |
        || <nobr>[Alert](https://docs.vendor.example/thehive/user-guides/analyst-corner/alerts/about-alerts/) </nobr>| <nobr>`listAlert` </nobr>| Lists all alerts accessible to the current user |
        || <nobr>[Alert](https://docs.vendor.example/thehive/user-guides/analyst-corner/alerts/about-alerts/) </nobr>| <nobr>`getAlert` </nobr>| Gets a single alert by ID or alert reference (`type;source;sourceRef`) |
        || <nobr>[Alert](https://docs.vendor.example/thehive/user-guides/analyst-corner/alerts/about-alerts/) </nobr>| <nobr>`countAlert` *(deprecated)* </nobr>| Counts alerts accessible to the current user. Replaced by `[{"_name": "listAlert"}, {"_name": "count"}]`. Returns a value directly. Doesn't support sort, filter, pagination, extraData, or output |
        || <nobr>[Alert](https://docs.vendor.example/thehive/user-guides/analyst-corner/alerts/about-alerts/) </nobr>| <nobr>`countUnreadAlert` *(deprecated)* </nobr>| Counts alerts with stage `New`. Replaced by a `listAlert`+`filter`+`count` chain. Returns a value directly. Doesn't support sort, filter, pagination, extraData, or output |
        || <nobr>[Alert](https://docs.vendor.example/thehive/user-guides/analyst-corner/alerts/about-alerts/) </nobr>| <nobr>`countImportedAlert` *(deprecated)* </nobr>| Counts alerts with [stage `Imported`](https://docs.vendor.example/thehive/administration/status/about-statuses/#attributes). Replaced by a `listAlert`+`filter`+`count` chain. Returns a value directly. Doesn't support sort, filter, pagination, extraData, or output |
        || <nobr>[Alert](https://docs.vendor.example/thehive/user-guides/analyst-corner/alerts/about-alerts/) </nobr>| <nobr>`countRelatedAlert` *(deprecated)* </nobr>| Counts alerts related to a given case. Replaced by a `listAlert`+`filter`+`count` chain. Returns a value directly. Doesn't support sort, filter, pagination, extraData, or output |
        || <nobr>[Task](https://docs.vendor.example/thehive/user-guides/analyst-corner/tasks/about-tasks/) </nobr>| <nobr>`listTask` </nobr>| Lists all tasks accessible to the current user |
        || <nobr>[Task](https://docs.vendor.example/thehive/user-guides/analyst-corner/tasks/about-tasks/) </nobr>| <nobr>`getTask` </nobr>| Gets a single task by ID |
        || <nobr>[Task](https://docs.vendor.example/thehive/user-guides/analyst-corner/tasks/about-tasks/) </nobr>| <nobr>`listCaseTask` </nobr>| Lists tasks linked to cases (excludes case-template tasks) |
        || <nobr>[Task](https://docs.vendor.example/thehive/user-guides/analyst-corner/tasks/about-tasks/) </nobr>| <nobr>`waitingTasks` </nobr>| Lists tasks with status `Waiting` linked to cases |
        || <nobr>[Task](https://docs.vendor.example/thehive/user-guides/analyst-corner/tasks/about-tasks/) </nobr>| <nobr>`myTasks` </nobr>| Lists tasks assigned to the current user |
        || <nobr>[Task](https://docs.vendor.example/thehive/user-guides/analyst-corner/tasks/about-tasks/) </nobr>| <nobr>`waitingTask` *(deprecated)* </nobr>| Alias for `waitingTasks` |
        || <nobr>[Task](https://docs.vendor.example/thehive/user-guides/analyst-corner/tasks/about-tasks/) </nobr>| <nobr>`countTask` *(deprecated)* </nobr>| Counts non-cancelled tasks for a given case. Replaced by a `listTask`+`filter`+`count` chain. Returns a value directly. Doesn't support sort, filter, pagination, extraData, or output |
        || <nobr>[Observable](https://docs.vendor.example/thehive/user-guides/analyst-corner/cases/observables/about-observables/) </nobr>| <nobr>`listObservable` </nobr>| Lists all observables accessible to the current user |
        || <nobr>[Observable](https://docs.vendor.example/thehive/user-guides/analyst-corner/cases/observables/about-observables/) </nobr>| <nobr>`getObservable` </nobr>| Gets a single observable by ID |
        || <nobr>[Observable](https://docs.vendor.example/thehive/user-guides/analyst-corner/cases/observables/about-observables/) </nobr>| <nobr>`countCaseObservable` *(deprecated)* </nobr>| Counts observables of a given case. Replaced by a `listObservable`+`filter`+`count` chain. Returns a value directly. Doesn't support sort, filter, pagination, extraData, or output |
        || <nobr>[Observable](https://docs.vendor.example/thehive/user-guides/analyst-corner/cases/observables/about-observables/) </nobr>| <nobr>`countAlertObservable` *(deprecated)* </nobr>| Counts observables of a given alert. Replaced by a `listObservable`+`filter`+`count` chain. Returns a value directly. Doesn't support sort, filter, pagination, extraData, or output |
        || <nobr>[Log](https://docs.vendor.example/thehive/user-guides/analyst-corner/tasks/about-task-logs/) </nobr>| <nobr>`listLog` </nobr>| Lists all task logs accessible to the current user |
        || <nobr>[Log](https://docs.vendor.example/thehive/user-guides/analyst-corner/tasks/about-task-logs/) </nobr>| <nobr>`getLog` </nobr>| Gets a single task log by ID |
        || <nobr>Comment </nobr>| <nobr>`listComment` </nobr>| Lists all comments accessible to the current user |
        || <nobr>Comment </nobr>| <nobr>`getComment` </nobr>| Gets a single comment by ID |
        || <nobr>[Share](https://docs.vendor.example/thehive/administration/organizations/about-organizations-sharing-rules/) </nobr>| <nobr>`listShare` </nobr>| Lists all sharing configurations. |
        || <nobr>[Share](https://docs.vendor.example/thehive/administration/organizations/about-organizations-sharing-rules/) </nobr>| <nobr>`getShare` </nobr>| Gets a single sharing configuration by ID |
        || <nobr>[Procedure](https://docs.vendor.example/thehive/user-guides/analyst-corner/cases/ttps/about-ttps/) </nobr>| <nobr>`listProcedure` </nobr>| Lists all procedures (TTPs) accessible to the current user |
        || <nobr>[Procedure](https://docs.vendor.example/thehive/user-guides/analyst-corner/cases/ttps/about-ttps/) </nobr>| <nobr>`getProcedure` </nobr>| Gets a single procedure by ID |
        || <nobr>Page </nobr>| <nobr>`listPage` </nobr>| Lists all pages accessible to the current user ([Knowledge Base pages](https://docs.vendor.example/thehive/user-guides/knowledge-base/about-knowledge-base/) and [case pages](https://docs.vendor.example/thehive/user-guides/knowledge-base/about-case-pages/)) |
        || <nobr>Page </nobr>| <nobr>`listOrganisationPage` </nobr>| Lists the [Knowledge Base pages](https://docs.vendor.example/thehive/user-guides/knowledge-base/about-knowledge-base/) of the current organization |
        || <nobr>Page </nobr>| <nobr>`getPage` </nobr>| Gets a single page by ID ([Knowledge Base page](https://docs.vendor.example/thehive/user-guides/knowledge-base/about-knowledge-base/) or [case page](https://docs.vendor.example/thehive/user-guides/knowledge-base/about-case-pages/)) |
        || <nobr>[Case template](https://docs.vendor.example/thehive/user-guides/organization/configure-organization/manage-templates/case-templates/about-case-templates/) </nobr>| <nobr>`listCaseTemplate` </nobr>| Lists all case templates |
        || <nobr>[Case template](https://docs.vendor.example/thehive/user-guides/organization/configure-organization/manage-templates/case-templates/about-case-templates/) </nobr>| <nobr>`getCaseTemplate` </nobr>| Gets a single case template by ID or name |
        || <nobr>[Page template](https://docs.vendor.example/thehive/user-guides/organization/configure-organization/manage-templates/case-page-templates/about-case-page-templates/) </nobr>| <nobr>`listPageTemplate` </nobr>| Lists all page templates |
        || <nobr>[Page template](https://docs.vendor.example/thehive/user-guides/organization/configure-organization/manage-templates/case-page-templates/about-case-page-templates/) </nobr>| <nobr>`getPageTemplate` </nobr>| Gets a single page template by ID |
        || <nobr>[Organization](https://docs.vendor.example/thehive/administration/organizations/about-organizations/) </nobr>| <nobr>`listOrganisation` </nobr>| Lists all organizations |
        || <nobr>[Organization](https://docs.vendor.example/thehive/administration/organizations/about-organizations/) </nobr>| <nobr>`getOrganisation` </nobr>| Gets a single organization by ID or name |
        || <nobr>[User](https://docs.vendor.example/thehive/user-guides/organization/configure-organization/manage-user-accounts/about-user-accounts/) </nobr>| <nobr>`listUser` </nobr>| Lists all users |
        || <nobr>[User](https://docs.vendor.example/thehive/user-guides/organization/configure-organization/manage-user-accounts/about-user-accounts/) </nobr>| <nobr>`getUser` </nobr>| Gets a single user by ID or login |
        || <nobr>[User](https://docs.vendor.example/thehive/user-guides/organization/configure-organization/manage-user-accounts/about-user-accounts/) </nobr>| <nobr>`currentUser` </nobr>| Returns the currently authenticated user |
        || <nobr>[User](https://docs.vendor.example/thehive/user-guides/organization/configure-organization/manage-user-accounts/about-user-accounts/) </nobr>| <nobr>`listVisibleUsers` </nobr>| Lists users from all organizations visible to the current user |
        || <nobr>[Custom field](https://docs.vendor.example/thehive/administration/custom-fields/about-custom-fields/) </nobr>| <nobr>`listCustomField` </nobr>| Lists all custom fields |
        || <nobr>[Custom field](https://docs.vendor.example/thehive/administration/custom-fields/about-custom-fields/) </nobr>| <nobr>`getCustomField` </nobr>| Gets a single custom field by ID or name |
        || <nobr>[Alert status](https://docs.vendor.example/thehive/administration/status/about-statuses/) </nobr>| <nobr>`listAlertStatus` </nobr>| Lists all alert statuses |
        || <nobr>[Alert status](https://docs.vendor.example/thehive/administration/status/about-statuses/) </nobr>| <nobr>`getAlertStatus` </nobr>| Gets a single alert status by ID or value |
        || <nobr>[Case status](https://docs.vendor.example/thehive/administration/status/about-statuses/) </nobr>| <nobr>`listCaseStatus` </nobr>| Lists all case statuses |
        || <nobr>[Case status](https://docs.vendor.example/thehive/administration/status/about-statuses/) </nobr>| <nobr>`getCaseStatus` </nobr>| Gets a single case status by ID or value |
        || <nobr>[Observable type](https://docs.vendor.example/thehive/user-guides/analyst-corner/cases/observables/about-observables/#type) </nobr>| <nobr>`listObservableType` </nobr>| Lists all observable types |
        || <nobr>[Observable type](https://docs.vendor.example/thehive/user-guides/analyst-corner/cases/observables/about-observables/#type) </nobr>| <nobr>`getObservableType` </nobr>| Gets a single observable type by ID or name |
        || <nobr>[Pattern](https://docs.vendor.example/thehive/user-guides/analyst-corner/cases/ttps/about-ttps/) </nobr>| <nobr>`listPattern` </nobr>| Lists all attack techniques accessible to the current user |
        || <nobr>[Pattern](https://docs.vendor.example/thehive/user-guides/analyst-corner/cases/ttps/about-ttps/) </nobr>| <nobr>`getPattern` </nobr>| Gets a single attack technique by ID |
        || <nobr>[Taxonomy](https://docs.vendor.example/thehive/administration/taxonomies/about-taxonomies/) </nobr>| <nobr>`listTaxonomy` </nobr>| Lists all taxonomies accessible to the current user |
        || <nobr>[Taxonomy](https://docs.vendor.example/thehive/administration/taxonomies/about-taxonomies/) </nobr>| <nobr>`getTaxonomy` </nobr>| Gets a single taxonomy by ID or namespace |
        || <nobr>[Tag](https://docs.vendor.example/thehive/user-guides/analyst-corner/cases/tags/about-tags/) </nobr>| <nobr>`listTag` </nobr>| Lists all custom tags of the current organization (excludes taxonomy-imported tags) |
        || <nobr>[Tag](https://docs.vendor.example/thehive/user-guides/analyst-corner/cases/tags/about-tags/) </nobr>| <nobr>`getTag` </nobr>| Gets a single tag by ID |
        || <nobr>[Tag](https://docs.vendor.example/thehive/user-guides/analyst-corner/cases/tags/about-tags/) </nobr>| <nobr>`freetags` </nobr>| Alias for `listTag` |
        || <nobr>[Tag](https://docs.vendor.example/thehive/user-guides/analyst-corner/cases/tags/about-tags/) </nobr>| <nobr>`tagAutoComplete` </nobr>| Autocompletes tag suggestions. Takes a `TagHint` parameter (`namespace`, `predicate`, `value`, `freeTag`, `limit`). Doesn't support sort, filter, pagination, or extraData |
        || <nobr>[Tag](https://docs.vendor.example/thehive/user-guides/analyst-corner/cases/tags/about-tags/) </nobr>| <nobr>`countFreetags` </nobr>| Counts custom tags of the current organization. Returns a value directly. Doesn't support sort, filter, pagination, extraData, or output |
        || <nobr>[Catalog of patterns](https://docs.vendor.example/thehive/user-guides/analyst-corner/cases/ttps/about-ttps/) </nobr>| <nobr>`listCatalog` </nobr>| Lists all attack technique catalogs |
        || <nobr>[Catalog of patterns](https://docs.vendor.example/thehive/user-guides/analyst-corner/cases/ttps/about-ttps/) </nobr>| <nobr>`getCatalog` </nobr>| Gets a single attack technique catalog by ID or name |
        || <nobr>[Profile](https://docs.vendor.example/thehive/administration/profiles/about-profiles/) </nobr>| <nobr>`listProfile` </nobr>| Lists all profiles |
        || <nobr>[Profile](https://docs.vendor.example/thehive/administration/profiles/about-profiles/) </nobr>| <nobr>`getProfile` </nobr>| Gets a single profile by ID or name |
        || <nobr>[Dashboard](https://docs.vendor.example/thehive/user-guides/analyst-corner/dashboard/about-dashboards/) </nobr>| <nobr>`listDashboard` </nobr>| Lists all dashboards accessible to the current user |
        || <nobr>[Dashboard](https://docs.vendor.example/thehive/user-guides/analyst-corner/dashboard/about-dashboards/) </nobr>| <nobr>`getDashboard` </nobr>| Gets a single dashboard by ID |
        || <nobr>[Custom event](https://docs.vendor.example/thehive/user-guides/analyst-corner/cases/case-timelines/about-case-timelines/) </nobr>| <nobr>`listCustomEvent` </nobr>| Lists all custom events in timelines accessible to the current user |
        || <nobr>[Custom event](https://docs.vendor.example/thehive/user-guides/analyst-corner/cases/case-timelines/about-case-timelines/) </nobr>| <nobr>`getCustomEvent` </nobr>| Gets a single custom event from timelines by ID |
        || <nobr>[Case report](https://docs.vendor.example/thehive/user-guides/analyst-corner/cases/case-reports/about-case-reports/) </nobr>| <nobr>`listCaseReport` </nobr>| Lists all case reports accessible to the current user |
        || <nobr>[Case report](https://docs.vendor.example/thehive/user-guides/analyst-corner/cases/case-reports/about-case-reports/) </nobr>| <nobr>`getCaseReport` </nobr>| Gets a single case report by ID |
        || <nobr>[Case report template](https://docs.vendor.example/thehive/user-guides/organization/configure-organization/manage-templates/case-report-templates/about-case-report-templates/) </nobr>| <nobr>`listCaseReportTemplate` </nobr>| Lists all case report templates |
        || <nobr>[Case report template](https://docs.vendor.example/thehive/user-guides/organization/configure-organization/manage-templates/case-report-templates/about-case-report-templates/) </nobr>| <nobr>`getCaseReportTemplate` </nobr>| Gets a single case report template by ID |
        || <nobr>[Audit](https://docs.vendor.example/thehive/user-guides/organization/about-audit-logs/) </nobr>| <nobr>`getAudit` </nobr>| Gets a single audit log by ID |
        || <nobr>[Audit](https://docs.vendor.example/thehive/user-guides/organization/about-audit-logs/) </nobr>| <nobr>`listAuditFromObject` </nobr>| Lists audit logs for a given object. Takes an `id` parameter: the object's ID |
        || <nobr>Action (Cortex) </nobr>| <nobr>`listAction` </nobr>| Lists all Cortex responder actions accessible to the current user |
        || <nobr>Action (Cortex) </nobr>| <nobr>`getAction` </nobr>| Gets a single Cortex responder action by ID |
        || <nobr>[Analyzer template (Cortex)](https://docs.vendor.example/thehive/administration/analyzer-templates/about-analyzer-templates/) </nobr>| <nobr>`listAnalyzerTemplate` </nobr>| Lists all analyzer report templates |
        || <nobr>[Analyzer template (Cortex)](https://docs.vendor.example/thehive/administration/analyzer-templates/about-analyzer-templates/) </nobr>| <nobr>`getReportTemplate` </nobr>| Gets a single analyzer report template by ID |
        || <nobr>Job (Cortex) </nobr>| <nobr>`listJob` </nobr>| Lists all Cortex analysis jobs accessible to the current user |
        || <nobr>Job (Cortex) </nobr>| <nobr>`getJob` </nobr>| Gets a single Cortex analysis job by ID |
        || <nobr>[Function](https://docs.vendor.example/thehive/user-guides/organization/configure-organization/manage-functions/about-functions/) </nobr>| <nobr>`listFunction` </nobr>| Lists all functions accessible to the current user. Requires a Platinum or One license |
        || <nobr>[Function](https://docs.vendor.example/thehive/user-guides/organization/configure-organization/manage-functions/about-functions/) </nobr>| <nobr>`getFunction` </nobr>| Gets a single function by ID or name. Requires a Platinum or One license |
        |
        |</details>
        |
        |<details>
        |<summary><strong>Related object operations by entity</strong></summary>
        |
        || <nobr>Source entity </nobr>| <nobr>Operation </nobr>| Returns |
        ||---|---|---|
        || <nobr>Any entity </nobr>| <nobr>`count` </nobr>| Number of entities in the current result set. Recommended replacement for the deprecated `countXxx` operations |
        || <nobr>[Case](https://docs.vendor.example/thehive/user-guides/analyst-corner/cases/about-cases/) </nobr>| <nobr>`tasks` </nobr>| Tasks of the case |
        || <nobr>[Case](https://docs.vendor.example/thehive/user-guides/analyst-corner/cases/about-cases/) </nobr>| <nobr>`taskGroups` </nobr>| Distinct task group names in the case. Returns a value directly. Doesn't support sort, filter, pagination, extraData, or output |
        || <nobr>[Case](https://docs.vendor.example/thehive/user-guides/analyst-corner/cases/about-cases/) </nobr>| <nobr>`observables` </nobr>| Observables of the case |
        || <nobr>[Case](https://docs.vendor.example/thehive/user-guides/analyst-corner/cases/about-cases/) </nobr>| <nobr>`alerts` </nobr>| Alerts merged into the case |
        || <nobr>[Case](https://docs.vendor.example/thehive/user-guides/analyst-corner/cases/about-cases/) </nobr>| <nobr>`shares` </nobr>| Sharing configurations of the case |
        || <nobr>[Case](https://docs.vendor.example/thehive/user-guides/analyst-corner/cases/about-cases/) </nobr>| <nobr>`organisations` </nobr>| Organizations the case is shared with |
        || <nobr>[Case](https://docs.vendor.example/thehive/user-guides/analyst-corner/cases/about-cases/) </nobr>| <nobr>`procedures` </nobr>| Procedures (TTPs) attached to the case |
        || <nobr>[Case](https://docs.vendor.example/thehive/user-guides/analyst-corner/cases/about-cases/) </nobr>| <nobr>`pages` </nobr>| Pages attached to the case |
        || <nobr>[Case](https://docs.vendor.example/thehive/user-guides/analyst-corner/cases/about-cases/) </nobr>| <nobr>`attachments` </nobr>| Attachments of the case |
        || <nobr>[Case](https://docs.vendor.example/thehive/user-guides/analyst-corner/cases/about-cases/) </nobr>| <nobr>`comments` </nobr>| Comments on the case |
        || <nobr>[Case](https://docs.vendor.example/thehive/user-guides/analyst-corner/cases/about-cases/) </nobr>| <nobr>`allComments` </nobr>| Comments on the case and on its merged alerts |
        || <nobr>[Case](https://docs.vendor.example/thehive/user-guides/analyst-corner/cases/about-cases/) </nobr>| <nobr>`assignableUsers` </nobr>| Users who can be assigned to the case |
        || <nobr>[Case](https://docs.vendor.example/thehive/user-guides/analyst-corner/cases/about-cases/) </nobr>| <nobr>`similarCasesLight` </nobr>| Cases sharing observables with this case, with the matching observables grouped by data type. Doesn't support sort, filter, pagination, extraData, or output |
        || <nobr>[Case](https://docs.vendor.example/thehive/user-guides/analyst-corner/cases/about-cases/) </nobr>| <nobr>`similarCaseLightCount` </nobr>| Number of cases sharing observables with this case. Returns a value directly. Doesn't support sort, filter, pagination, extraData, or output |
        || <nobr>[Case](https://docs.vendor.example/thehive/user-guides/analyst-corner/cases/about-cases/) </nobr>| <nobr>`similarAlertsLight` </nobr>| Alerts sharing observables with this case, with the matching observables grouped by data type. Doesn't support sort, filter, pagination, extraData, or output |
        || <nobr>[Case](https://docs.vendor.example/thehive/user-guides/analyst-corner/cases/about-cases/) </nobr>| <nobr>`similarAlertLightCount` </nobr>| Number of alerts sharing observables with this case. Returns a value directly. Doesn't support sort, filter, pagination, extraData, or output |
        || <nobr>[Case](https://docs.vendor.example/thehive/user-guides/analyst-corner/cases/about-cases/) </nobr>| <nobr>`similarCases` *(deprecated)* </nobr>| Use `similarCasesLight` for improved performance. Doesn't support sort, filter, pagination, extraData, or output |
        || <nobr>[Case](https://docs.vendor.example/thehive/user-guides/analyst-corner/cases/about-cases/) </nobr>| <nobr>`similarCaseCount` *(deprecated)* </nobr>| Use `similarCaseLightCount` for improved performance. Returns a value directly. Doesn't support sort, filter, pagination, extraData, or output |
        || <nobr>[Case](https://docs.vendor.example/thehive/user-guides/analyst-corner/cases/about-cases/) </nobr>| <nobr>`similarAlerts` *(deprecated)* </nobr>| Use `similarAlertsLight` for improved performance. Doesn't support sort, filter, pagination, extraData, or output |
        || <nobr>[Case](https://docs.vendor.example/thehive/user-guides/analyst-corner/cases/about-cases/) </nobr>| <nobr>`similarAlertCount` *(deprecated)* </nobr>| Use `similarAlertLightCount` for improved performance. Returns a value directly. Doesn't support sort, filter, pagination, extraData, or output |
        || <nobr>[Case](https://docs.vendor.example/thehive/user-guides/analyst-corner/cases/about-cases/) </nobr>| <nobr>`linkedCases` *(deprecated)* </nobr>| Alias for `similarCases`. Use `similarCasesLight` instead. Doesn't support sort, filter, pagination, extraData, or output |
        || <nobr>[Case](https://docs.vendor.example/thehive/user-guides/analyst-corner/cases/about-cases/) </nobr>| <nobr>`linkedCaseCount` *(deprecated)* </nobr>| Use `similarCaseLightCount` for improved performance. Returns a value directly. Doesn't support sort, filter, pagination, extraData, or output |
        || <nobr>[Case](https://docs.vendor.example/thehive/user-guides/analyst-corner/cases/about-cases/) </nobr>| <nobr>`customEvents` </nobr>| Custom events attached to the case in the timeline |
        || <nobr>[Case](https://docs.vendor.example/thehive/user-guides/analyst-corner/cases/about-cases/) </nobr>| <nobr>`caseReports` </nobr>| Case reports of the case |
        || <nobr>[Case](https://docs.vendor.example/thehive/user-guides/analyst-corner/cases/about-cases/) </nobr>| <nobr>`timeline` </nobr>| Activity timeline of the case |
        || <nobr>[Case](https://docs.vendor.example/thehive/user-guides/analyst-corner/cases/about-cases/) </nobr>| <nobr>`actions` </nobr>| Cortex responder executions run on the case |
        || <nobr>[Case](https://docs.vendor.example/thehive/user-guides/analyst-corner/cases/about-cases/) </nobr>| <nobr>`external` </nobr>| Restricts the result set to external-access cases ([TheHive Portal](https://docs.vendor.example/thehive/administration/thehive-portal/about-thehive-portal/)). Requires a Platinum or One license. |
        || <nobr>[Alert](https://docs.vendor.example/thehive/user-guides/analyst-corner/alerts/about-alerts/) </nobr>| <nobr>`case` </nobr>| Case the alert was merged into |
        || <nobr>[Alert](https://docs.vendor.example/thehive/user-guides/analyst-corner/alerts/about-alerts/) </nobr>| <nobr>`observables` </nobr>| Observables of the alert |
        || <nobr>[Alert](https://docs.vendor.example/thehive/user-guides/analyst-corner/alerts/about-alerts/) </nobr>| <nobr>`procedures` </nobr>| Procedures (TTPs) attached to the alert |
        || <nobr>[Alert](https://docs.vendor.example/thehive/user-guides/analyst-corner/alerts/about-alerts/) </nobr>| <nobr>`comments` </nobr>| Comments on the alert |
        || <nobr>[Alert](https://docs.vendor.example/thehive/user-guides/analyst-corner/alerts/about-alerts/) </nobr>| <nobr>`attachments` </nobr>| Attachments of the alert |
        || <nobr>[Alert](https://docs.vendor.example/thehive/user-guides/analyst-corner/alerts/about-alerts/) </nobr>| <nobr>`assignableUsers` </nobr>| Users who can be assigned to the alert |
        || <nobr>[Alert](https://docs.vendor.example/thehive/user-guides/analyst-corner/alerts/about-alerts/) </nobr>| <nobr>`similarCasesLight` </nobr>| Cases sharing observables with this alert, with the matching observables grouped by data type. Doesn't support sort, filter, pagination, extraData, or output |
        || <nobr>[Alert](https://docs.vendor.example/thehive/user-guides/analyst-corner/alerts/about-alerts/) </nobr>| <nobr>`similarCaseLightCount` </nobr>| Number of cases sharing observables with this alert. Returns a value directly. Doesn't support sort, filter, pagination, extraData, or output |
        || <nobr>[Alert](https://docs.vendor.example/thehive/user-guides/analyst-corner/alerts/about-alerts/) </nobr>| <nobr>`similarAlertsLight` </nobr>| Alerts sharing observables with this alert, with the matching observables grouped by data type. Doesn't support sort, filter, pagination, extraData, or output |
        || <nobr>[Alert](https://docs.vendor.example/thehive/user-guides/analyst-corner/alerts/about-alerts/) </nobr>| <nobr>`similarAlertLightCount` </nobr>| Number of alerts sharing observables with this alert. Returns a value directly. Doesn't support sort, filter, pagination, extraData, or output |
        || <nobr>[Alert](https://docs.vendor.example/thehive/user-guides/analyst-corner/alerts/about-alerts/) </nobr>| <nobr>`similarCases` *(deprecated)* </nobr>| Use `similarCasesLight` for improved performance. Doesn't support sort, filter, pagination, extraData, or output |
        || <nobr>[Alert](https://docs.vendor.example/thehive/user-guides/analyst-corner/alerts/about-alerts/) </nobr>| <nobr>`similarCaseCount` *(deprecated)* </nobr>| Use `similarCaseLightCount` for improved performance. Returns a value directly. Doesn't support sort, filter, pagination, extraData, or output |
        || <nobr>[Alert](https://docs.vendor.example/thehive/user-guides/analyst-corner/alerts/about-alerts/) </nobr>| <nobr>`similarAlerts` *(deprecated)* </nobr>| Use `similarAlertsLight` for improved performance. Doesn't support sort, filter, pagination, extraData, or output |
        || <nobr>[Alert](https://docs.vendor.example/thehive/user-guides/analyst-corner/alerts/about-alerts/) </nobr>| <nobr>`similarAlertCount` *(deprecated)* </nobr>| Use `similarAlertLightCount` for improved performance. Returns a value directly. Doesn't support sort, filter, pagination, extraData, or output |
        || <nobr>[Alert](https://docs.vendor.example/thehive/user-guides/analyst-corner/alerts/about-alerts/) </nobr>| <nobr>`actions` </nobr>| Cortex responder executions run on the alert |
        || <nobr>[Task](https://docs.vendor.example/thehive/user-guides/analyst-corner/tasks/about-tasks/) </nobr>| <nobr>`case` </nobr>| Case the task belongs to |
        || <nobr>[Task](https://docs.vendor.example/thehive/user-guides/analyst-corner/tasks/about-tasks/) </nobr>| <nobr>`caseTemplate` </nobr>| Case template the task originates from |
        || <nobr>[Task](https://docs.vendor.example/thehive/user-guides/analyst-corner/tasks/about-tasks/) </nobr>| <nobr>`logs` </nobr>| Task logs of the task |
        || <nobr>[Task](https://docs.vendor.example/thehive/user-guides/analyst-corner/tasks/about-tasks/) </nobr>| <nobr>`shares` </nobr>| Sharing configurations of the task |
        || <nobr>[Task](https://docs.vendor.example/thehive/user-guides/analyst-corner/tasks/about-tasks/) </nobr>| <nobr>`organisations` </nobr>| Organizations the task is shared with |
        || <nobr>[Task](https://docs.vendor.example/thehive/user-guides/analyst-corner/tasks/about-tasks/) </nobr>| <nobr>`assignableUsers` </nobr>| Users who can be assigned to the task |
        || <nobr>[Task](https://docs.vendor.example/thehive/user-guides/analyst-corner/tasks/about-tasks/) </nobr>| <nobr>`inCase` </nobr>| Restricts the result set to tasks linked to a case (excludes case-template tasks) |
        || <nobr>[Task](https://docs.vendor.example/thehive/user-guides/analyst-corner/tasks/about-tasks/) </nobr>| <nobr>`actions` </nobr>| Cortex responder executions run on the task |
        || <nobr>[Observable](https://docs.vendor.example/thehive/user-guides/analyst-corner/cases/observables/about-observables/) </nobr>| <nobr>`case` </nobr>| Case the observable belongs to |
        || <nobr>[Observable](https://docs.vendor.example/thehive/user-guides/analyst-corner/cases/observables/about-observables/) </nobr>| <nobr>`alert` </nobr>| Alert the observable belongs to |
        || <nobr>[Observable](https://docs.vendor.example/thehive/user-guides/analyst-corner/cases/observables/about-observables/) </nobr>| <nobr>`shares` </nobr>| Sharing configurations of the observable |
        || <nobr>[Observable](https://docs.vendor.example/thehive/user-guides/analyst-corner/cases/observables/about-observables/) </nobr>| <nobr>`organisations` </nobr>| Organizations the observable is shared with |
        || <nobr>[Observable](https://docs.vendor.example/thehive/user-guides/analyst-corner/cases/observables/about-observables/) </nobr>| <nobr>`similar` </nobr>| Observables similar to this one |
        || <nobr>[Observable](https://docs.vendor.example/thehive/user-guides/analyst-corner/cases/observables/about-observables/) </nobr>| <nobr>`attachments` </nobr>| Attachments of the observable |
        || <nobr>[Observable](https://docs.vendor.example/thehive/user-guides/analyst-corner/cases/observables/about-observables/) </nobr>| <nobr>`jobs` </nobr>| Cortex analysis jobs run on the observable |
        || <nobr>[Observable](https://docs.vendor.example/thehive/user-guides/analyst-corner/cases/observables/about-observables/) </nobr>| <nobr>`actions` </nobr>| Cortex responder executions run on the observable |
        || <nobr>[Observable](https://docs.vendor.example/thehive/user-guides/analyst-corner/cases/observables/about-observables/) </nobr>| <nobr>`fromCase` </nobr>| Restricts the result set to observables attached to a case |
        || <nobr>[Observable](https://docs.vendor.example/thehive/user-guides/analyst-corner/cases/observables/about-observables/) </nobr>| <nobr>`fromAlert` </nobr>| Restricts the result set to observables attached to an alert |
        || <nobr>[Observable](https://docs.vendor.example/thehive/user-guides/analyst-corner/cases/observables/about-observables/) </nobr>| <nobr>`fromJobReport` </nobr>| Restricts the result set to observables produced by a Cortex analyzer report |
        || <nobr>[Log](https://docs.vendor.example/thehive/user-guides/analyst-corner/tasks/about-task-logs/) </nobr>| <nobr>`attachments` </nobr>| Attachments of the log |
        || <nobr>[Log](https://docs.vendor.example/thehive/user-guides/analyst-corner/tasks/about-task-logs/) </nobr>| <nobr>`actions` </nobr>| Cortex responder executions run on the task log |
        || <nobr>[Share](https://docs.vendor.example/thehive/administration/organizations/about-organizations-sharing-rules/) </nobr>| <nobr>`case` </nobr>| Case associated with the share |
        || <nobr>[Share](https://docs.vendor.example/thehive/administration/organizations/about-organizations-sharing-rules/) </nobr>| <nobr>`observables` </nobr>| Observables associated with the share |
        || <nobr>[Share](https://docs.vendor.example/thehive/administration/organizations/about-organizations-sharing-rules/) </nobr>| <nobr>`tasks` </nobr>| Tasks associated with the share |
        || <nobr>[Share](https://docs.vendor.example/thehive/administration/organizations/about-organizations-sharing-rules/) </nobr>| <nobr>`organisation` </nobr>| Organization associated with the share |
        || <nobr>[Case template](https://docs.vendor.example/thehive/user-guides/organization/configure-organization/manage-templates/case-templates/about-case-templates/) </nobr>| <nobr>`tasks` </nobr>| Task templates of the case template |
        || <nobr>[Case template](https://docs.vendor.example/thehive/user-guides/organization/configure-organization/manage-templates/case-templates/about-case-templates/) </nobr>| <nobr>`pageTemplates` </nobr>| Page templates of the case template |
        || <nobr>[Page template](https://docs.vendor.example/thehive/user-guides/organization/configure-organization/manage-templates/case-page-templates/about-case-page-templates/) </nobr>| <nobr>`caseTemplates` </nobr>| Case templates that include the page template |
        || <nobr>[Page template](https://docs.vendor.example/thehive/user-guides/organization/configure-organization/manage-templates/case-page-templates/about-case-page-templates/) </nobr>| <nobr>`headerPage` *(experimental)* </nobr>| Page template header info, without the content field. Accepts `from`, `to`, and `extraData` pagination parameters |
        || <nobr>[Organization](https://docs.vendor.example/thehive/administration/organizations/about-organizations/) </nobr>| <nobr>`users` </nobr>| Users in the organization |
        || <nobr>[Organization](https://docs.vendor.example/thehive/administration/organizations/about-organizations/) </nobr>| <nobr>`caseTemplates` </nobr>| Case templates of the organization |
        || <nobr>[Organization](https://docs.vendor.example/thehive/administration/organizations/about-organizations/) </nobr>| <nobr>`alerts` </nobr>| Alerts of the organization |
        || <nobr>[Organization](https://docs.vendor.example/thehive/administration/organizations/about-organizations/) </nobr>| <nobr>`attachments` </nobr>| Attachments of the organization |
        || <nobr>[Organization](https://docs.vendor.example/thehive/administration/organizations/about-organizations/) </nobr>| <nobr>`visible` </nobr>| Restricts the result set to organizations visible to the current user |
        || <nobr>[User](https://docs.vendor.example/thehive/user-guides/organization/configure-organization/manage-user-accounts/about-user-accounts/) </nobr>| <nobr>`tasks` </nobr>| Tasks assigned to the user |
        || <nobr>[User](https://docs.vendor.example/thehive/user-guides/organization/configure-organization/manage-user-accounts/about-user-accounts/) </nobr>| <nobr>`cases` </nobr>| Cases assigned to the user |
        || <nobr>[User](https://docs.vendor.example/thehive/user-guides/organization/configure-organization/manage-user-accounts/about-user-accounts/) </nobr>| <nobr>`alerts` </nobr>| Alerts assigned to the user |
        || <nobr>[Tag](https://docs.vendor.example/thehive/user-guides/analyst-corner/cases/tags/about-tags/) </nobr>| <nobr>`freetags` </nobr>| Restricts the result set to custom tags of the current organization |
        || <nobr>[Tag](https://docs.vendor.example/thehive/user-guides/analyst-corner/cases/tags/about-tags/) </nobr>| <nobr>`text` </nobr>| Display name of each tag. Doesn't support sort, filter, pagination, or extraData |
        || <nobr>[Catalog of patterns](https://docs.vendor.example/thehive/user-guides/analyst-corner/cases/ttps/about-ttps/) </nobr>| <nobr>`patterns` </nobr>| Techniques in the attack catalog |
        || <nobr>[Catalog of patterns](https://docs.vendor.example/thehive/user-guides/analyst-corner/cases/ttps/about-ttps/) </nobr>| <nobr>`tactics` </nobr>| Tactics in the attack catalog. Supports sort, filter, count, and aggregation. Doesn't support pagination, extraData, or output |
        || <nobr>[Taxonomy](https://docs.vendor.example/thehive/administration/taxonomies/about-taxonomies/) </nobr>| <nobr>`tags` </nobr>| Tags belonging to the taxonomy |
        || <nobr>[Case report template](https://docs.vendor.example/thehive/user-guides/organization/configure-organization/manage-templates/case-report-templates/about-case-report-templates/) </nobr>| <nobr>`attachments` </nobr>| Files uploaded to the template for use in `Image` widgets |
        || <nobr>Job (Cortex) </nobr>| <nobr>`observable` </nobr>| Observable the job analyzed |
        || <nobr>Job (Cortex) </nobr>| <nobr>`reportObservables` </nobr>| Observables produced by the analyzer report |
        |
        |</details>
        |
        |<details>
        |<summary><strong>Available extraData fields by entity</strong></summary>
        |
        || <nobr>Entity </nobr>| <nobr>extraData value </nobr>| Description |
        ||---|---|---|
        || <nobr>Any entity </nobr>| <nobr>`total` </nobr>| Total number of matching results across all pages. Returned in the `X-Total` response header |
        || <nobr>[Case](https://docs.vendor.example/thehive/user-guides/analyst-corner/cases/about-cases/) </nobr>| <nobr>`observableStats` </nobr>| Statistics about observables in the case |
        || <nobr>[Case](https://docs.vendor.example/thehive/user-guides/analyst-corner/cases/about-cases/) </nobr>| <nobr>`taskStats` </nobr>| Statistics about tasks in the case |
        || <nobr>[Case](https://docs.vendor.example/thehive/user-guides/analyst-corner/cases/about-cases/) </nobr>| <nobr>`alerts` </nobr>| Alerts linked to the case |
        || <nobr>[Case](https://docs.vendor.example/thehive/user-guides/analyst-corner/cases/about-cases/) </nobr>| <nobr>`alertCount` </nobr>| Number of alerts linked to the case |
        || <nobr>[Case](https://docs.vendor.example/thehive/user-guides/analyst-corner/cases/about-cases/) </nobr>| <nobr>`isOwner` </nobr>| Whether the requesting organization owns the case |
        || <nobr>[Case](https://docs.vendor.example/thehive/user-guides/analyst-corner/cases/about-cases/) </nobr>| <nobr>`shareCount` </nobr>| Number of organizations the case is shared with |
        || <nobr>[Case](https://docs.vendor.example/thehive/user-guides/analyst-corner/cases/about-cases/) </nobr>| <nobr>`permissions` </nobr>| Permissions the current user has on the case |
        || <nobr>[Case](https://docs.vendor.example/thehive/user-guides/analyst-corner/cases/about-cases/) </nobr>| <nobr>`actionRequired` </nobr>| Whether an action is required from the current user |
        || <nobr>[Case](https://docs.vendor.example/thehive/user-guides/analyst-corner/cases/about-cases/) </nobr>| <nobr>`procedureCount` </nobr>| Number of procedures (TTPs) attached to the case |
        || <nobr>[Case](https://docs.vendor.example/thehive/user-guides/analyst-corner/cases/about-cases/) </nobr>| <nobr>`attachmentCount` </nobr>| Number of attachments in the case |
        || <nobr>[Case](https://docs.vendor.example/thehive/user-guides/analyst-corner/cases/about-cases/) </nobr>| <nobr>`contributors` </nobr>| Users who have contributed to the case |
        || <nobr>[Case](https://docs.vendor.example/thehive/user-guides/analyst-corner/cases/about-cases/) </nobr>| <nobr>`computed.handlingDuration` </nobr>| Time elapsed from case creation to close (in milliseconds) |
        || <nobr>[Case](https://docs.vendor.example/thehive/user-guides/analyst-corner/cases/about-cases/) </nobr>| <nobr>`computed.handlingDurationInSeconds` </nobr>| Handling duration in seconds |
        || <nobr>[Case](https://docs.vendor.example/thehive/user-guides/analyst-corner/cases/about-cases/) </nobr>| <nobr>`computed.handlingDurationInMinutes` </nobr>| Handling duration in minutes |
        || <nobr>[Case](https://docs.vendor.example/thehive/user-guides/analyst-corner/cases/about-cases/) </nobr>| <nobr>`computed.handlingDurationInHours` </nobr>| Handling duration in hours |
        || <nobr>[Case](https://docs.vendor.example/thehive/user-guides/analyst-corner/cases/about-cases/) </nobr>| <nobr>`computed.handlingDurationInDays` </nobr>| Handling duration in days |
        || <nobr>[Case](https://docs.vendor.example/thehive/user-guides/analyst-corner/cases/about-cases/) </nobr>| <nobr>`status` </nobr>| Status object with stage and color |
        || <nobr>[Case](https://docs.vendor.example/thehive/user-guides/analyst-corner/cases/about-cases/) </nobr>| <nobr>`owningOrganisation` </nobr>| Organization that owns the case |
        || <nobr>[Case](https://docs.vendor.example/thehive/user-guides/analyst-corner/cases/about-cases/) </nobr>| <nobr>`links` </nobr>| Cases linked to this case |
        || <nobr>[Alert](https://docs.vendor.example/thehive/user-guides/analyst-corner/alerts/about-alerts/) </nobr>| <nobr>`importDate` </nobr>| Date the alert was merged into a case |
        || <nobr>[Alert](https://docs.vendor.example/thehive/user-guides/analyst-corner/alerts/about-alerts/) </nobr>| <nobr>`caseNumber` *(deprecated)* </nobr>| Number of the case the alert was merged into |
        || <nobr>[Alert](https://docs.vendor.example/thehive/user-guides/analyst-corner/alerts/about-alerts/) </nobr>| <nobr>`relatedCase` </nobr>| Case the alert was merged into |
        || <nobr>[Alert](https://docs.vendor.example/thehive/user-guides/analyst-corner/alerts/about-alerts/) </nobr>| <nobr>`status` </nobr>| Status object with stage and color |
        || <nobr>[Alert](https://docs.vendor.example/thehive/user-guides/analyst-corner/alerts/about-alerts/) </nobr>| <nobr>`procedureCount` </nobr>| Number of procedures (TTPs) attached to the alert |
        || <nobr>[Task](https://docs.vendor.example/thehive/user-guides/analyst-corner/tasks/about-tasks/) </nobr>| <nobr>`case` </nobr>| Case the task belongs to |
        || <nobr>[Task](https://docs.vendor.example/thehive/user-guides/analyst-corner/tasks/about-tasks/) </nobr>| <nobr>`caseId` </nobr>| ID of the case the task belongs to |
        || <nobr>[Task](https://docs.vendor.example/thehive/user-guides/analyst-corner/tasks/about-tasks/) </nobr>| <nobr>`caseTemplate` </nobr>| Case template the task originates from |
        || <nobr>[Task](https://docs.vendor.example/thehive/user-guides/analyst-corner/tasks/about-tasks/) </nobr>| <nobr>`caseTemplateId` </nobr>| ID of the case template |
        || <nobr>[Task](https://docs.vendor.example/thehive/user-guides/analyst-corner/tasks/about-tasks/) </nobr>| <nobr>`isOwner` </nobr>| Whether the requesting organization owns the task |
        || <nobr>[Task](https://docs.vendor.example/thehive/user-guides/analyst-corner/tasks/about-tasks/) </nobr>| <nobr>`shareCount` </nobr>| Number of organizations the task is shared with |
        || <nobr>[Task](https://docs.vendor.example/thehive/user-guides/analyst-corner/tasks/about-tasks/) </nobr>| <nobr>`actionRequired` </nobr>| Whether an action is required on the task |
        || <nobr>[Task](https://docs.vendor.example/thehive/user-guides/analyst-corner/tasks/about-tasks/) </nobr>| <nobr>`actionRequiredMap` </nobr>| Map of organizations requiring action on the task |
        || <nobr>[Task](https://docs.vendor.example/thehive/user-guides/analyst-corner/tasks/about-tasks/) </nobr>| <nobr>`logCount` </nobr>| Number of logs in the task |
        || <nobr>[Observable](https://docs.vendor.example/thehive/user-guides/analyst-corner/cases/observables/about-observables/) </nobr>| <nobr>`seen` *(deprecated)* </nobr>| Whether the observable has been seen in other cases |
        || <nobr>[Observable](https://docs.vendor.example/thehive/user-guides/analyst-corner/cases/observables/about-observables/) </nobr>| <nobr>`seenSummary` </nobr>| Summary of cases where the observable appears |
        || <nobr>[Observable](https://docs.vendor.example/thehive/user-guides/analyst-corner/cases/observables/about-observables/) </nobr>| <nobr>`shares` </nobr>| Organizations the observable is shared with |
        || <nobr>[Observable](https://docs.vendor.example/thehive/user-guides/analyst-corner/cases/observables/about-observables/) </nobr>| <nobr>`links` </nobr>| Observables linked to this one |
        || <nobr>[Observable](https://docs.vendor.example/thehive/user-guides/analyst-corner/cases/observables/about-observables/) </nobr>| <nobr>`permissions` </nobr>| Permissions the current user has on the observable |
        || <nobr>[Observable](https://docs.vendor.example/thehive/user-guides/analyst-corner/cases/observables/about-observables/) </nobr>| <nobr>`isOwner` </nobr>| Whether the requesting organization owns the observable |
        || <nobr>[Observable](https://docs.vendor.example/thehive/user-guides/analyst-corner/cases/observables/about-observables/) </nobr>| <nobr>`shareCount` </nobr>| Number of organizations the observable is shared with |
        || <nobr>[Log](https://docs.vendor.example/thehive/user-guides/analyst-corner/tasks/about-task-logs/) </nobr>| <nobr>`case` </nobr>| Case the task log belongs to |
        || <nobr>[Log](https://docs.vendor.example/thehive/user-guides/analyst-corner/tasks/about-task-logs/) </nobr>| <nobr>`task` </nobr>| Task the log belongs to |
        || <nobr>[Log](https://docs.vendor.example/thehive/user-guides/analyst-corner/tasks/about-task-logs/) </nobr>| <nobr>`taskId` </nobr>| ID of the task the log belongs to |
        || <nobr>[Log](https://docs.vendor.example/thehive/user-guides/analyst-corner/tasks/about-task-logs/) </nobr>| <nobr>`actionCount` </nobr>| Number of actions on the task log |
        || <nobr>Comment </nobr>| <nobr>`links` </nobr>| Case or alert the comment belongs to |
        || <nobr>[Procedure](https://docs.vendor.example/thehive/user-guides/analyst-corner/cases/ttps/about-ttps/) </nobr>| <nobr>`pattern` </nobr>| Attack techniques associated with the procedure |
        || <nobr>[Procedure](https://docs.vendor.example/thehive/user-guides/analyst-corner/cases/ttps/about-ttps/) </nobr>| <nobr>`tactic` </nobr>| Attack tactics associated with the procedure |
        || <nobr>[Procedure](https://docs.vendor.example/thehive/user-guides/analyst-corner/cases/ttps/about-ttps/) </nobr>| <nobr>`patternParent` </nobr>| Parent attack technique in the hierarchy |
        || <nobr>[Procedure](https://docs.vendor.example/thehive/user-guides/analyst-corner/cases/ttps/about-ttps/) </nobr>| <nobr>`patternTactics` </nobr>| All tactics associated with the attack technique |
        || <nobr>[Procedure](https://docs.vendor.example/thehive/user-guides/analyst-corner/cases/ttps/about-ttps/) </nobr>| <nobr>`patternCatalog` </nobr>| Catalog the attack technique belongs to |
        || <nobr>[Organization](https://docs.vendor.example/thehive/administration/organizations/about-organizations/) </nobr>| <nobr>`userCount` </nobr>| Number of users in the organization |
        || <nobr>[User](https://docs.vendor.example/thehive/user-guides/organization/configure-organization/manage-user-accounts/about-user-accounts/) </nobr>| <nobr>`lockout` </nobr>| Information about authentication lockout for the user |
        || <nobr>[User](https://docs.vendor.example/thehive/user-guides/organization/configure-organization/manage-user-accounts/about-user-accounts/) </nobr>| <nobr>`organisations` </nobr>| Organizations the user belongs to |
        || <nobr>[Pattern](https://docs.vendor.example/thehive/user-guides/analyst-corner/cases/ttps/about-ttps/) </nobr>| <nobr>`parent` </nobr>| Parent attack technique in the hierarchy |
        || <nobr>[Pattern](https://docs.vendor.example/thehive/user-guides/analyst-corner/cases/ttps/about-ttps/) </nobr>| <nobr>`children` </nobr>| Child attack techniques in the hierarchy |
        || <nobr>[Pattern](https://docs.vendor.example/thehive/user-guides/analyst-corner/cases/ttps/about-ttps/) </nobr>| <nobr>`tactics` </nobr>| Tactics associated with the attack technique |
        || <nobr>[Pattern](https://docs.vendor.example/thehive/user-guides/analyst-corner/cases/ttps/about-ttps/) </nobr>| <nobr>`catalog` </nobr>| Catalog the attack technique belongs to |
        || <nobr>[Catalog of patterns](https://docs.vendor.example/thehive/user-guides/analyst-corner/cases/ttps/about-ttps/) </nobr>| <nobr>`tactics` </nobr>| Tactics defined in the attack catalog |
        || <nobr>[Tag](https://docs.vendor.example/thehive/user-guides/analyst-corner/cases/tags/about-tags/) </nobr>| <nobr>`usage` </nobr>| Usage statistics for the tag |
        || <nobr>[Taxonomy](https://docs.vendor.example/thehive/administration/taxonomies/about-taxonomies/) </nobr>| <nobr>`enabled` </nobr>| Whether the taxonomy is enabled in the current organization |
        || <nobr>[Custom field](https://docs.vendor.example/thehive/administration/custom-fields/about-custom-fields/) </nobr>| <nobr>`deletable` </nobr>| Whether the custom field can be deleted |
        || <nobr>[Alert status](https://docs.vendor.example/thehive/administration/status/about-statuses/) </nobr>| <nobr>`canDelete` </nobr>| Whether the alert status can be deleted |
        || <nobr>[Case status](https://docs.vendor.example/thehive/administration/status/about-statuses/) </nobr>| <nobr>`canDelete` </nobr>| Whether the case status can be deleted |
        || <nobr>[Case template](https://docs.vendor.example/thehive/user-guides/organization/configure-organization/manage-templates/case-templates/about-case-templates/) </nobr>| <nobr>`pageTemplateHeaders` </nobr>| Headers of the page templates linked to the case template |
        || <nobr>[Page template](https://docs.vendor.example/thehive/user-guides/organization/configure-organization/manage-templates/case-page-templates/about-case-page-templates/) </nobr>| <nobr>`caseTemplateCount` </nobr>| Number of case templates that include this page template |
        || <nobr>Job (Cortex) </nobr>| <nobr>`links` </nobr>| Case or alert the Cortex job's observable belongs to |
        || <nobr>Job (Cortex) </nobr>| <nobr>`report` </nobr>| Cortex analyzer report content |
        || <nobr>[Attachment](https://docs.vendor.example/thehive/user-guides/analyst-corner/cases/attachments/about-attachments/) </nobr>| <nobr>`task` </nobr>| Task log the attachment belongs to (when the attachment is a log attachment) |
        |
        |</details>
        |""".stripMargin)
    .in("query")
    .post
    .in(
      jsonBody[InputQuery]
        .example(listCaseExample)
    )
    .out(
      jsonBody[JsValue]
        .description("Success")
        .example(listCaseOutputExample)
    )
    .out(header[Option[Long]]("X-Total").description("Total number of matching results across all pages. Only present when `total` is included in `extraData`."))

  /**
   * Request example shown for the body. Being a def, it is rebuilt on each call, and it is safe to
   * read while `query` initializes. Its steps follow the chain shape that the description's own
   * examples use: a listing operation first, then a filter on severity, a sort on creation date,
   * and a page step whose extraData asks for taskStats, shareCount and total. The trailing Seq
   * names the one field to drop from each item. In line with it, listCaseOutputExample contains no
   * description field.
   */
  private def listCaseExample: InputQuery =
    // Written through InputQuery.format, this becomes an object with "excludeFields":
    // ["description"] and a "query" array of four objects. The first is {"_name": "listCase"}. The
    // second is {"_eq": {"_field": "severity", "_value": 3}, "_name": "filter"}. The third is
    // {"_fields": [{"_createdAt": "desc"}], "_name": "sort"}. The fourth is {"from": 0, "to": 10,
    // "extraData": ["taskStats", "shareCount", "total"], "_name": "page"}.
    // InputQueryNamedOperation.writes shapes each of these elements.
    InputQuery(
      // Get 10 cases with severity 3 ordered in the descending order of creation date
      Seq(
        InputQueryGenericOperation("listCase"),
        InputQueryFilterOperation(Some(Json.obj("_field" -> "severity", "_value" -> 3))),
        InputQuerySortOperation(Seq(Json.obj("_createdAt" -> "desc"))),
        InputQueryPagingOperation(0, 10, Some(Seq("taskStats", "shareCount", "total")))
      ),
      Seq("description")
    )

  /**
   * Response example for the JSON body: two case objects, with the one whose _createdAt is larger
   * listed first, as the example request's descending sort on _createdAt asks. Each item's
   * extraData holds only taskStats and shareCount. The requested total is not in the body; the
   * header description on `query` places it in X-Total instead. The val is lazy because `query`,
   * declared above, reads it while the object is still initializing.
   */
  private lazy val listCaseOutputExample: JsValue =
    // Json.parse throws on malformed text. The first read happens while `query` is built, so a
    // broken edit here makes the whole object fail to initialize, not just this example. In the
    // second item, handlingDuration and timeToResolve both equal closedDate minus newDate: a gap
    // of 172800000 ms, or two days. This matches the description's note that handlingDuration is
    // in milliseconds. The first item is still InProgress and has no endDate, closedDate or
    // handlingDuration.
    Json.parse("""[
    {
      "_id": "~98112",
      "_type": "Case",
      "_createdBy": "alice@example.com",
      "_createdAt": 1745539200000,
      "_updatedBy": "alice@example.com",
      "_updatedAt": 1745625600000,
      "number": 412,
      "title": "Suspicious Ransomware Activity",
      "severity": 3,
      "severityLabel": "High",
      "startDate": 1745539200000,
      "tags": ["ransomware", "file-encryption", "TheOrganization"],
      "flag": true,
      "tlp": 3,
      "tlpLabel": "Red",
      "pap": 2,
      "papLabel": "Amber",
      "status": "InProgress",
      "stage": "InProgress",
      "assignee": "alice@example.com",
      "access": { "_kind": "OrganisationAccessKind" },
      "customFields": [],
      "extraData": {
        "taskStats": { "Waiting": 1, "InProgress": 4, "Completed": 4, "Cancel": 0 },
        "shareCount": 2
      },
      "newDate": 1745539200000,
      "inProgressDate": 1745542800000,
      "timeToDetect": 0
    },
    {
      "_id": "~98098",
      "_type": "Case",
      "_createdBy": "alice@example.com",
      "_createdAt": 1745452800000,
      "_updatedBy": "alice@example.com",
      "_updatedAt": 1745625600000,
      "number": 408,
      "title": "Unauthorized Access – Compromised Employee Account",
      "severity": 3,
      "severityLabel": "High",
      "startDate": 1745452800000,
      "endDate": 1745625600000,
      "tags": ["intrusion", "compromised-account", "TheOrganization"],
      "flag": true,
      "tlp": 3,
      "tlpLabel": "Red",
      "pap": 3,
      "papLabel": "Red",
      "status": "Closed",
      "stage": "Closed",
      "impactStatus": "WithImpact",
      "assignee": "alice@example.com",
      "access": { "_kind": "OrganisationAccessKind" },
      "customFields": [],
      "extraData": {
        "taskStats": { "Waiting": 0, "InProgress": 0, "Completed": 5, "Cancel": 0 },
        "shareCount": 1
      },
      "newDate": 1745452800000,
      "inProgressDate": 1745456400000,
      "closedDate": 1745625600000,
      "timeToDetect": 0,
      "timeToResolve": 172800000,
      "handlingDuration": 172800000
    }
  ]""")

  /**
   * Top-level request body. `query` keeps the client's steps in the order sent. `excludeFields`
   * names output fields to leave out. Neither field is an Option, so the derived format treats
   * both keys as required. A client with nothing to exclude must send "excludeFields": [] rather
   * than omit it, and a missing key fails the read with a path-missing error.
   */
  case class InputQuery(
      query: Seq[InputQueryNamedOperation],
      excludeFields: Seq[String]
  )

  /**
   * Companion holding the two implicits picked up for InputQuery by the `jsonBody[InputQuery]`
   * input on `query`: the Play JSON format and the tapir schema.
   */
  object InputQuery {
    /**
     * Macro-derived format over the two constructor fields. When an InputQuery is written, each
     * element of `query` goes through InputQueryNamedOperation.writes from the trait's companion.
     * The result is an array of step objects that each carry `_name`, as traced on
     * listCaseExample.
     */
    implicit val format: OFormat[InputQuery] = Json.format[InputQuery]
    /**
     * Derived schema whose `query` items take the discriminated schema from
     * InputQueryNamedOperation's companion, so the generated docs present each step as sort,
     * filter, page or a named operation. `excludeFields` appears as a required array of strings.
     */
    implicit val schema: Schema[InputQuery]  = Schema.derived
  }

  /**
   * Base of every request step. Because it is sealed, the four case classes in this object are its
   * only subtypes, and the compiler can check the match in `writes` for exhaustiveness. Adding a
   * fifth step type needs a new case in `writes` and a new entry in `schema`; otherwise the match
   * warns and fails at runtime for the new type.
   */
  sealed trait InputQueryNamedOperation {
    /**
     * Discriminator name for a step. Sort, filter and page return a constant from a def, so it is
     * not a constructor field and their derived formats neither write nor read it.
     * InputQueryGenericOperation takes it as a constructor field and can hold any string the
     * caller gives.
     */
    def _name: String
  }

  /**
   * Companion supplying the trait-level JSON writer and the schema that InputQuery's derived
   * format and schema resolve for the elements of `query`.
   */
  object InputQueryNamedOperation {
    /**
     * Turns any step into a JSON object that carries `_name`. The sort, filter and page steps
     * reuse their own derived formats and then append `_name`, because those formats only see
     * constructor fields. The generic step is written as `_name` alone. With `++` the right-hand
     * key wins on a clash, but the derived objects never contain `_name`, so nothing is
     * overwritten.
     */
    implicit val writes: OWrites[InputQueryNamedOperation] = OWrites[InputQueryNamedOperation] {
      // A filter holding Some(obj) writes {"_eq": obj, "_name": "filter"}. A filter holding None
      // has its `_eq` key left out by the derived format, which leaves just {"_name": "filter"}.
      case f: InputQueryFilterOperation  => Json.toJsObject(f) ++ Json.obj("_name" -> "filter")
      // Built directly instead of through the derived format, with the same single-key result. For
      // example, InputQueryGenericOperation("listCase") writes {"_name": "listCase"}, and
      // InputQueryGenericOperation("count") writes {"_name": "count"}.
      case g: InputQueryGenericOperation => Json.obj("_name" -> g._name)
      // Writes the field-to-direction objects under `_fields` as given. For example,
      // Seq(Json.obj("_createdAt" -> "desc")) becomes {"_fields": [{"_createdAt": "desc"}],
      // "_name": "sort"}. An empty Seq still writes "_fields": [].
      case s: InputQuerySortOperation    => Json.toJsObject(s) ++ Json.obj("_name" -> "sort")
      // Writes from, to and, only when present, extraData. For example, (0, 10,
      // Some(Seq("total"))) becomes {"from": 0, "to": 10, "extraData": ["total"], "_name":
      // "page"}, and (0, 10, None) becomes {"from": 0, "to": 10, "_name": "page"}. Both Ints are
      // copied as given, with no comparison between them.
      case p: InputQueryPagingOperation  => Json.toJsObject(p) ++ Json.obj("_name" -> "page")
    }
    // No reader is provided: named operations are never decoded through this value
    implicit val reads: Reads[InputQueryNamedOperation] = null
    /**
     * Documentation schema for one step, discriminated by `_name`. The first function reads the
     * discriminator value from an instance. `identity` is how tapir turns that String into the
     * label it looks up among the mapping keys that follow.
     */
    implicit val schema: Schema[InputQueryNamedOperation] =
      // Sort, filter and page are keyed by the constants their `_name` returns, so each of these
      // instances selects its own schema. The generic step's name is chosen by the client, so it
      // is listed under the literal label "<operation_name>". That label matches no name a step
      // actually carries.
      Schema.oneOfUsingField[InputQueryNamedOperation, String](_._name, identity)(
        "sort"             -> InputQuerySortOperation.schema,
        "filter"           -> InputQueryFilterOperation.schema,
        "page"             -> InputQueryPagingOperation.schema,
        "<operation_name>" -> InputQueryGenericOperation.schema
      )
  }

  /**
   * Sort step. Each JsObject in `_fields` passes through the format unchanged, with no check of
   * its keys or values. The example pairs the field name _createdAt with the direction "desc", and
   * several objects may be listed in the Seq.
   */
  case class InputQuerySortOperation(_fields: Seq[JsObject]) extends InputQueryNamedOperation {
    /**
     * This constant must match both the "sort" key in InputQueryNamedOperation.schema and the
     * literal that `writes` appends. The three spellings are kept in step by hand.
     */
    override def _name: String = "sort"
  }

  /**
   * Companion whose format `writes` reaches through Json.toJsObject on a sort step, and whose
   * schema the discriminated schema lists under "sort".
   */
  object InputQuerySortOperation {
    /**
     * Reads and writes a single `_fields` array. Reading fails if `_fields` is missing or is not
     * an array of objects. A `_name` key present in the input is ignored by this derived reader,
     * since it is not a constructor field.
     */
    implicit val format: OFormat[InputQuerySortOperation] = Json.format[InputQuerySortOperation]
    /**
     * Derived schema with just the required `_fields` array of objects; `_name` does not appear in
     * it because it is not a constructor field.
     */
    implicit val schema: Schema[InputQuerySortOperation]  = Schema.derived
  }

  /**
   * Step identified only by its name. It covers operations that take no arguments in this model,
   * such as listCase or count from the description's tables. Any string is accepted, including
   * "sort", "filter" or "page". Those would write the same `_name` as the dedicated steps but
   * without their fields.
   */
  case class InputQueryGenericOperation(_name: String) extends InputQueryNamedOperation

  /**
   * Companion with the derived format and schema over the single `_name` field.
   */
  object InputQueryGenericOperation {
    /**
     * Unlike the other step formats, this one both reads and writes `_name`, because here it is a
     * constructor field. A body without `_name`, or with a non-string value for it, fails the
     * read.
     */
    implicit val format: OFormat[InputQueryGenericOperation] = Json.format[InputQueryGenericOperation]
    /**
     * Schema with one required string `_name`, shown in the discriminated schema under the
     * "<operation_name>" label.
     */
    implicit val schema: Schema[InputQueryGenericOperation]  = Schema.derived
  }

  /**
   * Page step. In the example, `from` and `to` bound the slice of results as 0 and 10. `extraData`
   * names extra values to attach, such as taskStats and shareCount, which appear inside each
   * item's extraData. According to the header description on `query`, total surfaces as X-Total
   * rather than in the body. The None default lets Scala callers omit extraData; in JSON, a
   * missing key also reads as None because the field is an Option.
   */
  case class InputQueryPagingOperation(from: Int, to: Int, extraData: Option[Seq[String]] = None) extends InputQueryNamedOperation {
    /**
     * This constant must match the "page" key in InputQueryNamedOperation.schema and the literal
     * that `writes` appends for page steps.
     */
    override def _name: String = "page"
  }

  /**
   * Companion whose format `writes` uses through Json.toJsObject for page steps, and whose schema
   * is listed under "page".
   */
  object InputQueryPagingOperation {
    /**
     * `from` and `to` are required Ints. A missing key, a fractional number or a value outside the
     * Int range fails the read. `extraData` is read as None when absent or null, and is written
     * only when it is Some.
     */
    implicit val format: OFormat[InputQueryPagingOperation] = Json.format[InputQueryPagingOperation]
    /**
     * Derived schema marking `from` and `to` as required integers and `extraData` as an optional
     * array of strings.
     */
    implicit val schema: Schema[InputQueryPagingOperation]  = Schema.derived
  }

  /**
   * Filter step holding one `_eq` object. The example fills it with `_field` and `_value` to match
   * severity 3. This class models only that one key, so a filter written from it carries either an
   * `_eq` key or no condition key at all.
   */
  case class InputQueryFilterOperation(_eq: Option[JsObject]) extends InputQueryNamedOperation {
    /**
     * This constant must match the "filter" key in InputQueryNamedOperation.schema and the literal
     * that `writes` appends for filter steps.
     */
    override def _name: String = "filter"
  }

  /**
   * Companion whose format `writes` uses for filter steps. Its two implicits do not depend on each
   * other, so declaring the schema before the format has no effect.
   */
  object InputQueryFilterOperation {
    /**
     * Schema with an optional `_eq` object, listed under "filter" in the discriminated schema.
     */
    implicit val schema: Schema[InputQueryFilterOperation]  = Schema.derived
    /**
     * Derived format. `_eq` reads as None when it is absent or null, and must be a JSON object
     * when present. Writing None omits the key, which is why an empty filter is written as
     * {"_name": "filter"}.
     */
    implicit val format: OFormat[InputQueryFilterOperation] = Json.format[InputQueryFilterOperation]
  }
}
