/*
 * Stores case report files in binary storage under a per-case folder and keeps a matching
 * CaseReport vertex in the graph, linked to the caller organisation's share of the case. Creating
 * writes the bytes, reads back the stored size, then adds the vertex, the share edge and an audit
 * entry. Patching overwrites the same file id and then updates the metadata. Deleting audits,
 * removes the vertex, then removes the file. Access fields are copied from the case at creation
 * and copied again to the case's reports by propagateAccess.
 */
package org.cyvetra.thehive.services

import org.cyvetra.scalligraph.EntityId
import org.cyvetra.scalligraph.auth.AuthContext
import org.cyvetra.scalligraph.controllers.FFile
import org.cyvetra.scalligraph.models.{Database, Entity}
import org.cyvetra.scalligraph.query.{AndFilter, InputFilter}
import org.cyvetra.scalligraph.services._
import org.cyvetra.scalligraph.traversal.Graph
import org.cyvetra.scalligraph.traversal.TraversalOps._
import org.cyvetra.thehive.dto.Scopes
import org.cyvetra.thehive.models._
import org.cyvetra.thehive.services.CaseSrv.CasePropagator
import org.cyvetra.thehive.services.audits.{AuditSrv, AuditVisibilityProvider}
import play.api.libs.json.Json
import org.apache.pekko.NotUsed
import org.apache.pekko.stream.Materializer
import org.apache.pekko.stream.scaladsl.{FileIO, Source}
import org.apache.pekko.util.ByteString
import org.apache.tinkerpop.gremlin.process.traversal.P

import java.nio.file.Files
import java.util.UUID
import scala.util.Try

class CaseReportSrv(
    override val organisationSrv: OrganisationSrv,
    override val customFieldSrv: CustomFieldSrv,
    shareSrv: ShareSrv,
    storageSrv: StorageSrv,
    auditSrv: AuditSrv,
    mat: Materializer,
    db: Database
) extends VertexSrv[CaseReport]
    with VisibilityFilter
    with TheHiveOps
    with CasePropagator {

  implicit private val _mat: Materializer                                        = mat
  private val storageFolder                                                      = "caseReports"
  val shareCaseReportSrv                                                         = new EdgeSrv[ShareCaseReport, Share, CaseReport]
  implicit private val caseReportVisibility: AuditVisibilityProvider[CaseReport] = auditSrv.visibilityProviders.DirectVisibilityProvider[CaseReport]()
  private val caseReportAuditSrv                                                 = new auditSrv.SelfContextObjectAudit[CaseReport]

  /**
   * A report is visible only when both filters hold: it belongs to the current organisation, and
   * the user passes the access check, which is also given whether the Portal scope is held.
   */
  override def visibleFilter(implicit graph: Graph, authContext: AuthContext): InputFilter =
    AndFilter(
      HasOrganisationIds.visibleFilterForOrganisation(organisationSrv.currentId),
      HasAccess.visibleFilterForAccess(authContext.userId, authContext.hasScope(Scopes.Portal))
    )

  def create(report: CaseReport, `case`: Case with Entity, content: Source[ByteString, _])(implicit
      authContext: AuthContext,
      graph: Graph
  ): Try[CaseReport with Entity] =
    for {
      // The caller organisation's share of the case must exist before any bytes are written; if it
      // is missing, the for-comprehension stops with a failure and nothing is stored.
      share <- shareSrv.get(`case`, authContext.organisation).getOrFail("Share")
      // A fresh random id names the stored file, so two reports with the same filename in one case
      // do not collide.
      fileId = UUID.randomUUID().toString
      // The size is read back from storage after the save rather than counted from the stream.
      size <- saveContent(`case`, fileId, content.mapMaterializedValue(_ => NotUsed))
      // The report inherits the case's access and access users, and relatedId ties it to the case
      // and also picks its storage folder.
      created <- createEntity(
        report
          .copy(
            size = size,
            fileId = fileId,
            relatedId = `case`._id,
            organisationIds = Set(organisationSrv.currentId),
            access = Some(`case`.accessWithDefault),
            accessUsers = `case`.accessUsers
          )
      )
      _ <- shareCaseReportSrv.create(ShareCaseReport(), share, created)
      _ <- caseReportAuditSrv.create(created, Json.obj("filename" -> report.filename))
    } yield created

  def getContent(caseReport: CaseReport with Entity): Source[ByteString, _] =
    storageSrv.source(getStorageFolder(caseReport.relatedId), caseReport.fileId)

  def patch(caseReport: CaseReport with Entity, newFile: FFile)(implicit
      graph: Graph,
      authContext: AuthContext
  ): Try[Unit] = {
    val folder = getStorageFolder(caseReport.relatedId)
    val source = FileIO.fromPath(newFile.filepath).mapMaterializedValue(_ => NotUsed)
    // Size is taken from the uploaded file on disk.
    val size   = Files.size(newFile.filepath)
    // The file is overwritten under the same file id, so getContent keeps finding it; the graph
    // metadata changes only if the write succeeds.
    storageSrv.saveBinary(folder, caseReport.fileId, source, overwrite = true).flatMap { _ =>
      for {
        updated <- get(caseReport)
          .update(_.filename, newFile.filename)
          .update(_.contentType, newFile.contentType)
          .update(_.size, size)
          .getOrFail("CaseReport")
        _ <- caseReportAuditSrv.update(updated, Json.obj("filename" -> newFile.filename))
      } yield ()
    }
  }

  override def delete(caseReport: CaseReport with Entity)(implicit graph: Graph, authContext: AuthContext): Try[Boolean] = {
    val folder = getStorageFolder(caseReport.relatedId)

    for {
      // The case is fetched before the vertex is removed, because the audit needs it as context
      // and the traversal starts from the report.
      caze    <- get(caseReport).case_.getOrFail("Case")
      _       <- caseReportAuditSrv.delete(caseReport, caze)
      deleted <- super.delete(caseReport)
      // The stored file is removed last, so a failed graph delete leaves it in place.
      _       <- storageSrv.delete(folder, caseReport.fileId)
    } yield deleted
  }

  private def saveContent(`case`: Case with Entity, fileId: String, content: Source[ByteString, NotUsed])(implicit graph: Graph): Try[Long] =
    storageSrv.saveBinary(getStorageFolder(`case`._id), fileId, content).flatMap(_ => storageSrv.getSize(getStorageFolder(`case`._id), fileId))

  /**
   * Example: for case id 42 the folder is caseReports/case_42/, with a trailing slash.
   */
  private def getStorageFolder(caseId: EntityId): String = s"$storageFolder/case_$caseId/"

  /**
   * Runs in its own transaction and sets access and accessUsers on each report whose relatedId
   * equals the case id; iterate makes the traversal run, since its result is not used.
   */
  override def propagateAccess(caze: Case with Entity): Try[Unit] =
    db.tryTransaction { implicit graph =>
      Try {
        startTraversal
          .has(_.relatedId, P.eq(caze._id))
          .update(_.access, caze.access)
          .update(_.accessUsers, caze.accessUsers)
          .iterate()
      }
    }
}
