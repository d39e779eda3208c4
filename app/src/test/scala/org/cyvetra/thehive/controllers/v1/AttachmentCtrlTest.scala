/*
 * Covers file handling in the v1 API: case attachments uploaded and downloaded, file observables
 * served as password-protected zips or as sanitized HTML, password zips written, read and
 * extracted, branding, and case links. Each test makes its own case through V1Test, so no test
 * depends on another. Requests use the V1Test headers or the admin headers. ZipUtils both writes
 * archives and reads the ones the server returns.
 */
package org.cyvetra.thehive.controllers.v1

import org.cyvetra.scalligraph.TestServer
import org.cyvetra.scalligraph.controllers.FFile
import org.cyvetra.thehive.TheHiveModule
import org.cyvetra.thehive.models._
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import java.nio.file.Files
import java.util.UUID

class AttachmentCtrlTest {
  /**
   * The lazy val defers the module lookup until a test first needs it.
   */
  private lazy val module = TestServer.app.getModule[TheHiveModule]

  private def newCase(title: String): String = (V1Test.newCase(title) \ "_id").as[String]

  /**
   * Writes the text to a fresh temp file and returns it as a File.
   */
  private def textFile(content: String) = Files.write(Files.createTempFile("attachment-", ".txt"), content.getBytes).toFile

  @Test def caseAttachmentIsUploadedThenDownloaded(): Unit = {
    val caseId = newCase("with attachment")
    // Each part is a name, an optional file name and bytes. canRename is a plain field, and the
    // attachments part carries notes.txt.
    val upload = TestServer.multipart("POST", s"/api/v1/case/$caseId/attachments", Seq(("canRename", None, "false".getBytes), ("attachments", Some("notes.txt"), "first findings".getBytes)), V1Test.headers)
    assertEquals(201, upload.status, upload.body)
    val attachmentId = (upload.json \ "attachments" \ 0 \ "_id").as[String]
    val download     = V1Test.call("GET", s"/api/v1/case/$caseId/attachment/$attachmentId/download")
    assertEquals(200, download.status, download.body)
    assertEquals("first findings", download.body)
    // The download names the original file in Content-Disposition.
    assertTrue(download.header("Content-Disposition").exists(_.contains("notes.txt")))
    // An unknown attachment id gives 404.
    assertEquals(404, V1Test.call("GET", s"/api/v1/attachment/~0/download").status)
  }

  @Test def observableAttachmentIsDownloadedAsAZipWithThePassword(): Unit = {
    val caseId = newCase("with file observable")
    val created = V1Test.multipart(s"/api/v1/case/$caseId/observable", """{"dataType": "file"}""", "attachment" -> "sample.txt", "suspicious content".getBytes)
    assertEquals(201, created.status, created.body)
    val observable = created.json \ 0
    // asZip asks for the file wrapped in a zip named after it with .zip added.
    val path     = s"/api/v1/observable/${(observable \ "_id").as[String]}/attachment/${(observable \ "attachment" \ "_id").as[String]}/download?asZip"
    val response = V1Test.call("GET", path)
    assertEquals(200, response.status)
    assertEquals(Some("application/zip"), response.header("Content-Type"))
    assertTrue(response.header("Content-Disposition").exists(_.contains("sample.txt.zip")))
    val zip = Files.write(Files.createTempFile("download-", ".zip"), response.bytes).toFile
    def read(password: String) = ZipUtils.withZipFile(zip, password)(z => new String(z.getInputStream(z.getFileHeader("sample.txt")).readAllBytes()))
    // The archive opens with the password malware. A wrong password makes withZipFile return a
    // failure rather than throw.
    assertEquals("suspicious content", read("malware").get)
    assertTrue(read("wrong").isFailure)
  }

  @Test def htmlOfAFileObservableIsServedSanitized(): Unit = {
    val caseId = newCase("with html observable")
    val html   = "<html><head><script>alert(1)</script></head><body onload=\"alert(2)\"><p>seen</p></body></html>"
    // The file part is declared Text/HTML in mixed case despite a .txt name. The served content
    // must keep the paragraph and drop both the script and the onload handler, which the absence
    // of alert checks.
    val body =
      "--b\r\nContent-Disposition: form-data; name=\"_json\"\r\n\r\n{\"dataType\": \"file\"}\r\n--b\r\nContent-Disposition: form-data; name=\"attachment\"; " +
        s"filename=\"page.txt\"\r\nContent-Type: Text/HTML\r\n\r\n$html\r\n--b--\r\n"
    val created = TestServer.request("POST", s"/api/v1/case/$caseId/observable", body, V1Test.headers + ("Content-Type" -> "multipart/form-data; boundary=b"))
    assertEquals(201, created.status, created.body)
    val observable = created.json \ 0
    val content    = V1Test.call("GET", s"/api/v1/observable/${(observable \ "_id").as[String]}/attachment/${(observable \ "attachment" \ "_id").as[String]}")
    assertEquals(200, content.status, content.body)
    assertTrue(content.body.contains("<p>seen</p>"), content.body)
    assertFalse(content.body.contains("alert"), content.body)
  }

  @Test def zippedFilesAreExtractedWithTheirPassword(): Unit = {
    val zipFile = ZipUtils.createZipFile("upload-", ".zip", "secret").get
    // The entry sits under a directory, but extraction lists it by its base name evil.txt.
    assertTrue(ZipUtils.addFileToZip(zipFile, Files.newInputStream(textFile("in the archive").toPath), "dir/evil.txt").isSuccess)
    assertTrue(ZipUtils.addFileToZip(zipFile, Meta(1), "_meta.json").isSuccess)
    // withZipFile wraps the Try of readFromZip in another, so flatten joins them before reading
    // version.
    assertEquals(1, ZipUtils.withZipFile(zipFile.getFile, "secret")(ZipUtils.readFromZip[Meta](_, "_meta.json")).flatten.get.version)
    val upload    = FFile("upload.zip", zipFile.getFile.toPath, "application/zip")
    // Sorting by file name puts _meta.json before evil.txt, since underscore (0x5F) precedes e
    // (0x65), so index 1 is the text file.
    val extracted = V1Test.v1.zipUtils.extractFromZip(upload, Some("secret")).sortBy(_.filename)
    assertEquals(Seq("_meta.json", "evil.txt"), extracted.map(_.filename))
    assertEquals("in the archive", new String(Files.readAllBytes(extracted(1).filepath)))
    // A wrong password gives an empty list, not a failure.
    assertEquals(Nil, V1Test.v1.zipUtils.extractFromZip(upload, Some("wrong")), "a wrong password gives no file")
  }

  @Test def brandingIsSetThenReadBack(): Unit = {
    val title = s"Branded ${UUID.randomUUID()}"
    val set   = TestServer.multipart("POST", "/api/v1/branding", Seq(("title", None, title.getBytes)), AuthTestUtils.admin)
    assertEquals(200, set.status, set.body)
    val read = V1Test.call("GET", "/api/v1/branding")
    assertEquals(Some(title), (read.json \ "title").asOpt[String])
    // loginLogo is expected absent after setting only the title.
    assertEquals(None, (read.json \ "loginLogo").asOpt[String])
  }

  @Test def casesAreLinkedOnceAndNeverToThemselves(): Unit = {
    val (case1, case2) = (newCase("linked from"), newCase("linked to"))
    // take(40) caps the type length. The request sends the type with a leading space, yet the
    // listed types contain it without one, so the server stores it trimmed.
    val linkType       = s"duplicate-${UUID.randomUUID()}".take(40)
    def link(from: String, to: String) = V1Test.call("POST", s"/api/v1/case/$from/link/case/add", s"""{"type": " $linkType", "caseId": "$to"}""").status
    assertTrue(link(case1, case2) < 300)
    // The same link twice and a link of a case to itself are both refused with a status of 400 or
    // above.
    assertTrue(link(case1, case2) >= 400, "the same link again")
    assertTrue(link(case1, case1) >= 400, "a link to itself")
    val types = V1Test.call("GET", "/api/v1/case/link/types")
    assertEquals(200, types.status, types.body)
    assertTrue(types.json.as[Seq[String]].contains(linkType), types.body)
  }
}
