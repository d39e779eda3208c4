/*
 * Defines one shared exception that signals a license must be activated before use.
 */
package org.cyvetra.thehive.licensing

case object LicenseDoesNotMatch extends Exception("The license doesn't match, you need to activate it")
