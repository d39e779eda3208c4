/*
 * Reports, for callers with the platform management permission, the disk space behind the
 * attachment directory and behind the configured database and index directories. diskUsage builds
 * (setting, absolute path) pairs, and usage turns each pair into a JSON object measured on the
 * file store of the nearest existing directory.
 */
package org.cyvetra.thehive.controllers.v1

import org.cyvetra.scalligraph.controllers.Entrypoint
import org.cyvetra.thehive.dto.Permissions
import org.cyvetra.thehive.services.StorageSrv
import play.api.Configuration
import play.api.libs.json.{JsObject, Json}
import play.api.mvc.{Action, AnyContent, Results}

import java.nio.file.{Files, Path, Paths}
import scala.util.Success

/**
 * The space of the disks that hold the data: the files (attachments), the database and its index.
 * A directory not created yet is measured on its nearest existing parent.
 */
class MonitoringCtrl(entrypoint: Entrypoint, configuration: Configuration, storageSrv: StorageSrv) {
  /**
   * These are read at each call, and a setting absent from the configuration gives no entry, so
   * the result holds one to three objects.
   */
  private val databaseDirectories = Seq("db.janusgraph.storage.directory", "db.janusgraph.index.search.directory")

  def diskUsage: Action[AnyContent] =
    entrypoint("disk usage")
      .authPermitted(Permissions.managePlatform) { _ =>
        val directories = ("storage.directory" -> storageSrv.directory) +:
          databaseDirectories.flatMap(key => configuration.getOptional[String](key).map(key -> Paths.get(_).toAbsolutePath))
        Success(Results.Ok(Json.toJson(directories.map((usage _).tupled))))
      }

  private def usage(setting: String, directory: Path): JsObject = {
    // Walks up the parents until one exists: for /data/db/new with only /data present,
    // /data/db/new and /data/db are tried, then /data is kept. getParent gives null above the
    // root, which ends the walk, and the directory itself is then used.
    val existing = Iterator.iterate(directory)(_.getParent).takeWhile(_ != null).find(Files.exists(_)).getOrElse(directory)
    val store    = Files.getFileStore(existing)
    Json.obj(
      "location"    -> setting,
      "path"        -> directory.toString,
      "totalSpace"  -> store.getTotalSpace,
      "usableSpace" -> store.getUsableSpace,
      "freeSpace"   -> store.getUnallocatedSpace,
      "usedSpace"   -> (store.getTotalSpace - store.getUnallocatedSpace)
    )
  }
}
