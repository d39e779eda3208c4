/*
 * Declares the portal's authenticated case endpoints with tapir: fetch a case by id or name,
 * create one from a JSON body, or create one from a multipart body whose uploaded files become
 * observable attachments. Each endpoint starts from secureEndpoint, and the two create endpoints
 * add permission checks on top. The endpoints only describe inputs and outputs; handlers elsewhere
 * must produce the matching output types.
 */
package org.cyvetra.thehive.portal.endpoints.v1

import org.cyvetra.scalligraph.EntityIdOrName
import org.cyvetra.thehive.dto.Permissions
import org.cyvetra.thehive.portal.dto.v1.PortalOutputCaseCreate._
import org.cyvetra.thehive.portal.dto.v1.{
  entityIdOrNameCodec,
  PortalInputCreateCase,
  PortalInputCreateCaseWithFiles,
  PortalInputObservableAttachment,
  PortalOutputCase,
  PortalOutputCaseCreate
}
import sttp.model.{Part, StatusCode}

object PortalCaseEndpoints extends PortalEndpoints {
  import org.cyvetra.thehive.endpoints.v1.MultipartCodecWithJson._

  val tag = "Case (Portal)"

  /**
   * Adds no permission requirement beyond what secureEndpoint itself enforces.
   */
  val get: AuthenticatedEndpoint[EntityIdOrName, PortalOutputCase] = secureEndpoint
    .tag(tag)
    .name("Get portal Case")
    .description("Get information of a specific Case visible in the portal")
    .in("case" / path[EntityIdOrName]("caseId"))
    .get
    .out(jsonBody[PortalOutputCase])

  val create: AuthenticatedEndpoint[PortalInputCreateCase, PortalOutputCase] =
    secureEndpoint
      .tag(tag)
      .name("Create portal Case")
      .description("Create a new external Case")
      .requirePermission(Permissions.createCase)
      .in("case")
      .post
      .in(jsonBody[PortalInputCreateCase])
      .out(statusCode(StatusCode.Created).and(jsonBody[PortalOutputCase]))

  /**
   * Builds one attachment per distinct part name, so, for example, two parts named a and one named
   * b yield two attachments.
   */
  private def filesToObservableAttachments(filesByPartName: Map[String, List[Part[TapirFile]]]): Seq[PortalInputObservableAttachment] =
    filesByPartName
      .map {
        case (_, fs) => PortalInputObservableAttachment(files = fs)
      }
      .toSeq

  /**
   * The variant the handler returns picks the status: full success answers 201, partial success
   * 207 and failure 400.
   */
  val createWithFiles: AuthenticatedEndpoint[PortalInputCreateCaseWithFiles, PortalOutputCaseCreate] =
    secureEndpoint
      .tag(tag)
      .name("Create portal Case with files")
      .description("Create a new external Case with files. Needs both permissions: createCase and manageObservable")
      .requirePermission(Permissions.createCase, Permissions.manageObservable)
      .in("case" / "file")
      .post
      .in(
        multipartBody(
          codec(
            KeepAllFiles[PortalInputCreateCaseWithFiles](
              // merges the uploaded file parts into the observable attachments of the input
              (input, files) => {
                // Starts from the input's existing observableFiles and merges each new attachment
                // in with ++, so files declared in the JSON part are kept.
                val fileAttachments = filesToObservableAttachments(files)
                  .foldLeft(input.observableFiles)(_ ++ _)
                input.copy(observableFiles = fileAttachments)
              },
              "file"
            )
          )
        )
      )
      .out(
        oneOf[PortalOutputCaseCreate](
          oneOfVariant(statusCode(StatusCode.Created).and(jsonBody[PortalCaseCreateOk])),
          oneOfVariant(statusCode(StatusCode.MultiStatus).and(jsonBody[PortalCaseCreateOkWithErrors])),
          oneOfVariant(statusCode(StatusCode.BadRequest).and(jsonBody[PortalCaseCreateKo]))
        )
      )
}
