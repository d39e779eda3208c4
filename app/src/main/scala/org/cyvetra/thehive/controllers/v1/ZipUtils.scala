package org.cyvetra.thehive.controllers.v1

import net.lingala.zip4j.ZipFile
import net.lingala.zip4j.model.enums.{AesKeyStrength, EncryptionMethod}
import net.lingala.zip4j.model.{FileHeader, ZipParameters}
import org.cyvetra.scalligraph.NotFoundError
import org.cyvetra.scalligraph.controllers.FFile
import org.cyvetra.scalligraph.services.config.{ApplicationConfig, ConfigItem}
import play.api.Logger
import play.api.libs.Files.TemporaryFileCreator
import play.api.libs.json.{Json, Reads, Writes}

import java.io.{ByteArrayInputStream, File, InputStream}
import java.net.URLConnection
import java.nio.file.{Files, Paths, StandardCopyOption}
import scala.collection.mutable.ListBuffer
import scala.jdk.CollectionConverters._
import scala.util.{Failure, Success, Try}

/** The password-protected zip archives: the downloads of observable attachments and the uploads of zipped files */
class ZipUtils(applicationConfig: ApplicationConfig, tempFileCreator: TemporaryFileCreator) {
  lazy val logger: Logger = Logger(getClass)

  val passwordConfig: ConfigItem[String, String] =
    applicationConfig.item[String]("attachment.zipPassword", "Password of the zip archives of the attachments downloaded as zip")

  /**
   * The files of the archive, each in a temporary file that the caller deletes once it is stored.
   * An archive that can't be read (wrong password, not a zip) gives no file.
   */
  def extractFromZip(file: FFile, password: Option[String]): Seq[FFile] = {
    val extracted = ListBuffer.empty[FFile]
    ZipUtils.withZipFile(file.filepath.toFile, password.getOrElse("")) { zipFile =>
      zipFile.getFileHeaders.asScala.toSeq.filterNot(_.isDirectory).foreach(header => extracted += extractEntry(zipFile, header))
      extracted.toList
    } match {
      case Success(files) => files
      case Failure(error) =>
        extracted.foreach(f => Try(Files.deleteIfExists(f.filepath)))
        logger.warn(s"The zip file ${file.filename} can't be extracted", error)
        Nil
    }
  }

  private def extractEntry(zipFile: ZipFile, header: FileHeader): FFile = {
    val temporaryFile = tempFileCreator.create("unzip-", "")
    // moved out of the reaper's reach: the file must outlive the temporary file object
    val path     = temporaryFile.moveFileTo(temporaryFile.path.resolveSibling(s"${temporaryFile.path.getFileName}-entry"), replace = true)
    try {
      val is = zipFile.getInputStream(header)
      try Files.copy(is, path, StandardCopyOption.REPLACE_EXISTING)
      finally is.close()
    } catch {
      case error: Throwable =>
        Try(Files.deleteIfExists(path))
        throw error
    }
    val filename = Paths.get(header.getFileName).getFileName.toString
    FFile(filename, path, Option(URLConnection.guessContentTypeFromName(filename)).getOrElse("application/octet-stream"))
  }
}

object ZipUtils {

  /** A new archive in a temporary file; every entry added by addFileToZip is encrypted (AES-256) with the password */
  def createZipFile(prefix: String, suffix: String, password: String): Try[ZipFile] =
    if (password.isEmpty) Failure(new IllegalArgumentException("A zip archive needs a password"))
    else
      Try {
        val path = Files.createTempFile(prefix, suffix)
        // zip4j creates the archive only where no file exists
        Files.delete(path)
        new ZipFile(path.toFile, password.toCharArray)
      }

  /** Adds the JSON of the value */
  def addFileToZip[A: Writes](zipFile: ZipFile, value: A, name: String): Try[Unit] =
    addFileToZip(zipFile, new ByteArrayInputStream(Json.toBytes(Json.toJson(value))), name)

  /** Adds the content of the stream, then closes it */
  def addFileToZip(zipFile: ZipFile, stream: InputStream, name: String): Try[Unit] = {
    val parameters = new ZipParameters
    parameters.setEncryptFiles(true)
    parameters.setEncryptionMethod(EncryptionMethod.AES)
    parameters.setAesKeyStrength(AesKeyStrength.KEY_STRENGTH_256)
    parameters.setFileNameInZip(name)
    try Try(zipFile.addStream(stream, parameters))
    finally stream.close()
  }

  /** Opens the archive with the password (empty: none), runs f and closes it; an exception of f is a Failure */
  def withZipFile[A](file: File, password: String)(f: ZipFile => A): Try[A] =
    Try(if (password.isEmpty) new ZipFile(file) else new ZipFile(file, password.toCharArray)).flatMap { zipFile =>
      try Try(f(zipFile))
      finally zipFile.close()
    }

  /** Reads the JSON entry `name` */
  def readFromZip[T: Reads](zipFile: ZipFile, name: String): Try[T] =
    Try(Option(zipFile.getFileHeader(name))).flatMap {
      case Some(header) =>
        Try(zipFile.getInputStream(header)).flatMap { is =>
          try Try(Json.parse(is).as[T])
          finally is.close()
        }
      case None => Failure(NotFoundError(s"File $name not found in the archive"))
    }
}
