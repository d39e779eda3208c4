/*
 * Describes the four HTTP operations on custom fields (create, list, update, delete) as endpoint
 * definitions; each one starts from secureEndpoint, adds documentation, an access check, the
 * customField path, an HTTP method, inputs and a success status. They hold no request-handling
 * logic; the imported entityIdOrNameCodec is the codec that lets path[EntityIdOrName] parse the
 * customFieldId segment.
 */
package org.cyvetra.thehive.endpoints.v1

import org.cyvetra.scalligraph.EntityIdOrName
import org.cyvetra.thehive.dto.{Permissions, Scopes}
import org.cyvetra.thehive.dto.v1.{entityIdOrNameCodec, InputCustomField, InputUpdateCustomField, OutputCustomField}
import sttp.model.StatusCode

/**
 * Members such as secureEndpoint, jsonBody, path, flag and statusCode used below are not defined
 * here, so they come from V1Endpoints or the imports.
 */
object CustomFieldEndpoints extends V1Endpoints {
  /**
   * One shared tag groups all four operations under a single heading in generated API
   * documentation.
   */
  val tag = "CustomField"

  /**
   * POST on customField with a JSON InputCustomField body, gated by the manageCustomField
   * permission; success is 201 with the created field as OutputCustomField.
   */
  val create: AuthenticatedEndpoint[InputCustomField, OutputCustomField] = secureEndpoint
    .tag(tag)
    .name("Create CustomField")
    .summary("Create a custom field")
    .description(
      """Create a new custom field in TheHive. Custom fields extend
        |the default set of fields in cases and alerts to capture
        |company-specific context such as threat type, affected
        |business unit, or incident classification.
        |
        |Required permissions: `manageCustomField`. Call it
        |with the `X-Organisation: admin` header to target the `admin`
        |organization.
        |""".stripMargin
    )
    .requirePermission(Permissions.manageCustomField)
    .in("customField")
    .post
    .in(jsonBody[InputCustomField])
    .out(statusCode(StatusCode.Created).and(jsonBody[OutputCustomField].description("Success")))

  /**
   * Shares the customField path with create, and only the GET method tells them apart; it is gated
   * by scope (TheHive or Portal) rather than by permission, takes no input and returns the whole
   * sequence.
   */
  val list: AuthenticatedEndpoint[Unit, Seq[OutputCustomField]] = secureEndpoint
    .tag(tag)
    .name("List CustomFields")
    .summary("List all custom fields")
    .description(
      """Returns all custom fields defined in TheHive. Custom fields
        |extend the default set of fields in cases and alerts to
        |capture company-specific context such as threat type,
        |affected business unit, or incident classification.
        |
        |""".stripMargin
    )
    .requireScope(Scopes.TheHive, Scopes.Portal)
    .in("customField")
    .get
    .out(jsonBody[Seq[OutputCustomField]].description("Success"))

  /**
   * Inputs combine in declaration order into the tuple (path id, body), so handlers receive
   * (EntityIdOrName, InputUpdateCustomField); success is 204 with no body.
   */
  val update: AuthenticatedEndpoint[(EntityIdOrName, InputUpdateCustomField), Unit] = secureEndpoint
    .tag(tag)
    .name("Update CustomField")
    .summary("Update a custom field")
    .description(
      """Update an existing custom field in TheHive. Only the fields
        |included in the request body are updated—omitted fields
        |remain unchanged.
        |
        |Use `POST /api/v1/query` with `listCustomField` to retrieve
        |available custom fields, their IDs, and names.
        |
        |Required permissions: `manageCustomField`. Call it
        |with the `X-Organisation: admin` header to target the `admin`
        |organization.
        |""".stripMargin
    )
    .requirePermission(Permissions.manageCustomField)
    .in("customField" / path[EntityIdOrName]("customFieldId").description("The custom field ID preceded by `~`, or custom field name."))
    .patch
    .in(jsonBody[InputUpdateCustomField])
    .out(statusCode(StatusCode.NoContent).description("Success"))

  /**
   * Tuple is (path id, force), where force comes from the flag query parameter and is false when
   * the parameter is absent; success is 204.
   */
  val delete: AuthenticatedEndpoint[(EntityIdOrName, Boolean), Unit] = secureEndpoint
    .tag(tag)
    .name("Delete CustomField")
    .summary("Delete a custom field")
    .description(
      """Delete a custom field from TheHive. If the custom field is
        |assigned to one or more cases or alerts, set the `force`
        |query parameter to `true` to delete it regardless.
        |
        |Use `POST /api/v1/query` with `listCustomField` to retrieve
        |available custom fields, their IDs, and names.
        |
        |Required permissions: `manageCustomField`. Call it
        |with the `X-Organisation: admin` header to target the `admin`
        |organization.
        |""".stripMargin
    )
    .requirePermission(Permissions.manageCustomField)
    .in("customField" / path[EntityIdOrName]("customFieldId").description("The custom field ID preceded by `~`, or custom field name."))
    .delete
    .in(
      flag("force").description("If `true`, deletes the custom field even when assigned to cases or alerts.")
    )
    .out(statusCode(StatusCode.NoContent).description("Success"))
}
