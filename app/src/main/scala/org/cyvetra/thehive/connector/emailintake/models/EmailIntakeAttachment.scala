/*
 * Holds one attachment's file name, content type and raw bytes.
 */
package org.cyvetra.thehive.connector.emailintake.models

case class EmailIntakeAttachment(fileName: String, contentType: String, data: Array[Byte])
