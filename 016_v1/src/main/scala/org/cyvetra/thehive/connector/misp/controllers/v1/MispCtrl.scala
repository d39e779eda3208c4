/*
 * Imports a MISP event, uploaded as a JSON file, into a new case inside a single authenticated
 * database transaction. The file is parsed and decoded into an Event, then the assignee and
 * optional case template are resolved before everything is passed to
 * MispImportSrv.createCaseFromEvent. The steps are chained in one Try for-comprehension, so the
 * first failure stops the import and becomes the action's result. The created case is converted to
 * the v1 OutputCase.
 */
package org.cyvetra.thehive.connector.misp.controllers.v1

import org.apache.pekko.util.Timeout
import org.cyvetra.misp.dto.Event
import org.cyvetra.scalligraph.BadRequestError
import org.cyvetra.scalligraph.EntityIdOrName
import org.cyvetra.scalligraph.RichOptionTry
import org.cyvetra.scalligraph.controllers.AuthCallableAction
import org.cyvetra.scalligraph.models.Database
import org.cyvetra.scalligraph.models.Entity
import org.cyvetra.thehive.CapabilityEndpoint
import org.cyvetra.thehive.connector.misp.dto.v1.InputImportCase
import org.cyvetra.thehive.connector.misp.endpoints.v1.MispEndpoints
import org.cyvetra.thehive.connector.misp.services.MispImportSrv
import org.cyvetra.thehive.controllers.v1.Conversion._
import org.cyvetra.thehive.controllers.TapirUtils._
import org.cyvetra.thehive.dto.v1.OutputCase
import org.cyvetra.thehive.models.User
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
    override val organisationSrv: OrganisationSrv,
    override val customFieldSrv: CustomFieldSrv,
    implicit val ec: ExecutionContext
) extends TheHiveOps {

  /**
   * Five-second implicit Pekko Timeout, in scope for any call in this controller that needs one.
   */
  implicit val timeout: Timeout = Timeout(5.seconds)

  val importCase: AuthCallableAction[InputImportCase, OutputCase] = withEndpoint(MispEndpoints.importCase).authTransaction(db) { implicit request => implicit graph =>
    val caseTemplateName   = request.body.caseTemplate.map(_.value)
    val file               = request.body.file.toFFile
    val inputTasks         = request.body.tasks
    val inputPages         = request.body.pages
    // Later converted with toMap, so if two entries produce the same key, the later one wins.
    val sharingParameters  = request.body.sharingParameters
    val taskRule           = request.body.taskRule.map(_.value)
    val observableRule     = request.body.observableRule.map(_.value)
    val inputUser          = request.body.assignee.map(_.value)
    val customFields       = request.body.customFields
    val source: Source     = Source.fromFile(file.filepath.toFile)
    // The whole file is read and parsed eagerly inside Try, so closing the source on the next line
    // cannot cut off parsing; bad JSON becomes a Failure instead of a thrown exception.
    val json               = Try(Json.parse(source.mkString))
    source.close()
    for {
      json  <- json
      // Turns the JsResult into a Try, putting the JSON-formatted decoding errors into a
      // BadRequestError message.
      event <- eventReads.reads(json).fold(errors => Failure(BadRequestError(s"Could not convert json to MISP event: ${JsError.toJson(errors)}")), Success(_))
      // With no assignee given, the case is assigned to the requesting user; a named user who does
      // not exist fails the import.
      user  <- inputUser.fold[Try[User with Entity]](userSrv.current.getOrFail("User"))(userSrv.getByName(_).getOrFail("User"))
      // flip turns Option[Try] into Try[Option], so an absent template name yields Success(None),
      // while an unknown or invisible template fails the import.
      caseTemplate <- caseTemplateName
        .map(ct => caseTemplateSrv.get(EntityIdOrName(ct)).visible.richCaseTemplate.getOrFail("CaseTemplate"))
        .flip
      (richCase, _) <- mispImportSrv.createCaseFromEvent(
        event,
        Some(user),
        caseTemplate,
        inputTasks.map(_.map(_.toTask)),
        inputPages.map(_.map(_.toPage)),
        customFields.flatMap(_.toCustomField(customFieldSrv, graph)),
        sharingParameters.map(_.toSharingParameter).toMap,
        taskRule,
        observableRule
      )
    } yield richCase.toOutput
  }

  /**
    * Reads a MISP event either from a bare event object ("Event")
    * or from a MISP API response wrapping it ("response" \ 0 \ "Event"):
    * - try base reads for event
    * - try misp api response reads
    */
  private val eventReads: Reads[Event] = {
    val baseReads     = (JsPath \ "Event").read[Event]
    val responseReads = (JsPath \ "response" \ 0 \ "Event").read[Event]
    // orElse only tries responseReads when baseReads fails, so when neither shape matches, the
    // reported errors come from the response path.
    baseReads.orElse(responseReads)
  }
}
