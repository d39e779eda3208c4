/*
 * Exposes the license token from the capability service as optional configuration and forwards
 * license-change events to one registered callback. The callback sits in an atomic reference, so
 * registration and notification can run on different threads.
 */
package org.cyvetra.thehive.connector.flow.actors.configdispatcher.adapters

import org.cyvetra.thehive.connector.flow.actors.configdispatcher.LicenseConfiguration
import org.cyvetra.thehive.connector.flow.actors.configdispatcher.ports.ForGettingLicenseConfiguration
import org.cyvetra.thehive.services.CapabilitySrv

import java.util.concurrent.atomic.AtomicReference

/**
  * This class is an adapter of [[CapabilitySrv]] to the [[ForGettingLicenseConfiguration]] port.
  */
final class LicenseConfigurationService(
    capabilitySrv: CapabilitySrv
) extends ForGettingLicenseConfiguration {

  /**
   * Starts as a no-op, so any change before onChange is called is dropped.
   */
  private val listener: AtomicReference[() => Unit] = new AtomicReference[() => Unit](() => ())

  override def config: Option[LicenseConfiguration] =
    capabilitySrv.getLicenseToken.map(LicenseConfiguration)

  override def onChange(callback: () => Unit): Unit =
    listener.set(callback)

  // Registered once, at construction. A change that leaves no token sends no notification.
  capabilitySrv.onLicenseChange { () =>
    // Notify only when a license token is available
    if (capabilitySrv.getLicenseToken.isDefined) listener.get().apply()
  }
}
