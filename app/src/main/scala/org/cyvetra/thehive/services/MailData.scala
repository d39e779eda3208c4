package org.cyvetra.thehive.services

/** A file attached to a mail, that its HTML may show by its content id */
case class AttachmentData(name: String, data: Array[Byte], mimetype: String, description: Option[String], disposition: Option[String], contentId: String)
