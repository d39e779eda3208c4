/*
 * Pairs an alert with its optional sender address and any attachments.
 */
package org.cyvetra.thehive.connector.emailintake.models

import org.cyvetra.thehive.models.Alert

case class EmailIntakeAlert(from: Option[String], alert: Alert, attachments: Seq[EmailIntakeAttachment])
