/*
 * Keeps binary files on local disk under one configured directory, each file addressed by a folder
 * and an id as directory/folder/id. The writers create the folder when it is missing. The
 * streaming writer writes to a temporary file and then moves it into place atomically, so a reader
 * never sees a half-written file. The readers and delete only report what the file system reports.
 */
package org.cyvetra.thehive.services

import org.apache.pekko.NotUsed
import org.apache.pekko.stream.scaladsl.{FileIO, Source}
import org.apache.pekko.stream.{IOResult, Materializer}
import org.apache.pekko.util.ByteString
import play.api.Configuration

import java.io.InputStream
import java.nio.file.{Files, Path, Paths, StandardCopyOption}
import scala.concurrent.duration.DurationInt
import scala.concurrent.{Await, Future}
import scala.util.Try

/** The binary store: each file is kept in a folder of the directory of `storage.directory` */
class StorageSrv(configuration: Configuration) {
  /**
   * The path is resolved to an absolute one once, at construction. A missing storage.directory key
   * makes Configuration.get throw, so the service cannot be built.
   */
  val directory: Path = Paths.get(configuration.get[String]("storage.directory")).toAbsolutePath

  private def path(folder: String, id: String): Path = directory.resolve(folder).resolve(id)

  def exists(folder: String, id: String): Boolean = Files.exists(path(folder, id))

  def saveBinary(folder: String, id: String, data: Array[Byte]): Try[Unit] =
    Try {
      Files.createDirectories(directory.resolve(folder))
      // Files.write with no options truncates and replaces an existing file.
      Files.write(path(folder, id), data)
      ()
    }

  /** Stores what the source gives; an existing file is replaced only when overwrite */
  def saveBinary(folder: String, id: String, data: Source[ByteString, NotUsed], overwrite: Boolean = false)(implicit mat: Materializer): Try[Unit] =
    Try {
      Files.createDirectories(directory.resolve(folder))
      if (!overwrite && exists(folder, id)) throw new IllegalStateException(s"The file $folder/$id already exists")
      // The temporary file is created in the same folder, with the id as prefix and ".tmp" as
      // suffix. This keeps the move on one file system, which ATOMIC_MOVE needs.
      val temporary = Files.createTempFile(directory.resolve(folder), id, ".tmp")
      try {
        // The wait lasts at most one hour. status.get rethrows a failed stream write, so the move
        // is skipped.
        Await.result(data.runWith(FileIO.toPath(temporary)), 1.hour).status.get
        Files.move(temporary, path(folder, id), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
      } finally {
        // After a successful move the temporary file is gone and this does nothing. After a
        // failure it removes the partial file.
        Files.deleteIfExists(temporary)
      }
      ()
    }

  def saveFile(folder: String, id: String, file: Path): Try[Unit] =
    Try {
      Files.createDirectories(directory.resolve(folder))
      // An existing file with the same id is replaced.
      Files.copy(file, path(folder, id), StandardCopyOption.REPLACE_EXISTING)
      ()
    }

  def loadBinary(folder: String, id: String): InputStream = Files.newInputStream(path(folder, id))

  def source(folder: String, id: String): Source[ByteString, Future[IOResult]] = FileIO.fromPath(path(folder, id))

  def getSize(folder: String, id: String): Try[Long] = Try(Files.size(path(folder, id)))

  /**
   * Deleting a file that does not exist still succeeds.
   */
  def delete(folder: String, id: String): Try[Unit] = Try(Files.deleteIfExists(path(folder, id))).map(_ => ())
}
