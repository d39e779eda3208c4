/*
 * Declares the portal's observable HTTP endpoints as tapir definitions, each built from
 * secureEndpoint and grouped under one documentation tag. One endpoint reads an observable by id
 * or name. Two create observables in a case, from a JSON body or a multipart upload. Both creation
 * endpoints require the manageObservable permission and answer 201 Created with a sequence of
 * observables.
 */
package org.cyvetra.thehive.portal.endpoints.v1

import org.cyvetra.scalligraph.{EntityIdOrName}
import org.cyvetra.thehive.dto.Permissions
import org.cyvetra.thehive.portal.dto.v1._
import sttp.model.StatusCode
import sttp.tapir._
import sttp.tapir.json.play._

object PortalObservableEndpoints extends PortalEndpoints {
  val tag: String = "Observable (Portal)"

  /**
   * Only authentication through secureEndpoint applies here; no extra permission is added.
   */
  val get: AuthenticatedEndpoint[EntityIdOrName, PortalOutputObservable] = secureEndpoint
    .tag(tag)
    .name("Get portal Observable")
    .description("Get an Observable related to a portal Case")
    .in("observable" / path[EntityIdOrName]("observableId"))
    .get
    .out(jsonBody[PortalOutputObservable])

  /**
   * The input tuple follows the order of the .in calls: case id, JSON body, then the optional
   * dataType query value.
   */
  val createObservableInCase: AuthenticatedEndpoint[(EntityIdOrName, PortalInputCreateObservable, Option[String]), Seq[PortalOutputObservable]] =
    secureEndpoint
      .tag(tag)
      .name("Create Observable in portal Case")
      .description("Create an Observable in a portal Case")
      .requirePermission(Permissions.manageObservable)
      .post
      .in("case" / path[EntityIdOrName]("caseId") / "observable")
      .in(jsonBody[PortalInputCreateObservable])
      .in(
        query[Option[String]]("dataType")
          .description("allow to set the dataType from the query parameters")
      )
      .out(statusCode(StatusCode.Created).and(jsonBody[Seq[PortalOutputObservable]]))

  /**
   * This reads the codec declared below; that codec is lazy, so it is built on first use rather
   * than read as null during object initialization.
   */
  val createFileInCase: AuthenticatedEndpoint[(EntityIdOrName, PortalInputCreateFile), Seq[PortalOutputObservable]] = secureEndpoint
    .tag(tag)
    .name("Create an observable file in portal Case")
    .description("Create an observable file in a portal Case")
    .requirePermission(Permissions.manageObservable)
    .post
    .in("case" / path[EntityIdOrName]("caseId") / "observable" / "file")
    .in(multipartBody(portalInputCreateFileCodec))
    .out(statusCode(StatusCode.Created).and(jsonBody[Seq[PortalOutputObservable]]))

  // JSON part plus the uploaded parts under the "file" key, which become the attachment's files
  private lazy val portalInputCreateFileCodec: MultipartCodec[PortalInputCreateFile] =
    MultipartCodecWithJson.codecWithMultiFilesWithOneKey[PortalInputCreateFile]("file", (input, files) => input.copy(attachment = input.attachment.copy(files = files)))
}
