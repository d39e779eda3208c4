/*
 * Describes the HTTP contract for sharing cases, tasks and observables with other organizations as
 * tapir endpoint values. These values carry only paths, methods, request bodies, status codes,
 * permission requirements and documentation text; no request is handled here. Each value starts
 * from the inherited secureEndpoint builder and is refined by chained calls. The resulting
 * AuthenticatedEndpoint type records the tuple of inputs and the success output. Several endpoints
 * share one URL and differ only in HTTP method, so the method is what tells them apart.
 */
package org.cyvetra.thehive.endpoints.v1

import org.cyvetra.scalligraph.EntityIdOrName
import org.cyvetra.thehive.dto.Permissions
import org.cyvetra.thehive.dto.v1._
import sttp.model.StatusCode
import sttp.tapir._

/**
 * Holds only immutable endpoint descriptions. Tags, metadata, permission checks, path, method,
 * body and status are each added by one builder call, and the declared type of every val has to
 * agree with the inputs and outputs those calls produce.
 */
object ShareEndpoints extends V1Endpoints {

  /**
   * This shared tag is added first on every endpoint below, so all of them group together in
   * generated documentation. Most endpoints also carry the case, task or observable tag, but
   * removeShares and update carry only this one.
   */
  val tag = "Share"

  /**
   * This is the POST on case/{caseId}/shares. Tapir tuples inputs in the order of the in calls,
   * path then body, which gives (EntityIdOrName, InputCreateShares). The fixed Created status adds
   * no value to the output, so the output stays Seq[OutputShare] and is sent with 201 instead of
   * the default 200.
   */
  val shareCase: AuthenticatedEndpoint[(EntityIdOrName, InputCreateShares), Seq[OutputShare]] =
    // The descriptions are plain triple-quoted strings, not s-interpolated, so placeholders such
    // as {caseId} stay literal. stripMargin drops everything up to each bar, which keeps the two
    // extra spaces that indent the prerequisite continuation lines.
    secureEndpoint
      .tag(tag)
      .tag(CaseEndpoints.tag)
      .name("Share a Case")
      .summary("Share a case with other organizations")
      .description(
        """Share a case with one or more linked organizations. For each
          |organization, you can specify a permission profile and sharing
          |rules for tasks and observables.
          |
          |Use this when [global sharing rules](https://docs.example/administration/organizations/about-organizations-sharing-rules/) don't cover an existing case,
          |or when a case needs sharing settings that differ from the global
          |defaults.
          |
          |This endpoint only creates new shares. It won't update or delete
          |existing shares. Use `PUT /api/v1/case/{caseId}/shares` to
          |replace all shares at once.
          |
          |Use `POST /api/v1/query` with `listCase` to retrieve available cases, their IDs, and numbers.
          |
          |Required permission: `manageShare`
          |
          |Prerequisites: Each target organization must be linked to your organization.
          |  Use `GET /api/v1/organisation/{orgId}/links` to list linked
          |  organizations.
          |""".stripMargin
      )
      .requirePermission(Permissions.manageShare)
      .in("case" / path[EntityIdOrName]("caseId").description("The case ID preceded by `~`, or the case number.") / "shares")
      .post
      .in(jsonBody[InputCreateShares])
      .out(statusCode(StatusCode.Created).and(jsonBody[Seq[OutputShare]].description("Success")))

  /**
   * This uses the same path and the same InputCreateShares body as shareCase, but with PUT. It
   * declares no statusCode, so success is tapir's default 200 with the share list. Only the method
   * separates this endpoint from shareCase, so changing put to post would give both the same
   * route.
   */
  val setCaseShares: AuthenticatedEndpoint[(EntityIdOrName, InputCreateShares), Seq[OutputShare]] =
    secureEndpoint
      .tag(tag)
      .tag(CaseEndpoints.tag)
      .name("Set shares for Case")
      .summary("Set all shares for a case")
      .description(
        """Set the sharing configurations of a case to exactly match the
          |provided list. Creates new shares, updates existing ones, and
          |removes any not included in the request.
          |
          |Unlike `POST /api/v1/case/{caseId}/shares`, which only adds
          |new shares, this endpoint can also update and delete existing
          |shares.
          |
          |Use this when [global sharing rules](https://docs.example/administration/organizations/about-organizations-sharing-rules/) don't cover an existing case,
          |or when a case needs sharing settings that differ from the global
          |defaults.
          |
          |Use `POST /api/v1/query` with `listCase` to retrieve available cases, their IDs, and numbers.
          |
          |Required permission: `manageShare`
          |
          |Prerequisites: Each target organization must be linked to your organization.
          |  Use `GET /api/v1/organisation/{orgId}/links` to list linked
          |  organizations.
          |""".stripMargin
      )
      .requirePermission(Permissions.manageShare)
      .in("case" / path[EntityIdOrName]("caseId").description("The case ID preceded by `~`, or the case number.") / "shares")
      .put
      .in(jsonBody[InputCreateShares])
      .out(jsonBody[Seq[OutputShare]].description("Success"))

  /**
   * This endpoint takes a single InputCreateShare, unlike the plural wrapper used for cases, and
   * answers 204 with no body. A caller therefore has to call listShareTask to see the shares that
   * resulted.
   */
  val shareTask: AuthenticatedEndpoint[(EntityIdOrName, InputCreateShare), Unit] =
    // Task, observable and share IDs are documented as the ~-prefixed form only. Case IDs also
    // accept the case number.
    secureEndpoint
      .tag(tag)
      .tag(TaskEndpoints.tag)
      .name("Share a Task")
      .summary("Share a task with organizations")
      .description(
        """Manually share a task with one or more linked organizations within a shared case.
        |Useful when [task sharing rules](https://docs.example/administration/organizations/about-organizations-sharing-rules/)
        |are set to `manual`, letting you share only the relevant tasks.
        |
        |Use `POST /api/v1/query` with `listTask` to retrieve available tasks and their IDs.
        |
        |Required permission: `manageShare`
        |
        |Prerequisites: The case that contains the task must already be shared with
        |  each target organization. Use `POST /api/v1/case/{caseId}/shares` to share the case first.
        |""".stripMargin
      )
      .requirePermission(Permissions.manageShare)
      .in("task" / path[EntityIdOrName]("taskId").description("The task ID preceded by `~`.") / "shares")
      .post
      .in(jsonBody[InputCreateShare])
      .out(statusCode(StatusCode.NoContent).description("Success"))

  /**
   * This mirrors shareTask, with the observable path segment and tag. The body type, 204 response
   * and manageShare requirement are identical, which keeps the task and observable APIs symmetric.
   */
  val shareObservable: AuthenticatedEndpoint[(EntityIdOrName, InputCreateShare), Unit] =
    secureEndpoint
      .tag(tag)
      .tag(ObservableEndpoints.tag)
      .name("Share an Observable")
      .summary("Share an observable with organizations")
      .description(
        """Manually share an observable with one or more linked organizations within a shared case.
        |Useful when [observable sharing rules](https://docs.example/administration/organizations/about-organizations-sharing-rules/)
        |are set to `manual`, letting you share only the relevant observables.
        |
        |Use `POST /api/v1/query` with `listObservable` to retrieve available observables and their IDs.
        |
        |Required permission: `manageShare`
        |
        |Prerequisites: The case that contains the observable must already be shared with
        |  each target organization. Use `POST /api/v1/case/{caseId}/shares` to share the case first.
        |""".stripMargin
      )
      .requirePermission(Permissions.manageShare)
      .in("observable" / path[EntityIdOrName]("observableId").description("The observable ID preceded by `~`.") / "shares")
      .post
      .in(jsonBody[InputCreateShare])
      .out(statusCode(StatusCode.NoContent).description("Success"))

  /**
   * This is a GET on the same case/{caseId}/shares path used for creating, setting and unsharing.
   * The list endpoints make no requirePermission call, so the only access rule they declare is
   * whatever secureEndpoint itself applies. The single path input means the endpoint type is
   * EntityIdOrName rather than a tuple.
   */
  val listShareCase: AuthenticatedEndpoint[EntityIdOrName, Seq[OutputShare]] = secureEndpoint
    .tag(tag)
    .tag(CaseEndpoints.tag)
    .name("List Shares of Case")
    .summary("List shares of a case")
    .description(
      """Returns all sharing configurations for a case, including each
        |organization's permission profile and sharing rules for tasks
        |and observables.
        |
        |Use `POST /api/v1/query` with `listCase` to retrieve available cases, their IDs, and numbers.
        |""".stripMargin
    )
    .in("case" / path[EntityIdOrName]("caseId").description("The case ID preceded by `~`, or the case number.") / "shares")
    .get
    .out(jsonBody[Seq[OutputShare]].description("Success"))

  /**
   * This has the same shape as listShareCase but is keyed by a task ID. It returns the task's
   * share list with the default 200 status.
   */
  val listShareTask: AuthenticatedEndpoint[EntityIdOrName, Seq[OutputShare]] = secureEndpoint
    .tag(tag)
    .tag(TaskEndpoints.tag)
    .name("List Shares of Task")
    .summary("List shares of a task")
    .description(
      """Returns all [sharing configurations](https://docs.example/administration/organizations/about-organizations-sharing-rules/)
        |for a task, including each organization's permission profile.
        |
        |Use `POST /api/v1/query` with `listTask` to retrieve available tasks and their IDs.
        |""".stripMargin
    )
    .in("task" / path[EntityIdOrName]("taskId").description("The task ID preceded by `~`.") / "shares")
    .get
    .out(jsonBody[Seq[OutputShare]].description("Success"))

  /**
   * This is the observable counterpart of listShareTask, with identical input and output types.
   * The only differences are the path segment and the tag.
   */
  val listShareObservable: AuthenticatedEndpoint[EntityIdOrName, Seq[OutputShare]] = secureEndpoint
    .tag(tag)
    .tag(ObservableEndpoints.tag)
    .name("List Shares of Observable")
    .summary("List shares of an observable")
    .description(
      """Returns all [sharing configurations](https://docs.example/administration/organizations/about-organizations-sharing-rules/)
        |for an observable, including each organization's permission profile.
        |
        |Use `POST /api/v1/query` with `listObservable` to retrieve available observables and their IDs.
        |""".stripMargin
    )
    .in("observable" / path[EntityIdOrName]("observableId").description("The observable ID preceded by `~`.") / "shares")
    .get
    .out(jsonBody[Seq[OutputShare]].description("Success"))

  /**
   * This addresses a share directly by its own ID at case/share/{shareId}, so no case ID is
   * involved. update reuses exactly this path with PATCH, so the method alone separates deleting a
   * share from editing it.
   */
  val removeShare: AuthenticatedEndpoint[EntityIdOrName, Unit] = secureEndpoint
    .tag(tag)
    .tag(CaseEndpoints.tag)
    .name("Remove a Share from Case")
    .summary("Remove a share by ID")
    .description(
      """Remove a single share by its ID. Use
        |`GET /api/v1/case/{caseId}/shares` to retrieve the share IDs
        |for a case.
        |
        |Required permission: `manageShare`
        |""".stripMargin
    )
    .requirePermission(Permissions.manageShare)
    .in("case" / "share" / path[EntityIdOrName]("shareId").description("The share ID preceded by `~`."))
    .delete
    .out(statusCode(StatusCode.NoContent).description("Success"))

  /**
   * This is bulk deletion on the fixed two-segment path case/shares, so it cannot match the
   * three-segment case/{caseId}/shares. The IDs travel in a JSON body decoded as WithIds[Unit]
   * rather than in the URL. name is called after description here, but both only set metadata, so
   * that order has no effect.
   */
  val removeShares: AuthenticatedEndpoint[WithIds[Unit], Unit] =
    secureEndpoint
      .tag(tag)
      .summary("Delete multiple shares")
      .description(
        """Remove one or more case-level shares by their IDs. Removing a share
        |revokes access for the target organization to the case and all its tasks
        |and observables.
        |
        |Use `GET /api/v1/case/{caseId}/shares` to retrieve the share IDs for a case.
        |
        |Required permission: `manageShare`
        |""".stripMargin
      )
      .name("Delete Shares by shareId")
      .requirePermission(Permissions.manageShare)
      .in("case" / "shares")
      .delete
      .in(jsonBody[WithIds[Unit]])
      .out(statusCode(StatusCode.NoContent).description("Success"))

  /**
   * This is the DELETE on case/{caseId}/shares. The body is an InputRemoveShares naming
   * organizations, whereas removeShare and removeShares select shares by share ID.
   */
  val removeSharesFromCase: AuthenticatedEndpoint[(EntityIdOrName, InputRemoveShares), Unit] =
    secureEndpoint
      .tag(tag)
      .tag(CaseEndpoints.tag)
      .name("Unshare a Case")
      .summary("Unshare a case from organizations")
      .description(
        """Remove sharing access for the specified organizations from
          |a case.
          |
          |Use `POST /api/v1/query` with `listCase` to retrieve available cases, their IDs, and numbers.
          |
          |Required permission: `manageShare`
          |""".stripMargin
      )
      .requirePermission(Permissions.manageShare)
      .in("case" / path[EntityIdOrName]("caseId").description("The case ID preceded by `~`, or the case number.") / "shares")
      .delete
      .in(jsonBody[InputRemoveShares])
      .out(statusCode(StatusCode.NoContent).description("Success"))

  /**
   * This is the task version of removeSharesFromCase, with the same InputRemoveShares body and a
   * 204 response with no content. Only the path segment and the tag differ.
   */
  val removeSharesFromTask: AuthenticatedEndpoint[(EntityIdOrName, InputRemoveShares), Unit] =
    secureEndpoint
      .tag(tag)
      .tag(TaskEndpoints.tag)
      .name("Unshare a Task")
      .summary("Unshare a task from organizations")
      .description(
        """Remove sharing access for the specified organizations from a task.
          |
          |Use `POST /api/v1/query` with `listTask` to retrieve available tasks and their IDs.
          |
          |Required permission: `manageShare`
          |""".stripMargin
      )
      .requirePermission(Permissions.manageShare)
      .in("task" / path[EntityIdOrName]("taskId").description("The task ID preceded by `~`.") / "shares")
      .delete
      .in(jsonBody[InputRemoveShares])
      .out(statusCode(StatusCode.NoContent).description("Success"))

  /**
   * This is the observable version of removeSharesFromCase. Its input tuple and 204 output are
   * identical to those of the task and case variants.
   */
  val removeSharesFromObservable: AuthenticatedEndpoint[(EntityIdOrName, InputRemoveShares), Unit] =
    secureEndpoint
      .tag(tag)
      .tag(ObservableEndpoints.tag)
      .name("Unshare an Observable")
      .summary("Unshare an observable from organizations")
      .description(
        """Remove sharing access for the specified organizations from an observable.
          |
          |Use `POST /api/v1/query` with `listObservable` to retrieve available observables and their IDs.
          |
          |Required permission: `manageShare`
          |""".stripMargin
      )
      .requirePermission(Permissions.manageShare)
      .in("observable" / path[EntityIdOrName]("observableId").description("The observable ID preceded by `~`.") / "shares")
      .delete
      .in(jsonBody[InputRemoveShares])
      .out(statusCode(StatusCode.NoContent).description("Success"))

  /**
   * This PATCHes the same path as removeShare, taking an InputUpdateShare body and returning 204
   * without content. To see the updated profile, the share has to be read back through one of the
   * list endpoints.
   */
  val update: AuthenticatedEndpoint[(EntityIdOrName, InputUpdateShare), Unit] = secureEndpoint
    .tag(tag)
    .name("Update a Share")
    .summary("Update a share's permission profile")
    .description(
      """Update the permission profile of a share. Use
        |`GET /api/v1/case/{caseId}/shares` to retrieve the share IDs
        |for a case.
        |
        |Required permission: `manageShare`
        |""".stripMargin
    )
    .requirePermission(Permissions.manageShare)
    .in("case" / "share" / path[EntityIdOrName]("shareId").description("The share ID preceded by `~`."))
    .patch
    .in(jsonBody[InputUpdateShare])
    .out(statusCode(StatusCode.NoContent).description("Success"))
}
