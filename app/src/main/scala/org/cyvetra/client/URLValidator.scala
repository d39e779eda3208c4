package org.cyvetra.client

import java.net.URI
import scala.util.Try

/** Accepts only absolute http and https URLs with a host, so that no stored link runs a script or opens a local file. */
trait URLValidator {
  def isValidURL(url: String): Boolean =
    Try(new URI(url)).toOption.exists { uri =>
      Option(uri.getScheme).exists(s => s.equalsIgnoreCase("http") || s.equalsIgnoreCase("https")) && Option(uri.getHost).exists(_.nonEmpty)
    }

  def isValid(url: String): Boolean = isValidURL(url)
}
