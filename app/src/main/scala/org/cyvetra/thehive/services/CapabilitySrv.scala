/*
 * Keeps the active license and derives from it the enabled capabilities and per-capability quotas,
 * held together in one immutable LicenseState that is replaced under this object's lock.
 * Capability and quota providers registered later add to the current plan's values and are applied
 * again whenever a license is set. A status that combines license validity with quota usage
 * counted in the graph is cached for five minutes. Setting a license, registering providers and
 * calling canAdd each remove that cached entry. While the status is invalid, checkPermissions
 * narrows permissions to the admin scope plus alert creation.
 */
package org.cyvetra.thehive.services

import org.cyvetra.scalligraph.auth.{AuthSrv, AuthSrvProvider, Permission, PreAuthContext}
import org.cyvetra.scalligraph.controllers.Capability
import org.cyvetra.scalligraph.models.Database
import org.cyvetra.scalligraph.traversal.Graph
import org.cyvetra.scalligraph.utils.Tracing
import org.cyvetra.scalligraph.GenericError
import org.cyvetra.thehive.capabilities.TheHiveCapabilitiesDefs
import org.cyvetra.thehive.dto.Permissions
import org.cyvetra.thehive.licensing.{License, LicensePlan}
import org.cyvetra.thehive.services.CapabilitySrv._
import play.api.cache.SyncCacheApi
import play.api.http.Status
import play.api.libs.json.{JsArray, JsObject, Json}
import play.api.Logger

import scala.concurrent.duration.DurationInt
import scala.util.control.NonFatal
import scala.util.{Failure, Success, Try}

/**
 * Snapshot returned by getLicenseStatus; isValid is true only when validity is a Success.
 */
case class LicenseStatus(license: License, quotas: Map[Capability, QuotaStatus], capabilities: Set[Capability], validity: Try[Unit]) {
  def isValid: Boolean = validity.isSuccess
}

class CapabilitySrv(database: Database, cache: SyncCacheApi) extends TheHiveOpsNoDeps {
  private lazy val logger: Logger = Logger(getClass)

  /**
   * Built from the no-license defaults while no providers are registered, so it holds only that
   * license's own capabilities and quotas.
   */
  @volatile private var state: LicenseState                         = LicenseState(License.noLicense, None, License.noLicense.capabilities.map(Capability(_)), License.noLicense.quotas.map {
    case (c, v) => Capability(c) -> v
  })
  @volatile private var providers: Vector[CapabilitiesProviders]    = Vector.empty
  @volatile private var quotaProviders: Vector[QuotaProvider]       = Vector.empty
  /**
   * Functions that count a capability's current usage in the graph; a capability with no entry
   * reports its current value as None.
   */
  @volatile private var quotaChecks: Map[Capability, Graph => Int] = Map.empty
  private val cacheKey                                              = "licenseStatus"
  /**
   * Not volatile: it is read and written only inside synchronized blocks.
   */
  private var licenseChangeListeners: List[() => Unit]             = Nil
  def setLicense(license: License): Unit                           = setLicense(license, None)
  def setLicense(license: License, licenseToken: Option[String]): Unit = {
    logger.info(s"set license ${license.id}|${license.plan}|${license.kind}")
    val (licenseChanged, listeners) = synchronized {
      val current        = state
      // Compares license and token together, so a new token for the same license still counts as a
      // change. The state is replaced either way, recomputing capabilities and quotas with every
      // registered provider.
      val licenseChanged = (current.license, current.token) != ((license, licenseToken))
      state = LicenseState(license, licenseToken, capabilitiesFromLicense(license), quotasFromLicense(license))
      invalidateCache()
      (licenseChanged, licenseChangeListeners)
    }
    // notify listeners if license changed
    if (licenseChanged)
      // Runs after the lock is released, using the listener list captured inside it.
      invokeListeners(listeners)
  }

  private def invokeListeners(listeners: List[() => Unit]): Unit =
    listeners.foreach { listener =>
      // A listener that throws a non-fatal error is logged, and the remaining listeners still run.
      try listener()
      catch {
        case NonFatal(e) => logger.error("Error notifying a license change listener", e)
      }
    }

  def getLicense: License = state.license

  def getLicenseToken: Option[String] = state.token

  def onLicenseChange(callback: () => Unit): Unit = synchronized { licenseChangeListeners = callback :: licenseChangeListeners }

  /**
    * Register a capability provider which depend on license plan
    */
  def registerCapabilities(f: CapabilitiesProviders): Unit = synchronized {
    providers = providers :+ f
    val current = state
    // Only the new provider's result is added to the current capabilities; those already present
    // are kept.
    state = current.copy(capabilities = current.capabilities ++ f(current.license.plan))
    invalidateCache()
  }

  /**
    * Register quota which depend on the license plan
    */
  def registerQuota(f: QuotaProvider, quotaChecker: Map[Capability, Graph => Int]): Unit = synchronized {
    quotaProviders = quotaProviders :+ f
    val current   = state
    val newQuotas = f(current.license.plan)
    state = current.copy(quotas = mergeQuotas(current.quotas, newQuotas))
    // With ++, a checker for a capability that already has one replaces the earlier checker.
    quotaChecks = quotaChecks ++ quotaChecker
    invalidateCache()
  }

  def currentCapabilities(): Set[Capability]            = state.capabilities
  def hasCapability(capability: Capability): Boolean    = currentCapabilities().contains(capability)
  def hasSlaManagement: Boolean = hasCapability(Capability(TheHiveCapabilitiesDefs.slaManagement))

  private def capabilitiesFromLicense(license: License): Set[Capability] =
    license.capabilities.map(Capability.apply) ++ providers.flatMap(_.apply(license.plan))

  def filterAuthSrv(services: Seq[AuthSrv]): Seq[AuthSrv] = {
    val capabilities = currentCapabilities()
    // A service is kept only when the capability "auth." followed by its name is enabled; for
    // example, a service named ldap needs auth.ldap.
    services.filter(service => capabilities.contains(Capability(s"auth.${service.name}")))
  }

  def filterAuthSrvProviders(providers: Seq[AuthSrvProvider]): Seq[AuthSrvProvider] = {
    val capabilities = currentCapabilities()
    providers.filter(provider => capabilities.contains(Capability(s"auth.${provider.name}")))
  }

  /**
   * A capability with no quota gets 0, so any counted usage above zero makes it invalid.
   */
  def currentQuota(capability: Capability): Int = state.quotas.getOrElse(capability, 0)

  def getLicenseStatus(): LicenseStatus = Tracing.span("capabilitySrv:getLicenseStatus") {
    cache.getOrElseUpdate(cacheKey, 5.minutes) {
      val current = state
      database.roTransaction { implicit graph =>
        // Quotas are recomputed from the license and the quota providers rather than read from the
        // state.
        val quotas   = getLicenseQuotaStatus(current.license)
        val validity = checkLicenseValidity(current.license, quotas)
        LicenseStatus(current.license, quotas, current.capabilities, validity)
      }
    }
  }

  def canAdd(capability: Capability, count: Int = 1)(implicit graph: Graph): Try[Unit] = {
    // The cache is cleared first so the next getLicenseStatus counts usage again. For example,
    // with quota 10 and current 9, count 1 gives 10, which is within the quota; count 2 gives 11
    // and fails.
    invalidateCache()
    val status = getQuotaStatus(capability, currentQuota(capability))
    if (status.addToCurrent(count).isValid) Success(())
    else Failure(LicenseLimitExceeded(capability, status))
  }

  def checkAuthContext(authContext: PreAuthContext): PreAuthContext = {
    val newPermissions = checkPermissions(authContext.permissions)
    authContext.changeOrganisation(authContext.organisation, newPermissions, authContext.scopes)
  }

  def checkPermissions(permissions: Set[Permission]): Set[Permission] =
    // On Failure, the permissions the caller holds are intersected with the admin-scope
    // permissions plus createAlert; on Success they pass through unchanged.
    getLicenseStatus().validity.fold(
      invalid => {
        logger.warn(s"license is invalid: ${invalid.getMessage}")
        (Permissions.forScope("admin") + Permissions.createAlert.permission) & permissions
      },
      _ => permissions
    )

  def invalidateCache(): Unit = cache.remove(cacheKey)

  private[services] def quotasFromLicense(license: License): Map[Capability, Int] =
    // Merging keeps the higher value or -1. For example, license 5 and provider 10 give 10, and
    // provider -1 gives -1.
    mergeQuotas(license.quotas.map { case (c, v) => Capability(c) -> v }, quotaProviders.flatMap(_.apply(license.plan)).toMap)

  private def checkLicenseValidity(license: License, quotasStatus: Map[Capability, QuotaStatus]): Try[Unit] =
    license.isValid.flatMap { _ =>
      // Reached only if the license itself is valid; every quota whose status is invalid is
      // reported in a single error.
      val overQuota = quotasStatus.filterNot(_._2.isValid)
      if (overQuota.isEmpty) Success(()) else Failure(LicenseLimitExceeded(overQuota.toSeq))
    }

  def currentQuotaStatus(capability: Capability)(implicit graph: Graph): QuotaStatus = {
    val quota = currentQuota(capability)
    getQuotaStatus(capability, quota)
  }

  private def getQuotaStatus(capability: Capability, quota: Int)(implicit graph: Graph): QuotaStatus = {
    // Without a registered checker, current stays None and the quota check passes.
    val currentValue = quotaChecks
      .get(capability)
      .map(_(graph))
    QuotaStatus(currentValue, quota)
  }

  private def getLicenseQuotaStatus(license: License)(implicit graph: Graph): Map[Capability, QuotaStatus] = {
    val quotas = quotasFromLicense(license)
    quotas.map {
      case (c, q) => c -> getQuotaStatus(c, q)
    }
  }

  // a quota of -1 (unlimited) wins, otherwise the highest quota is kept
  private def mergeQuotas(qA: Map[Capability, Int], qB: Map[Capability, Int]): Map[Capability, Int] =
    (qA.toSeq ++ qB.toSeq)
      .groupBy(_._1)
      .view
      .mapValues(_.map(_._2))
      .mapValues(q => q.find(_ == -1).getOrElse(q.max))
      .toMap
}

object CapabilitySrv {
  /**
   * Given a license plan, returns the capabilities that plan enables.
   */
  private type CapabilitiesProviders = LicensePlan => Set[Capability]
  private type QuotaProvider         = LicensePlan => Map[Capability, Int]
  /**
   * The license, its token and the capabilities and quotas derived from them, replaced as a whole
   * so readers never see a mix of old and new values.
   */
  final private case class LicenseState(license: License, token: Option[String], capabilities: Set[Capability], quotas: Map[Capability, Int])
}

case class LicenseLimitExceeded(overquotas: Seq[(Capability, QuotaStatus)])
    extends GenericError(
      "LicenseLimitExceeded",
      Status.FORBIDDEN,
      s"The limit of the license is reached:${overquotas.map(q => s" ${q._1} (${q._2.current.getOrElse(-1)}/${q._2.quota})").mkString}"
    ) {
  /**
   * Adds one detail object per over-quota capability; a missing current value is shown as 0 here
   * but as -1 in the message.
   */
  override def toJson: JsObject = super.toJson + ("details" -> JsArray(overquotas.map {
    case (capability, quotaStatus) =>
      Json.obj("capability" -> capability.name, "current" -> quotaStatus.current.getOrElse[Int](0), "quota" -> quotaStatus.quota)
  }))
  /**
   * Joins the over-quota entries of both errors, keeping their order.
   */
  def +(other: LicenseLimitExceeded): LicenseLimitExceeded = LicenseLimitExceeded(overquotas ++ other.overquotas)
}

object LicenseLimitExceeded {
  def apply(capability: Capability, status: QuotaStatus): LicenseLimitExceeded = LicenseLimitExceeded(Seq(capability -> status))
}

case class QuotaStatus(current: Option[Int], quota: Int) {
  /**
   * A negative quota means unlimited. A missing current value counts as -1, so it passes any quota
   * of zero or more.
   */
  def isValid: Boolean =
    if (quota < 0) true
    else current.getOrElse(-1) <= quota

  /**
   * A missing current value starts from 0; for example, None with count 3 becomes Some(3).
   */
  def addToCurrent(count: Int): QuotaStatus = copy(current = Some(current.getOrElse(0) + count))
}
