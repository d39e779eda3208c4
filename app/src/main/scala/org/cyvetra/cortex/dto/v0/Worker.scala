package org.cyvetra.cortex.dto.v0

import play.api.libs.json.{Json, OFormat}

/** An analyzer or a responder of a Cortex server, with the data types it accepts (`ip`, `domain`, `thehive:case`…) */
case class OutputWorker(id: String, name: String, version: String, description: String, dataTypeList: Seq[String])

object OutputWorker {
  implicit val format: OFormat[OutputWorker] = Json.format[OutputWorker]
}
