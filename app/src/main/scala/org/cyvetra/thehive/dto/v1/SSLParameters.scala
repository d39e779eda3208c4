/*
 * Client auth defaults to String16("", "Default"), with no protocols listed.
 */
package org.cyvetra.thehive.dto.v1

import org.cyvetra.thehive.dto.String16

case class SSLParameters(clientAuth: String16 = String16("", "Default"), protocols: Seq[String16] = Seq.empty)
