/*
 * Declares the version 1 HTTP endpoints for functions as Tapir values on one object. They cover
 * creating, reading, updating, deleting, testing and invoking functions, documenting the runtime
 * context object, and listing or counting past executions. Each value starts from secureEndpoint,
 * inherited from V1Endpoints, then chains a tag, naming and documentation text, capability and
 * permission requirements, path, query and body inputs, a method and outputs. No handling logic
 * lives here. Whatever serves an endpoint receives its inputs as the tuple in its
 * AuthenticatedEndpoint type, ordered as the in calls appear, so reordering inputs changes that
 * tuple.
 */
package org.cyvetra.thehive.endpoints.v1

import org.cyvetra.scalligraph.EntityIdOrName
import org.cyvetra.scalligraph.controllers.Capability
import org.cyvetra.thehive.capabilities.EnterpriseCapabilitiesDefs
import org.cyvetra.thehive.dto.Permissions
import org.cyvetra.thehive.dto.v1.{FunctionExecutionScope, _}
import play.api.libs.json.JsValue
import sttp.model.StatusCode
import sttp.tapir.json.play._

/**
 * Holds only vals, built once when the object is first touched, so each endpoint description is
 * shared by every request.
 */
object FunctionEndpoints extends V1Endpoints {

  /**
   * Put on every endpoint below, which groups them under one heading in the generated API
   * documentation.
   */
  val tag: String          = "Function"
  val executionTag: String = "FunctionExecution"

  /**
   * The input tuple follows the in calls: path segment, then the dryRun flag, then the optional
   * JSON body. A missing body decodes to None rather than failing. The flag decodes to false when
   * the query parameter is absent.
   */
  val invoke: AuthenticatedEndpoint[(EntityIdOrName, Boolean, Option[JsValue]), OutputInvokeFunction] =
    // Has a single success variant, a 200 with OutputInvokeFunctionOk. errorOutVariantPrepend
    // places the OutputInvokeFunctionKo variant ahead of the error outputs already on
    // secureEndpoint, so that variant is tried first when an error value is encoded.
    secureEndpoint
      .tag(tag)
      .name("Invoke Function")
      .summary("Invoke a function")
      .description(
        """Invoke a function by its ID or name, optionally passing a JSON payload as input.
        |
        |TheHive processes the input using the function code and returns the value from
        |the `handle` function.
        |
        |Use `POST /api/v1/query` with `listFunction` to retrieve available functions, their IDs, and names.
        |
        |Set `dryRun=true` to run the function without persisting any changes.
        |
        |Required permission: `manageFunction/invoke`
        |
        |Required license: Platinum or One
        |""".stripMargin
      )
      .requireCapability(Capability(EnterpriseCapabilitiesDefs.functions))
      .requirePermission(Permissions.invokeFunction)
      .in("function" / path[EntityIdOrName]("function").description("The function ID preceded by `~`, or the function name."))
      .in(
        flag("dryRun")
          .description("Set to `true` to simulate the execution without persisting any changes.")
      )
      .in(jsonOptionalBody[JsValue])
      .out(
        oneOf[OutputInvokeFunction](
          oneOfVariant(
            statusCode(StatusCode.Ok).and(
              jsonBody[OutputInvokeFunctionOk]
                .description("Success")
            )
          )
        )
      )
      .errorOutVariantPrepend(OutputInvokeFunctionKo.errorOutVariant)
      .post

  /**
   * The tuple is (function, objectType, object, dryRun, sync). Both flags are Booleans matched
   * only by position, so swapping their in calls would silently swap their meaning for the handler
   * without a compile error. objectType is a plain String, so values other than case and alert are
   * not rejected during decoding.
   */
  val invokeOnObject: AuthenticatedEndpoint[(EntityIdOrName, String, EntityIdOrName, Boolean, Boolean), OutputInvokeFunction] =
    // Both success variants answer 200. Tapir picks one when encoding by the runtime class of the
    // OutputInvokeFunction value. An OutputInvokeFunctionOk is written with its own JSON codec,
    // and an OutputInvokeFunctionBackground with the second one, which the description ties to the
    // default sync=false.
    secureEndpoint
      .tag(tag)
      .name("Invoke Function on an object")
      .summary("Invoke a function on a case or alert")
      .description(
        """Invoke a function on a specific case or alert, passing the object as input
        |to the `handle` function.
        |
        |The function must have type `action:case` or `action:alert` matching the
        |`objectType` path parameter.
        |
        |Use `POST /api/v1/query` with `listFunction` to retrieve available functions, their IDs, and names.
        |
        |Use `POST /api/v1/query` with `listCase` or `listAlert` to retrieve the IDs
        |of available cases and alerts.
        |
        |Set `sync=false` (default) to run the function in the background and return
        |immediately. Set `sync=true` to wait for the function to complete and return
        |its result.
        |
        |Set `dryRun=true` to run the function without persisting any changes.
        |
        |Required permission: `manageFunction/invoke`
        |
        |Required license: Platinum or One
        |""".stripMargin
      )
      .requireCapability(Capability(EnterpriseCapabilitiesDefs.functions))
      .requirePermission(Permissions.invokeFunction)
      .in(
        "function" / path[EntityIdOrName]("function").description("The function ID preceded by `~`, or the function name.") /
          path[String]("objectType").description("Type of the object to pass as input. Accepted values: `case`, `alert`.") /
          path[EntityIdOrName]("objectIdOrName").description(
            "The object ID preceded by `~`, or a type-specific identifier: the case number for cases, or the alert reference (`type;source;sourceRef`) for alerts."
          )
      )
      .in(
        flag("dryRun")
          .description("Set to `true` to simulate the execution without persisting any changes.")
      )
      .in(
        flag("sync")
          .description("Set to `true` to wait for the function to complete and return its result. Defaults to `false` to run the function in the background and return immediately.")
      )
      .out(
        oneOf[OutputInvokeFunction](
          oneOfVariant(
            statusCode(StatusCode.Ok).and(
              jsonBody[OutputInvokeFunctionOk]
                .description("Success")
            )
          ),
          oneOfVariant(
            statusCode(StatusCode.Ok).and(
              jsonBody[OutputInvokeFunctionBackground]
                .description("Success")
            )
          )
        )
      )
      .errorOutVariantPrepend(OutputInvokeFunctionKo.errorOutVariant)
      .post

  /**
   * Requires the functions capability but no permission, unlike update and delete. With a single
   * input, the input type is the bare EntityIdOrName instead of a tuple. The path parameter is
   * named functionId here but function in the invoke endpoints; the name only shows in
   * documentation and decoding errors.
   */
  val get: AuthenticatedEndpoint[EntityIdOrName, OutputFunction] =
    secureEndpoint
      .tag(tag)
      .name("Get Function")
      .summary("Get a function")
      .description(
        """Retrieve a function by its ID or name.
        |
        |Use `POST /api/v1/query` with `listFunction` to retrieve available functions, their IDs, and names.
        |
        |Required license: Platinum or One
        |""".stripMargin
      )
      .requireCapability(Capability(EnterpriseCapabilitiesDefs.functions))
      .in("function" / path[EntityIdOrName]("functionId").description("The function ID preceded by `~`, or the function name."))
      .get
      .out(jsonBody[OutputFunction].description("Success"))

  /**
   * The input tuple is (id, update body). The patch call sits before the body input, and in Tapir
   * the method's position in the chain does not change the tuple. The 204 output carries no body,
   * so the output type is Unit.
   */
  val update: AuthenticatedEndpoint[(EntityIdOrName, InputUpdateFunction), Unit] =
    secureEndpoint
      .tag(tag)
      .name("Update Function")
      .summary("Update a function")
      .description(
        """Update one or more fields of a function.
        |
        |Use `POST /api/v1/query` with `listFunction` to retrieve available functions, their IDs, and names.
        |
        |Use `GET /api/v1/function/_context/documentation` to list the available context
        |methods and fields when updating the function code.
        |
        |Required permission: `manageFunction/create`
        |
        |Required license: Platinum or One
        |""".stripMargin
      )
      .requireCapability(Capability(EnterpriseCapabilitiesDefs.functions))
      .requirePermission(Permissions.createFunction)
      .in("function" / path[EntityIdOrName]("functionId").description("The function ID preceded by `~`, or the function name."))
      .patch
      .in(jsonBody[InputUpdateFunction])
      .out(statusCode(StatusCode.NoContent).description("Success"))

  /**
   * Shares the path shape and the createFunction permission with update, and likewise answers 204
   * with no body.
   */
  val delete: AuthenticatedEndpoint[EntityIdOrName, Unit] =
    secureEndpoint
      .tag(tag)
      .name("Delete Function")
      .summary("Delete a function")
      .description(
        """Delete a function by its ID or name.
        |
        |Use `POST /api/v1/query` with `listFunction` to retrieve available functions, their IDs, and names.
        |
        |Required permission: `manageFunction/create`
        |
        |Required license: Platinum or One
        |""".stripMargin
      )
      .requireCapability(Capability(EnterpriseCapabilitiesDefs.functions))
      .requirePermission(Permissions.createFunction)
      .in("function" / path[EntityIdOrName]("functionId").description("The function ID preceded by `~`, or the function name."))
      .delete
      .out(statusCode(StatusCode.NoContent).description("Success"))

  /**
   * The tuple is (InputTestFunction, Boolean), with the body before the flag, the reverse of
   * invoke, because the body in call comes first here. Apart from contextDocumentation, this is
   * the only endpoint in the object with no capability requirement, which matches its description
   * listing no license.
   */
  val test: AuthenticatedEndpoint[(InputTestFunction, Boolean), OutputInvokeFunction] =
    // Reuses invoke's success variant and prepended error variant, so a test run and a real
    // invocation produce the same response shapes.
    secureEndpoint
      .tag(tag)
      .name("Test Function")
      .summary("Test a function")
      .description(
        """Test function code without saving it to the database.
        |
        |Returns the same output as invoking a saved function: the value returned by
        |`handle`, execution time in milliseconds, and stdout/stderr content.
        |
        |Use `GET /api/v1/function/_context/documentation` to list the available context
        |methods and fields.
        |
        |Set `dryRun=true` to simulate the function without persisting any changes.
        |
        |Required permission: `manageFunction/create`
        |""".stripMargin
      )
      .requirePermission(Permissions.createFunction)
      .in("function" / "_test")
      .post
      .in(jsonBody[InputTestFunction])
      .in(
        flag("dryRun")
          .description("Set to `true` to simulate the execution without persisting any changes.")
      )
      .out(
        oneOf[OutputInvokeFunction](
          oneOfVariant(
            statusCode(StatusCode.Ok).and(
              jsonBody[OutputInvokeFunctionOk]
                .description("Success")
            )
          )
        )
      )
      .errorOutVariantPrepend(OutputInvokeFunctionKo.errorOutVariant)

  /**
   * Has no capability or permission requirement and no inputs beyond literal path segments, hence
   * Unit. Its three-segment GET path cannot match get's two-segment one.
   */
  val contextDocumentation: AuthenticatedEndpoint[Unit, OutputContextDocumentation] =
    secureEndpoint
      .tag(tag)
      .name("Get documentation for the context object")
      .summary("Get context object documentation")
      .description(
        """List the fields and methods available on the `context` object passed to function
        |code at runtime.
        |""".stripMargin
      )
      .in("function" / "_context" / "documentation")
      .get
      .out(jsonBody[OutputContextDocumentation].description("Success"))

  /**
   * The six-element tuple is scope and rootId from the path, then filter, sort, pageFrom and
   * pageTo from the query, in that order. scope is decoded from its path segment into
   * FunctionExecutionScope.
   */
  val searchExecutions: AuthenticatedEndpoint[
    (
        FunctionExecutionScope,
        EntityIdOrName,
        Option[InputFunctionExecutionFilter],
        Option[Seq[InputFunctionExecutionSort]],
        Option[Int],
        Option[Int]
    ),
    Seq[OutputFunctionExecution]
  ] =
    // Each query parameter value is parsed as JSON. For example, pageFrom=20&pageTo=40 gives
    // Some(20) and Some(40), which by the parameter descriptions selects positions 20 through 39.
    // A missing pageFrom becomes Some(0) through its default, while a missing pageTo, filter or
    // sort stays None. The path has three segments, which keeps it apart from countExecutions.
    secureEndpoint
      .tag(tag)
      .name("List function executions for object")
      .summary("List function executions for a case or alert")
      .requireCapability(Capability(EnterpriseCapabilitiesDefs.functions))
      .internal
      .description(
        """List past executions of any function linked to a case, including its tasks
        |and observables, or to an alert.
        |
        |Use `POST /api/v1/query` with `listCase` or `listAlert` to retrieve the IDs
        |of available cases and alerts.
        |
        |Required license: Platinum or One
        |""".stripMargin
      )
      .get
      .in("function-execution" / path[FunctionExecutionScope]("scope").description("Object type to scope executions to.") / path[EntityIdOrName](
        "rootId"
      )
        .description(
          "The object ID preceded by `~`, or a type-specific identifier: the case number for cases, or the alert reference (`type;source;sourceRef`) for alerts."
        ))
      .in(jsonQuery[Option[InputFunctionExecutionFilter]]("filter").description("Filters to apply to the results."))
      .in(jsonQuery[Option[Seq[InputFunctionExecutionSort]]]("sort").description("Sort criteria to apply to the results."))
      .in(jsonQuery[Option[Int]]("pageFrom").description("Index of the first result to return.").default(Some(0)))
      .in(jsonQuery[Option[Int]]("pageTo").description("Index of the last result to return (exclusive)."))
      .out(jsonBody[Seq[OutputFunctionExecution]].description("Success"))

  /**
   * Same scope, rootId and filter inputs as searchExecutions, without sort or paging. The trailing
   * literal count segment makes the path four segments long, so the two endpoints never match the
   * same URL.
   */
  val countExecutions: AuthenticatedEndpoint[(FunctionExecutionScope, EntityIdOrName, Option[InputFunctionExecutionFilter]), Int] =
    // The output is a bare JSON integer, not an object, so clients read the count directly from
    // the response body.
    secureEndpoint
      .tag(tag)
      .name("Count function executions for object")
      .summary("Count function executions for a case or alert")
      .requireCapability(Capability(EnterpriseCapabilitiesDefs.functions))
      .internal
      .description(
        """Count past executions of any function linked to a case, including its tasks
          |and observables, or to an alert, matching the optional filter.
          |
          |Use `POST /api/v1/query` with `listCase` or `listAlert` to retrieve the IDs
          |of available cases and alerts.
          |
          |Required license: Platinum or One
          |""".stripMargin
      )
      .get
      .in("function-execution" / path[FunctionExecutionScope]("scope").description("Object type to scope executions to.") / path[EntityIdOrName](
        "rootId"
      )
        .description(
          "The object ID preceded by `~`, or a type-specific identifier: the case number for cases, or the alert reference (`type;source;sourceRef`) for alerts."
        ) / "count")
      .in(jsonQuery[Option[InputFunctionExecutionFilter]]("filter").description("Filters to apply to the results."))
      .out(jsonBody[Int].description("Success"))

  /**
   * Takes the whole InputFunction as its only input. Its POST path is the single segment function,
   * so it cannot collide with invoke's two-segment POST.
   */
  val create: AuthenticatedEndpoint[InputFunction, OutputFunction] =
    // Combines the 201 status and the OutputFunction body into one output, so a successful
    // creation always returns the stored function along with the Created status.
    secureEndpoint
      .tag(tag)
      .name("Create Function")
      .summary("Create a function")
      .description(
        """Create a JavaScript function that processes data and calls TheHive API.
        |All API calls inside the function run with the permissions of the user who invokes it.
        |
        |The code must define a `handle(input, context)` function, where `input` is the
        |JSON payload passed at invocation and `context` exposes TheHive API methods.
        |Use `GET /api/v1/function/_context/documentation` to list the available context
        |methods and fields.
        |
        |The following example creates a TheHive alert from data passed as input to the function:
        |
        |```javascript
        |function handle(input, context) {
        |  const alert = context.alert.create({
        |    type: "myScript",
        |    source: input.source,
        |    sourceRef: input.ref,
        |    title: input.title || "Default title",
        |    description: "Alert from myScript " + input.ref,
        |    observables: input.data.map(a => ({
        |      dataType: a.type,
        |      data: a.value
        |    }))
        |  });
        |  console.log(`Alert created with id ${alert && alert._id}`);
        |  return alert;
        |}
        |```
        |
        |Functions support JavaScript only.
        |
        |See [About Functions](https://docs.vendor.example/thehive/user-guides/organization/configure-organization/manage-functions/about-functions/) for the available function types, execution modes, and trigger sources.
        |
        |Use `POST /api/v1/function/_test` to test your code before saving.
        |
        |Required permission: `manageFunction/create`
        |
        |Required license: Platinum or One
        |""".stripMargin
      )
      .requireCapability(Capability(EnterpriseCapabilitiesDefs.functions))
      .requirePermission(Permissions.createFunction)
      .in("function")
      .in(jsonBody[InputFunction])
      .out(statusCode(StatusCode.Created).and(jsonBody[OutputFunction].description("Success")))
      .post
}
