/*
 * Registers the "htpasswd" authentication provider. Validation and construction both go through
 * makeConfig, so a configuration passes validation exactly when an HtPasswdAuthSrv can be built
 * from it.
 */
package org.cyvetra.thehive.services

import java.nio.file.Paths

import org.cyvetra.scalligraph.auth.{AuthSrv, AuthSrvProvider, UserSrv}
import org.cyvetra.thehive.services.HtPasswdAuthSrv.HtPasswordConfig
import play.api.{ConfigLoader, Configuration}

import scala.util.Try

class HtPasswdAuthSrvProvider(userSrv: UserSrv) extends AuthSrvProvider {
  override val name: String = "htpasswd"

  override def validateConfiguration(config: Configuration): Try[Configuration] = makeConfig(config).map(_ => config)

  override def apply(configuration: Configuration): Try[AuthSrv] =
    makeConfig(configuration).map(config => new HtPasswdAuthSrv(config, userSrv))

  /**
   * Reads the required "file" key and turns it into an absolute path, resolving a relative value
   * against the working directory. If the key cannot be read, the Try fails.
   */
  private def makeConfig(configuration: Configuration): Try[HtPasswordConfig] =
    for {
      filePath <- configuration
        .getOrFail("file")(ConfigLoader.stringLoader)
        .map(str => Paths.get(str).toAbsolutePath)
    } yield HtPasswordConfig(filePath)
}
