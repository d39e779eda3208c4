package org.cyvetra.thehive.services

import org.apache.commons.codec.binary.Base32
import org.cyvetra.scalligraph.auth.{AuthSrvProvider, PreAuthContext}
import org.cyvetra.scalligraph.models.Database
import org.cyvetra.scalligraph.services.config.{ApplicationConfig, ConfigItem}
import org.cyvetra.scalligraph.{AuthenticationError, EntityIdOrName}
import play.api.mvc.RequestHeader

import java.nio.ByteBuffer
import java.security.SecureRandom
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import scala.util.{Failure, Success, Try}

/**
 * The second factor of the authentication: time-based one-time codes (RFC 6238: HMAC-SHA1, 30
 * seconds, 6 digits) from a secret of the user, checked at login after the password. It may be
 * enabled, and forced on every user: a user without a secret must then set one up first.
 */
class TOTPAuthSrv(appConfig: ApplicationConfig, availableProviders: Seq[AuthSrvProvider], capabilitySrv: CapabilitySrv, db: Database, userSrv: UserSrv)
    extends MultiAuthSrv(appConfig, availableProviders, capabilitySrv) {
  override val name: String = "totp"

  val enabledConfig: ConfigItem[Boolean, Boolean] = appConfig.item[Boolean]("auth.multifactor.enabled", "Enable the second factor of authentication")
  val forcedConfig: ConfigItem[Boolean, Boolean]  = appConfig.item[Boolean]("auth.multifactor.forced", "Require the second factor from every user")
  def enabled: Boolean                            = enabledConfig.get
  def forced: Boolean                             = enabled && forcedConfig.get

  def generateSecret(): String = {
    val secret = new Array[Byte](20)
    new SecureRandom().nextBytes(secret)
    new Base32().encodeToString(secret)
  }

  private def code(secret: String, interval: Long): Int = {
    val mac = Mac.getInstance("HmacSHA1")
    mac.init(new SecretKeySpec(new Base32().decode(secret), "HmacSHA1"))
    val hash   = mac.doFinal(ByteBuffer.allocate(8).putLong(interval).array())
    val offset = hash(hash.length - 1) & 0xf
    ((ByteBuffer.wrap(hash, offset, 4).getInt & 0x7fffffff) % 1000000)
  }

  /** Whether the code is that of the secret now, or 30 seconds around */
  def checkCode(secret: String, value: Int): Boolean = {
    val interval = System.currentTimeMillis() / 30000
    (-1 to 1).exists(delta => code(secret, interval + delta) == value)
  }

  /** The URI of the secret for the authenticator applications */
  def getSecretURI(login: String, secret: String): String = s"otpauth://totp/$login?secret=$secret&issuer=Security"

  override def authenticate(username: String, password: String, organisation: Option[EntityIdOrName], code: Option[String])(implicit
      request: RequestHeader
  ): Try[PreAuthContext] =
    super.authenticate(username, password, organisation, code).flatMap { authContext =>
      lazy val secret = db.roTransaction(implicit graph => userSrv.getByName(authContext.userId).headOption().flatMap(_.totpSecret))
      if (!enabled) Success(authContext)
      else
        secret match {
          case Some(s) if code.flatMap(_.trim.toIntOption).exists(checkCode(s, _)) => Success(authContext)
          case Some(_) if code.isEmpty                                           => Failure(AuthenticationError("MFA code is required"))
          case Some(_)                                                           => Failure(AuthenticationError("MFA code is invalid"))
          case None                                                              => Success(authContext.setMFAConfigurationRequired(forced))
        }
    }
}
