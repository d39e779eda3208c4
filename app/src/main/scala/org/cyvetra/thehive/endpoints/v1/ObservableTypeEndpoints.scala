/*
 * Defines the four HTTP endpoints for observable types (get, create, delete and update) as values
 * built from secureEndpoint. Each value chains documentation, path, method, body and response
 * settings. They hold no handler logic and only fix the request and response shape: what is
 * decoded from the call, and what status and body are returned. Create, delete and update each add
 * requirePermission with manageObservableTemplate, while get adds no such step. Get, delete and
 * update read the target type from the same "typeId" path segment under observable/type.
 */
package org.cyvetra.thehive.endpoints.v1

import org.cyvetra.scalligraph.EntityIdOrName
import org.cyvetra.thehive.dto.Permissions
import org.cyvetra.thehive.dto.v1._
import sttp.model.StatusCode

object ObservableTypeEndpoints extends V1Endpoints {
  /**
   * Every endpoint below passes this one tag, so all four fall under a single group in the API
   * documentation.
   */
  val tag                                              = "Observable Type"
  /**
   * The EntityIdOrName input comes only from the typeId path segment. No status is set, so success
   * uses the default status with the type as JSON.
   */
  val get: AuthenticatedEndpoint[EntityIdOrName, OutputObservableType] =
    secureEndpoint
      .tag(tag)
      .name("Get Observable Type")
      .summary("Get an observable type")
      .description(
        """Returns an observable type by ID or name.
        |
        |Use `POST /api/v1/query` with `listObservableType` to retrieve available
        |observable types, their IDs, and names.
        |""".stripMargin
      )
      .in("observable" / "type" / path[EntityIdOrName]("typeId").description("The observable type ID preceded by `~`, or the observable type name."))
      .get
      .out(jsonBody[OutputObservableType].description("Success"))

  /**
   * The request body is decoded as InputObservableType. The response pairs a fixed 201 Created
   * status with the JSON body, so the output stays a single OutputObservableType value.
   */
  val create: AuthenticatedEndpoint[InputObservableType, OutputObservableType] =
    secureEndpoint
      .tag(tag)
      .name("Create Observable Type")
      .summary("Create an observable type")
      .description(
        """Create a custom observable type in TheHive to extend the predefined list.
        |
        |When `isCaseSensitive` is `false`, new observables of this type are
        |automatically normalized to lowercase upon creation. Existing observables
        |aren't affected.
        |
        |Once created, this type's name becomes a valid `dataType` value when
        |creating or updating observables.
        |
        |Required permissions: `manageObservableTemplate`. Call it
        |with the `X-Organisation: admin` header to target the `admin`
        |organization.
        |""".stripMargin
      )
      .requirePermission(Permissions.manageObservableTemplate)
      .in("observable" / "type")
      .post
      .in(jsonBody[InputObservableType])
      .out(statusCode(StatusCode.Created).and(jsonBody[OutputObservableType].description("Success")))

  /**
   * Output is Unit because the only output is a 204 No Content status with no body. The path
   * matches get, and only the HTTP method separates the two.
   */
  val delete: AuthenticatedEndpoint[EntityIdOrName, Unit] =
    secureEndpoint
      .tag(tag)
      .name("Delete Observable Type")
      .summary("Delete an observable type")
      .description(
        """Delete an observable type.
        |
        |An observable type can't be deleted while at least one observable uses
        |it.
        |
        |Use `POST /api/v1/query` with `listObservableType` to retrieve available
        |observable types, their IDs, and names.
        |
        |Required permissions: `manageObservableTemplate`. Call it
        |with the `X-Organisation: admin` header to target the `admin`
        |organization.
        |""".stripMargin
      )
      .requirePermission(Permissions.manageObservableTemplate)
      .in("observable" / "type" / path[EntityIdOrName]("typeId").description("The observable type ID preceded by `~`, or the observable type name."))
      .delete
      .out(statusCode(StatusCode.NoContent).description("Success"))

  /**
   * The input tuple follows the order in which inputs are chained: the path's EntityIdOrName
   * first, then the JSON InputUpdateObservableType body added after patch. Success gives 204 with
   * no body.
   */
  val update: AuthenticatedEndpoint[(EntityIdOrName, InputUpdateObservableType), Unit] =
    secureEndpoint
      .tag(tag)
      .name("Update Observable Type")
      .summary("Update the case sensitivity of an observable type")
      .description(
        """Update the case sensitivity of an observable type.
        |
        |Changes apply only to new observables. Existing observables aren't
        |affected retroactively.
        |
        |Use `POST /api/v1/query` with `listObservableType` to retrieve available
        |observable types, their IDs, and names.
        |
        |Required permissions: `manageObservableTemplate`. Call it
        |with the `X-Organisation: admin` header to target the `admin`
        |organization.
        |""".stripMargin
      )
      .requirePermission(Permissions.manageObservableTemplate)
      .in("observable" / "type" / path[EntityIdOrName]("typeId").description("The observable type ID preceded by `~`, or the observable type name."))
      .patch
      .in(jsonBody[InputUpdateObservableType])
      .out(statusCode(StatusCode.NoContent).description("Success"))
}
