/*
 * Failure returned by License.isValid, reporting both window bounds in its message.
 */
package org.cyvetra.thehive.licensing

import java.util.Date

case class LicenseExpired(validFrom: Date, expiresAt: Date)
    extends Exception(s"The license is expired (valid from $validFrom until $expiresAt)")
