package org.cyvetra.thehive.controllers.v1

import org.apache.pekko.stream.scaladsl.Sink
import org.apache.pekko.util.ByteString
import org.cyvetra.scalligraph.auth.AuthContext
import org.cyvetra.scalligraph.controllers.{Capability, FFile}
import org.cyvetra.scalligraph.models.Entity
import org.cyvetra.scalligraph.{ConflictError, EntityIdOrName, EntityName, TestServer}
import org.cyvetra.thehive.TheHiveModule
import org.cyvetra.thehive.capabilities.TheHiveCapabilitiesDefs
import org.cyvetra.thehive.dto.String64
import org.cyvetra.thehive.dto.v1.{InputAttachmentsFile, InputCaseLink}
import org.cyvetra.thehive.models._
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import sttp.model.Part

import java.nio.file.Files
import java.util.{Base64, Date, UUID}
import scala.concurrent.Await
import scala.concurrent.duration.DurationInt

class AttachmentCtrlTest {
  private lazy val module = TestServer.app.getModule[TheHiveModule]
  private val auth        = "Basic " + Base64.getEncoder.encodeToString("admin@security.local:secret".getBytes)

  private def newCase(title: String): Case with Entity = {
    val inOrg = module.localUserSrv.getAuthContext(User.init.login, Some(EntityName(V1Test.organisation))).get
    AuthContext(inOrg) { implicit authContext =>
      module.database.tryTransaction { implicit graph =>
        module.caseSrv.create(Case(title, "description", 2, new Date, None, flag = false, 2, 2, CaseStatus.new_.value, None, Nil, None, Nil), None, None, None, None, Map.empty, None, None)
      }
    }.get.`case`
  }

  private def textFile(content: String) = Files.write(Files.createTempFile("attachment-", ".txt"), content.getBytes).toFile

  /** A multipart body of one text field and at most one text file */
  private def multipart(organisation: String, path: String, field: (String, String), file: Option[(String, String)]) = {
    val boundary = UUID.randomUUID().toString
    val parts = s"--$boundary\r\nContent-Disposition: form-data; name=\"${field._1}\"\r\n\r\n${field._2}\r\n" + file.fold("") {
      case (name, content) => s"--$boundary\r\nContent-Disposition: form-data; name=\"$name\"; filename=\"notes.txt\"\r\nContent-Type: text/plain\r\n\r\n$content\r\n"
    }
    val headers = Map("Authorization" -> auth, "X-Organisation" -> organisation, "Content-Type" -> s"multipart/form-data; boundary=$boundary")
    TestServer.request("POST", path, s"$parts--$boundary--\r\n", headers)
  }

  @Test def caseAttachmentIsUploadedThenDownloaded(): Unit = {
    val caseId = newCase("with attachment")._id.toString
    val upload = multipart(V1Test.organisation, s"/api/v1/case/$caseId/attachments", "canRename" -> "false", Some("attachments" -> "first findings"))
    assertEquals(403, upload.status, "without a licence, only the administration permissions stay")

    val input  = InputAttachmentsFile(List(Part("attachments", textFile("first findings")).fileName("notes.txt").contentType("text/plain")), None)
    val output = V1Test.fromCode(request => graph => V1Test.v1.attachmentCtrl.createInCase.call(request, (EntityIdOrName(caseId), input))(graph)).get
    val attachmentId = output.attachments.head._id
    val download     = V1Test.call("GET", s"/api/v1/case/$caseId/attachment/$attachmentId/download")
    assertEquals(200, download.status, download.body)
    assertEquals("first findings", download.body)
    assertTrue(download.header("Content-Disposition").exists(_.contains("notes.txt")))
    assertEquals(404, V1Test.call("GET", s"/api/v1/attachment/~0/download").status)
  }

  @Test def observableAttachmentIsDownloadedAsAZipWithThePassword(): Unit = {
    val caze = newCase("with file observable")
    val observable = AuthContext(module.localUserSrv.getAuthContext(User.init.login, Some(EntityName(V1Test.organisation))).get) { implicit authContext =>
      module.database.tryTransaction { implicit graph =>
        val file = FFile("sample.txt", textFile("suspicious content").toPath, "text/plain")
        module.caseSrv.createObservable(caze, Observable(None, 2, 2, ioc = false, sighted = false, None, isZip = false, "file", Nil), file)
      }
    }.get
    val path     = s"/api/v1/observable/${observable._id}/attachment/${observable.attachment.get._id}/download?asZip"
    val response = V1Test.call("GET", path)
    assertEquals(200, response.status, response.body)
    assertEquals(Some("application/zip"), response.header("Content-Type"))
    assertTrue(response.header("Content-Disposition").exists(_.contains("sample.txt.zip")))

    val download = V1Test
      .fromCode(request => graph => V1Test.v1.attachmentCtrl.downloadInObservable.call(request, (EntityIdOrName(observable._id.toString), EntityIdOrName(observable.attachment.get._id.toString), true))(graph))
      .get
    val bytes = Await.result(download.content.runWith(Sink.fold(ByteString.empty)(_ ++ _))(module.materializer), 10.seconds)
    val zip   = Files.write(Files.createTempFile("download-", ".zip"), bytes.toArray).toFile
    def read(password: String) = ZipUtils.withZipFile(zip, password)(z => new String(z.getInputStream(z.getFileHeader("sample.txt")).readAllBytes()))
    assertEquals("suspicious content", read("malware").get)
    assertTrue(read("wrong").isFailure)
  }

  @Test def zippedFilesAreExtractedWithTheirPassword(): Unit = {
    val zipFile = ZipUtils.createZipFile("upload-", ".zip", "secret").get
    assertTrue(ZipUtils.addFileToZip(zipFile, Files.newInputStream(textFile("in the archive").toPath), "dir/evil.txt").isSuccess)
    assertTrue(ZipUtils.addFileToZip(zipFile, Meta(1), "_meta.json").isSuccess)
    assertEquals(1, ZipUtils.withZipFile(zipFile.getFile, "secret")(ZipUtils.readFromZip[Meta](_, "_meta.json")).flatten.get.version)
    val upload    = FFile("upload.zip", zipFile.getFile.toPath, "application/zip")
    val extracted = V1Test.v1.zipUtils.extractFromZip(upload, Some("secret")).sortBy(_.filename)
    assertEquals(Seq("_meta.json", "evil.txt"), extracted.map(_.filename))
    assertEquals("in the archive", new String(Files.readAllBytes(extracted(1).filepath)))
    assertEquals(Nil, V1Test.v1.zipUtils.extractFromZip(upload, Some("wrong")), "a wrong password gives no file")
  }

  @Test def brandingNeedsItsCapability(): Unit = {
    val title = s"Branded ${UUID.randomUUID()}"
    assertEquals(403, multipart("admin", "/api/v1/branding", "title" -> title, None).status, "branding is a platinum capability")
    module.capabilitySrv.registerCapabilities(_ => Set(Capability(TheHiveCapabilitiesDefs.branding)))
    val set = multipart("admin", "/api/v1/branding", "title" -> title, None)
    assertEquals(200, set.status, set.body)
    val read = V1Test.call("GET", "/api/v1/branding")
    assertEquals(Some(title), (read.json \ "title").asOpt[String])
    assertEquals(None, (read.json \ "loginLogo").asOpt[String])
  }

  @Test def casesAreLinkedOnceAndNeverToThemselves(): Unit = {
    val (case1, case2) = (newCase("linked from"), newCase("linked to"))
    val linkType       = s"duplicate-${UUID.randomUUID()}".take(40)
    def link(from: Case with Entity, to: Case with Entity) =
      V1Test.fromCode(request => graph => V1Test.v1.caseLinkCtrl.addCaseLink.call(request, (EntityIdOrName(from._id.toString), InputCaseLink(String64("type", s" $linkType"), to._id)))(graph))
    assertTrue(link(case1, case2).isSuccess)
    assertTrue(link(case1, case2).failed.get.isInstanceOf[ConflictError], "the same link again")
    assertTrue(link(case1, case1).isFailure, "a link to itself")
    val types = V1Test.call("GET", "/api/v1/case/link/types")
    assertEquals(200, types.status, types.body)
    assertTrue(types.json.as[Seq[String]].contains(linkType), types.body)
  }
}
