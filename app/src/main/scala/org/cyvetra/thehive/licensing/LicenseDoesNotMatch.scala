/*
 * Single shared exception signalling that the license must be activated.
 */
package org.cyvetra.thehive.licensing

case object LicenseDoesNotMatch          extends Exception("The license doesn't match, you need to activate it")
