package org.cyvetra.thehive.controllers.v1

import org.cyvetra.thehive.build.BuildInfo
import play.api.libs.json.{Json, OFormat}

import java.util.Date

/** The `_meta.json` of the archives (case exports, case report templates): the version of their format */
case class Meta(version: Int, createdAt: Date = new Date, thehiveVersion: Option[String] = Some(BuildInfo.version))

object Meta {
  implicit val format: OFormat[Meta] = Json.format[Meta]
}
