/*
 * Serves the report templates of analyzers: a template's content, creation, change, deletion and
 * zip import, each in a database transaction. Reads use a read-only transaction and need no
 * permission. Every write wraps its service call in permitted, which checks manageAnalyzerTemplate
 * before the by-name body runs. Stored templates go back to the client through toOutput.
 */
package org.cyvetra.thehive.connector.cortex.controllers.v0

import org.cyvetra.scalligraph.auth.AuthContext
import org.cyvetra.scalligraph.controllers.{ActionWrapper, AuthAction, BaseCtrl}
import org.cyvetra.scalligraph.models.{Database, Entity}
import org.cyvetra.scalligraph.{AuthorizationError, BadRequestError, EntityIdOrName}
import org.cyvetra.thehive.CapabilityEndpoint
import org.cyvetra.thehive.connector.cortex.dto.v0.{InputAnalyzerTemplate, InputAnalyzerTemplateFiles, InputAnalyzerTemplateUpdate, OutputAnalyzerTemplate}
import org.cyvetra.thehive.connector.cortex.endpoints.v1.AnalyzerTemplateEndpoints
import org.cyvetra.thehive.connector.cortex.models.AnalyzerTemplate
import org.cyvetra.thehive.connector.cortex.services.AnalyzerTemplateSrv
import org.cyvetra.thehive.controllers.TapirUtils.PartOps
import org.cyvetra.thehive.dto.Permissions

import scala.util.{Failure, Success, Try}

/**
 * The report templates of the analyzers: their content (by template id or analyzer name) for any user;
 * creation, change, deletion and import of a zip archive with the `manageAnalyzerTemplate` permission.
 */
class AnalyzerTemplateCtrl(withEndpoint: CapabilityEndpoint, db: Database, analyzerTemplateSrv: AnalyzerTemplateSrv) extends BaseCtrl {

  override lazy val actions: Seq[ActionWrapper[_, _]] = Seq(get, importTemplates, create, delete, update)

  /**
   * The body is by-name, so a refused user never reaches the service. The refusal comes back as a
   * Failure, not a thrown exception.
   */
  private def permitted[A](body: => Try[A])(implicit authContext: AuthContext): Try[A] =
    if (authContext.isPermitted(Permissions.manageAnalyzerTemplate.permission)) body
    else Failure(AuthorizationError("Managing analyzer templates needs the permission manageAnalyzerTemplate"))

  /**
   * _type is fixed, and the model's workerId goes out as analyzerId.
   */
  private def toOutput(t: AnalyzerTemplate with Entity): OutputAnalyzerTemplate =
    OutputAnalyzerTemplate(t._id.toString, "AnalyzerTemplate", t._createdBy, t._updatedBy, t._createdAt, t._updatedAt, t.workerId, t.content)

  val get: AuthAction[EntityIdOrName, String] =
    withEndpoint(AnalyzerTemplateEndpoints.get).authRoTransaction(db) { implicit request => implicit graph =>
      // Only the content string is returned. getOrFail fails when no template matches the id or
      // name.
      analyzerTemplateSrv.get(request.body).getOrFail("AnalyzerTemplate").map(_.content)
    }

  val importTemplates: AuthAction[InputAnalyzerTemplateFiles, Map[String, Boolean]] =
    withEndpoint(AnalyzerTemplateEndpoints.importTemplates).authTransaction(db) { implicit request => implicit graph =>
      // A Success holding an empty map is turned into BadRequestError, so the action never answers
      // with an empty result.
      permitted(analyzerTemplateSrv.importZip(request.body.templates.toFFile)).flatMap { imported =>
        if (imported.isEmpty) Failure(BadRequestError("The archive holds no analyzer template")) else Success(imported)
      }
    }

  val create: AuthAction[InputAnalyzerTemplate, OutputAnalyzerTemplate] =
    withEndpoint(AnalyzerTemplateEndpoints.create).authTransaction(db) { implicit request => implicit graph =>
      // The model is built straight from the body: analyzerId becomes workerId.
      permitted(analyzerTemplateSrv.create(AnalyzerTemplate(request.body.analyzerId, request.body.content))).map(toOutput)
    }

  val delete: AuthAction[EntityIdOrName, Unit] =
    withEndpoint(AnalyzerTemplateEndpoints.delete).authTransaction(db) { implicit request => implicit graph =>
      // The lookup runs inside permitted as well, so a refused user learns nothing about whether
      // the template exists.
      permitted(analyzerTemplateSrv.get(request.body).getOrFail("AnalyzerTemplate").flatMap(analyzerTemplateSrv.delete)).map(_ => ())
    }

  val update: AuthAction[(EntityIdOrName, InputAnalyzerTemplateUpdate), OutputAnalyzerTemplate] =
    withEndpoint(AnalyzerTemplateEndpoints.update).authTransaction(db) { implicit request => implicit graph =>
      val (idOrName, patch) = request.body
      // With no content in the patch, the template is only fetched and returned unchanged. This
      // path still needs the permission and still fails when no template matches.
      permitted(patch.content.fold(analyzerTemplateSrv.get(idOrName).getOrFail("AnalyzerTemplate")) { content =>
        analyzerTemplateSrv.setContent(analyzerTemplateSrv.get(idOrName), content)
      }).map(toOutput)
    }
}
