/*
 * Exposes an authenticated endpoint that turns an uploaded MISP event JSON file into a case.
 * Inside one database transaction, the handler reads and parses the file and decodes an Event
 * through eventReads. It then resolves the assignee or current user and the optional case
 * template, passes everything to MispImportSrv.createCaseFromEvent, and renders the resulting
 * case. Each step yields a Try, so the first failure short-circuits the for-comprehension and
 * becomes the response.
 */
package org.cyvetra.thehive.connector.misp.controllers.v1

import org.apache.pekko.util.Timeout
import org.cyvetra.misp.dto.Event
import org.cyvetra.scalligraph.BadRequestError
import org.cyvetra.scalligraph.EntityIdOrName
import org.cyvetra.scalligraph.RichOptionTry
import org.cyvetra.scalligraph.controllers.AuthCallableAction
import org.cyvetra.scalligraph.models.Database
import org.cyvetra.thehive.CapabilityEndpoint
import org.cyvetra.thehive.connector.misp.dto.v1.InputImportCase
import org.cyvetra.thehive.connector.misp.endpoints.v1.MispEndpoints
import org.cyvetra.thehive.connector.misp.services.MispImportSrv
import org.cyvetra.thehive.controllers.TapirUtils.PartOps
import org.cyvetra.thehive.controllers.v1.Conversion.InputCustomFieldValueOps
import org.cyvetra.thehive.controllers.v1.Conversion.InputPageOps
import org.cyvetra.thehive.controllers.v1.Conversion.InputSharingParameterOps
import org.cyvetra.thehive.controllers.v1.Conversion.InputTaskOps
import org.cyvetra.thehive.controllers.v1.Conversion.RendererOps
import org.cyvetra.thehive.controllers.v1.Conversion.caseOutput
import org.cyvetra.thehive.dto.v1.OutputCase
import org.cyvetra.thehive.models.PageEntityType
import org.cyvetra.thehive.services._
import play.api.libs.json.JsError
import play.api.libs.json.JsPath
import play.api.libs.json.Json
import play.api.libs.json.Reads

import scala.concurrent.ExecutionContext
import scala.concurrent.duration.DurationInt
import scala.io.Source
import scala.util.Failure
import scala.util.Success
import scala.util.Try

class MispCtrl(
    withEndpoint: CapabilityEndpoint,
    mispImportSrv: MispImportSrv,
    caseTemplateSrv: CaseTemplateSrv,
    userSrv: UserSrv,
    db: Database,
    val organisationSrv: OrganisationSrv,
    val customFieldSrv: CustomFieldSrv
)(implicit val ec: ExecutionContext)
    extends TheHiveOps {

  /**
   * Implicit five-second Timeout, in scope for any call made here that requires a Pekko Timeout.
   */
  implicit val timeout: Timeout = Timeout(5.seconds)

  val importCase: AuthCallableAction[InputImportCase, OutputCase] =
    withEndpoint(MispEndpoints.importCase).authTransaction(db) { implicit request => implicit graph =>
      val caseTemplateName: Option[String] = request.body.caseTemplate.map(_.value)
      val file                             = request.body.file.toFFile
      val inputTasks                       = request.body.tasks
      val inputPages                       = request.body.pages
      val sharingParameters                = request.body.sharingParameters
      val taskRule                         = request.body.taskRule
      val observableRule                   = request.body.observableRule
      val inputUser                        = request.body.assignee.map(_.value)
      val customFields                     = request.body.customFields
      // The file is read with mkString inside the Try, so a parse error becomes a Failure. The
      // source is closed right after the Try, whether or not parsing succeeded.
      val source                           = Source.fromFile(file.filepath.toFile)
      val json = Try {
        Json.parse(source.mkString)
      }
      source.close()

      for {
        jsValue <- json
        // A JsError is turned into a Failure carrying a BadRequestError, with the validation
        // errors rendered as JSON in its message.
        event <- eventReads
          .reads(jsValue)
          .fold(
            errors => Failure(BadRequestError(s"Could not convert json to MISP event: ${JsError.toJson(errors)}")),
            Success(_)
          )
        // With no assignee the current user is used. A given name that matches no user fails the
        // import through getOrFail.
        user <- inputUser
          .fold(userSrv.current.getOrFail("User")) { name =>
            userSrv.getByName(name).getOrFail("User")
          }

        // flip turns Option[Try] into Try[Option], so an absent template gives Success(None),
        // while a named template that isn't visible fails the whole import.
        caseTemplate <- caseTemplateName
          .map(name => caseTemplateSrv.get(EntityIdOrName(name)).visible.richCaseTemplate.getOrFail("CaseTemplate"))
          .flip
        (richCase, _) <- mispImportSrv.createCaseFromEvent(
          event,
          Some(user),
          caseTemplate,
          inputTasks.map(_.map(_.toTask)),
          inputPages.map(_.map(_.toPage(PageEntityType.Case))),
          customFields.flatMap(_.toCustomField(customFieldSrv, graph)),
          sharingParameters.map(s => s.toSharingParameter).toMap,
          taskRule,
          observableRule
        )
      } yield richCase.toOutput
    }

  // Accepts either a top-level "Event" object or one nested in "response"[0]
  private val eventReads: Reads[Event] = {
    // This is defined after importCase, but it is only read when a request runs, after
    // construction has finished.
    val baseReads     = (JsPath \ "Event").read[Event]
    val responseReads = (JsPath \ "response" \ 0 \ "Event").read[Event]
    // For {"response":[{"Event":{...}}]} the top-level path fails and the nested one matches. If
    // both fail, the errors reported are those from the nested path.
    baseReads.orElse(responseReads)
  }
}
