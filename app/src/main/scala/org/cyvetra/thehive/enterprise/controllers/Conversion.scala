/*
 * Converts enterprise domain objects to and from v1 API DTOs using Chimney transformations.
 * Outward, renderers turn sessions, licenses, functions and function-execution audits into JSON
 * outputs. Inward, input function modes, types and whole input functions become model values.
 * Controllers get these conversions by importing this object's implicits. InputFunctionOps depends
 * on the mode and type transformers declared above it being in implicit scope.
 */
package org.cyvetra.thehive.enterprise.controllers

import io.scalaland.chimney.dsl._
import org.cyvetra.scalligraph.controllers.Renderer
import org.cyvetra.scalligraph.models.Entity
import org.cyvetra.thehive.controllers.v1.Conversion._
import org.cyvetra.thehive.dto
import org.cyvetra.thehive.dto.v1
import org.cyvetra.thehive.enterprise.models.LicenseData
import org.cyvetra.thehive.licensing.License
import org.cyvetra.thehive.services.audits.AuditWithContext
import org.cyvetra.thehive.services.session.UserSession
import play.api.Logger
import play.api.libs.json.JsObject

object Conversion {
  /**
   * Used to warn about audit actions that match no execution status.
   */
  private val logger: Logger = Logger(getClass)
  /**
   * Clients are converted one by one to OutputClient. Organisation and permissions are set
   * explicitly, and every other output field is matched by name from the session.
   */
  implicit val sessionRenderer: Renderer.Aux[UserSession, v1.OutputSession] =
    Renderer.toJson[UserSession, v1.OutputSession] { session =>
      session
        .into[v1.OutputSession]
        .withFieldComputed(_.clients, _.clients.map(_.transformInto[v1.OutputClient]))
        .withFieldComputed(_.organisation, _.organisation)
        .withFieldComputed(_.permissions, _.permissions)
        .transform
    }

  /**
   * Renders a license together with its stored record. The id, creation info and current flag come
   * from the stored entity. All other fields come from License, and enableMethodAccessors lets
   * Chimney match them against parameterless methods as well as constructor fields.
   */
  implicit val licenseRenderer: Renderer.Aux[(License, LicenseData with Entity), v1.OutputLicense] =
    Renderer.toJson[(License, LicenseData with Entity), v1.OutputLicense] {
      case (license, licenseData) =>
        license
          .into[v1.OutputLicense]
          .withFieldConst(_._id, licenseData._id.toString)
          .withFieldConst(_._type, "License")
          .withFieldConst(_._createdAt, licenseData._createdAt)
          .withFieldConst(_._createdBy, licenseData._createdBy)
          .withFieldConst(_.current, licenseData.current)
          .enableMethodAccessors
          .transform
    }
  /**
   * For a license with no stored record, the metadata is filled with placeholders. The id and
   * creator are empty, the creation date is the moment of rendering, and current is always true.
   */
  implicit val simpleLicenseRenderer: Renderer.Aux[License, v1.OutputLicense] =
    Renderer.toJson[License, v1.OutputLicense] { license =>
      license
        .into[v1.OutputLicense]
        .withFieldConst(_._id, "")
        .withFieldConst(_._type, "License")
        .withFieldConst(_._createdAt, new java.util.Date())
        .withFieldConst(_._createdBy, "")
        .withFieldConst(_.current, true)
        .enableMethodAccessors
        .transform
    }
  /**
   * Maps each input mode to the model mode of the same name. An input value without a case here
   * would throw a MatchError.
   */
  implicit val functionModeTransformer: io.scalaland.chimney.Transformer[dto.v1.InputFunctionMode, org.cyvetra.thehive.models.FunctionMode] = {
    case dto.v1.InputFunctionMode.Enabled  => org.cyvetra.thehive.models.FunctionMode.Enabled
    case dto.v1.InputFunctionMode.Disabled => org.cyvetra.thehive.models.FunctionMode.Disabled
    case dto.v1.InputFunctionMode.DryRun   => org.cyvetra.thehive.models.FunctionMode.DryRun
  }

  /**
   * Maps each input type to the model type of the same name. As with modes, an unmatched value
   * would throw a MatchError.
   */
  implicit val functionTypeTransformer: io.scalaland.chimney.Transformer[dto.v1.InputFunctionType, org.cyvetra.thehive.models.FunctionType] = {
    case dto.v1.InputFunctionType.API          => org.cyvetra.thehive.models.FunctionType.API
    case dto.v1.InputFunctionType.Notification => org.cyvetra.thehive.models.FunctionType.Notification
    case dto.v1.InputFunctionType.ActionCase   => org.cyvetra.thehive.models.FunctionType.ActionCase
    case dto.v1.InputFunctionType.ActionAlert  => org.cyvetra.thehive.models.FunctionType.ActionAlert
    case dto.v1.InputFunctionType.AlertFeeder  => org.cyvetra.thehive.models.FunctionType.AlertFeeder
  }

  implicit class InputFunctionOps(inputFunction: dto.v1.InputFunction) {

    /**
     * Missing config becomes an empty JSON object, and a missing mode defaults to Enabled before
     * it is converted. The types are converted and collapsed into a Set, so [API, API,
     * Notification] yields {API, Notification}. Any other model field the input lacks takes its
     * declared default.
     */
    def toFunction: org.cyvetra.thehive.models.Function =
      inputFunction
        .into[org.cyvetra.thehive.models.Function]
        .withFieldComputed(_.config, _.config.getOrElse(JsObject.empty))
        .withFieldComputed(_.mode, _.mode.getOrElse(dto.v1.InputFunctionMode.Enabled).transformInto[org.cyvetra.thehive.models.FunctionMode])
        .withFieldComputed(_.types, _.types.map(_.transformInto[org.cyvetra.thehive.models.FunctionType]).toSet)
        .enableDefaultValues
        .transform
  }

  /**
   * The value is upcast to Function so Chimney reads only the model's fields. Entity metadata is
   * then added as constants, and types are output as their entryName strings.
   */
  implicit val functionOutput: Renderer.Aux[org.cyvetra.thehive.models.Function with Entity, dto.v1.OutputFunction] =
    Renderer.toJson[org.cyvetra.thehive.models.Function with Entity, dto.v1.OutputFunction](
      function =>
        (function: org.cyvetra.thehive.models.Function)
          .into[dto.v1.OutputFunction]
          .withFieldConst(_._id, function._id.toString)
          .withFieldConst(_._type, "Function")
          .withFieldConst(_._createdAt, function._createdAt)
          .withFieldConst(_._createdBy, function._createdBy)
          .withFieldConst(_._updatedAt, function._updatedAt)
          .withFieldConst(_._updatedBy, function._updatedBy)
          .withFieldConst(_.types, function.types.map(_.entryName))
          .transform
    )
  implicit val functionExecutionOutput: Renderer.Aux[(AuditWithContext, String), dto.v1.OutputFunctionExecution] =
    Renderer.toJson[(AuditWithContext, String), dto.v1.OutputFunctionExecution] {
      case (auditWithContext, functionName) =>
        // The audit action is parsed case-insensitively into a status. An unrecognised action is
        // logged and reported as InvokeFailure instead of failing the render.
        val status = dto.v1.FunctionExecutionStatus
          .withNameInsensitiveOption(auditWithContext.audit.action)
          .getOrElse {
            logger.warn(s"Unknown status from Audit: ${auditWithContext.audit.action}")
            dto.v1.FunctionExecutionStatus.InvokeFailure
          }
        dto.v1.OutputFunctionExecution(
          auditWithContext._id.value,
          auditWithContext.contextId.value,
          functionName,
          auditWithContext._createdAt,
          auditWithContext._createdBy,
          status
        )
    }
}
