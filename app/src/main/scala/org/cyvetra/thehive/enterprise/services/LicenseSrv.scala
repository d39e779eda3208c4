/*
 * Keeps signed licenses as graph vertices and decides which one is in force. Tokens are read with
 * the bundled public keys and checked against this instance's id and the expiry date. At most one
 * stored license is flagged current. The active license is handed to capabilitySrv, and several
 * changes only take effect once the transaction commits, through transaction listeners. At
 * startup, loadLicense tries the database first, then the configured file, then a generated trial
 * license. A separate path collects usage statistics into an encrypted challenge, caches it and
 * posts it to a license server to get a new token.
 */
package org.cyvetra.thehive.enterprise.services

import org.apache.pekko.actor.typed.scaladsl.AskPattern.{schedulerFromActorSystem, Askable}
import org.apache.pekko.actor.typed.{ActorRef, ActorSystem}
import org.apache.pekko.cluster.Cluster
import org.apache.pekko.stream.Materializer
import org.apache.tinkerpop.gremlin.process.traversal.{Order, P}
import org.apache.tinkerpop.gremlin.structure.Transaction.Status
import org.cyvetra.client.{KeyAuthentication, ProxyWS, ProxyWSConfig, ProxyWSConfigProvider}
import org.cyvetra.scalligraph._
import org.cyvetra.scalligraph.auth.AuthContext
import org.cyvetra.scalligraph.models.{Database, Entity}
import org.cyvetra.scalligraph.services._
import org.cyvetra.scalligraph.services.config.{ApplicationConfig, ConfigItem}
import org.cyvetra.scalligraph.traversal.{Graph, Traversal}
import org.cyvetra.thehive.build.BuildInfo
import org.cyvetra.thehive.capabilities.TheHiveCapabilitiesDefs._
import org.cyvetra.thehive.enterprise.models._
import org.cyvetra.thehive.licensing._
import org.cyvetra.thehive.models._
import org.cyvetra.thehive.services.LocalUserSrv.systemAuthContext
import org.cyvetra.thehive.services._
import play.api.cache.SyncCacheApi
import play.api.libs.json.{JsNull, JsNumber, JsObject, JsString, JsValue, Json}
import play.api.{Configuration, Mode}

import java.net.InetAddress
import java.util.{Calendar, Date, UUID}
import scala.concurrent.duration.DurationInt
import scala.concurrent.{Await, ExecutionContext, Future}
import scala.io.Source
import scala.jdk.OptionConverters._
import scala.util.{Failure, Success, Try, Using}

object LicenseSrv {

  /**
   * The expiry is fromAt plus durationDays, then pushed to 23:59:59.999 of that day in the JVM
   * default time zone. For example, a fromAt of 10:00 with 15 days expires at the very end of the
   * 15th day after it. The trial allows one organisation and two normal users, and carries the
   * local host name.
   */
  def buildTrialLicense(fromAt: Date, durationDays: Int): License = {
    val calendar = Calendar.getInstance()
    calendar.setTime(fromAt)
    calendar.add(Calendar.DATE, durationDays)
    calendar.set(Calendar.HOUR_OF_DAY, 23)
    calendar.set(Calendar.MINUTE, 59)
    calendar.set(Calendar.SECOND, 59)
    calendar.set(Calendar.MILLISECOND, 999)

    License(
      id = "platinum-trial",
      customer = "platinum",
      InetAddress.getLocalHost.getHostName,
      LicensePlan.Platinum,
      LicenseKind.Trial,
      validFrom = fromAt,
      expiresAt = calendar.getTime,
      Set.empty,
      Map(organisations.name -> 1, normalUsers.name -> 2),
      ""
    )
  }
}

/**
 * integrityCheckActor and capabilitySrv are by-name parameters, so they are evaluated again on
 * every use instead of once when the class is built.
 */
final class LicenseSrv(
    config: Configuration,
    appConfig: ApplicationConfig,
    mode: Mode,
    organisationSrv: OrganisationSrv,
    userSrv: UserSrv,
    integrityCheckActor: => ActorRef[IntegrityCheck.Request],
    db: Database,
    cache: SyncCacheApi,
    capabilitySrv: => CapabilitySrv,
    proxyWSProvider: ProxyWSConfigProvider,
    mat: Materializer,
    implicit private val system: ActorSystem[_],
    implicit private val ec: ActionExecutionContext
) extends VertexSrv[LicenseData]
    with NoVisibilityRestriction
    with TheHiveEnterpriseOpsNoDeps { licenseSrv =>
  private val variableInstanceId: String   = "instance-id"
  private val resourcePath: String         = "license/public-keys"
  /**
   * Dev mode accepts licenses signed with the extra "dev" key; every other mode accepts only
   * key-v1.
   */
  private val supportedKeys: Seq[String]   = if (mode == Mode.Dev) Seq("dev", "key-v1") else Seq("key-v1")
  /**
   * This sets how long a generated challenge stays valid. It is separate from the 15-minute cache
   * kept in getEncryptedChallenge.
   */
  private val challengeValidityDuration    = 7.days
  private val challengeCacheKey            = "license-challenge"
  private val instanceNameConfig: ConfigItem[Option[String], Option[String]] =
    appConfig.optionItem("license.instanceName", "Name of the instance")
  private def instanceName: Option[String] = instanceNameConfig.get
  private val licenseServerUrlConfig: ConfigItem[String, String] =
    appConfig.item[String]("license.url", "License server url")
  private val licenseFilePathConfig: ConfigItem[Option[String], Option[String]] =
    appConfig.optionItem("license.filePath", "License file path")
  /**
   * The log message in getTrialLicense writes the number 15 literally rather than reading this
   * value.
   */
  private val licenseTrialDurationDays: Int = 15
  private def licenseServerUrl: String      = licenseServerUrlConfig.get
  private val licenseServerWsConfig: ConfigItem[Option[ProxyWSConfig], Option[ProxyWSConfig]] =
    appConfig.optionItem[ProxyWSConfig]("license.wsConfig", "HTTP configuration for license server")
  private def licenseServerWs: Option[ProxyWSConfig] = licenseServerWsConfig.get
  private val licenseServerKeyConfig: ConfigItem[Option[String], Option[String]] =
    appConfig.optionItem("license.apiKey", "License server API key")
  private def licenseServerKey: Option[String] = licenseServerKeyConfig.get

  /**
   * Used only to report the cluster member count in the collected data.
   */
  private val cluster: Cluster = Cluster.apply(system)

  // Public keys bundled as resources; keys that can't be read are only logged
  private val keySet = {
    // Option(...) turns a missing resource into None, so that key is skipped. A found stream is
    // already Some and is passed through unchanged.
    val keyStreams = supportedKeys.flatMap { keyName =>
      Option(getClass.getClassLoader.getResourceAsStream(s"$resourcePath/$keyName.pem")) match {
        case None =>
          logger.warn(s"Unable to load key $keyName")
          None
        case stream =>
          logger.debug(s"Loading public key: $keyName")
          stream
      }
    }
    // Streams the KeyProvider cannot parse come back as failures. They are logged, and the
    // remaining keys are still used.
    val (ks, failedKeys) = KeyProvider.fromStream(keyStreams: _*)
    failedKeys.foreach(ex => logger.warn(s"Unable to load key ($ex)"))
    ks
  }

  val licenseReader              = new LicenseReader(keySet)
  /**
   * Lazy, so the encrypter is built only when a challenge is first encrypted.
   */
  private lazy val challengeEncrypter = new ChallengeEncrypter(keySet)

  override def getByName(name: String)(implicit graph: Graph): Traversal.V[LicenseData] = startTraversal(graph).getByName(name)

  /**
   * Each step must succeed before the next one runs, so an unreadable, expired or foreign token
   * creates no vertex. The stored license starts with current = false; activate has to be called
   * separately.
   */
  def add(licenseToken: String)(implicit graph: Graph, authContext: AuthContext): Try[(License, LicenseData with Entity)] =
    for {
      license     <- licenseReader.read(licenseToken)
      _           <- checkValidity(license)
      licenseData <- createEntity(LicenseData(license.id, licenseToken, license.validFrom, license.expiresAt, current = false))
    } yield (license, licenseData)

  /**
   * Clears the current flag on every license that has it. Reload messages go out only after a
   * commit; a rollback triggers nothing. Each call registers another listener on the graph.
   */
  def deactivateLicense(implicit graph: Graph): Unit = {
    startTraversal.has(_.current, true).update(_.current, false).iterate()
    graph.addTransactionListener {
      case Status.COMMIT => reload()
      case _             =>
    }
  }

  /**
   * Returns true when at least one vertex was removed. LicenseActor instances are told to reload
   * only after the commit.
   */
  def delete(licenseData: LicenseData with Entity)(implicit graph: Graph): Try[Boolean] =
    Try {
      val c: Long = get(licenseData).remove()
      graph.addTransactionListener {
        case Status.COMMIT => reload()
        case _             =>
      }
      c > 0
    }

  /**
   * Deactivating first keeps at most one license current. capabilitySrv gets the new license and
   * its token only after commit. If the vertex is missing, no listener is registered, but the
   * deactivation has already been applied in this transaction.
   */
  def activate(license: License, licenseData: LicenseData with Entity)(implicit graph: Graph): Try[Unit] = {
    deactivateLicense
    get(licenseData)
      .update(_.current, true)
      .getOrFail("License")
      .map { _ =>
        graph.addTransactionListener {
          case Status.COMMIT => capabilitySrv.setLicense(license, Some(licenseData.license))
          case _             =>
        }
      }
  }

  /**
   * Subscribing through ask uses the receptionist's first Listing reply. If that reply does not
   * arrive within 10 seconds, foreach does nothing.
   */
  private def reload(): Unit = {
    import org.apache.pekko.util.Timeout
    implicit val timeout: Timeout = Timeout(10.seconds)

    logger.info("Reload license")
    system.receptionist
      .ask[org.apache.pekko.actor.typed.receptionist.Receptionist.Listing](
        org.apache.pekko.actor.typed.receptionist.Receptionist.Subscribe(LicenseActor.serviceKey, _)
      )
      .foreach {
        // Every LicenseActor registered under the service key gets a Reload message.
        case LicenseActor.serviceKey.Listing(actors) =>
          actors.foreach(_ ! LicenseActor.Reload)
        case other => logger.error(s"unexpected message from receptionist: $other (${other.getClass})")
      }
  }

  // Database first, then the configured license file, then a trial license if no license exists at all
  def loadLicense(): Try[Unit] = {
    // Reads the whole file as the token and validates it. If a license with the same id is already
    // stored, it returns NotFoundError, which sends loadLicense down the trial path. That path
    // also fails, because a stored license exists, so the instance ends up with noLicense.
    def loadLicenseFromFile(pathFile: String)(implicit graph: Graph): Try[License] =
      systemAuthContext { implicit authContext =>
        logger.info("license loaded from file")
        for {
          token   <- Using(Source.fromFile(pathFile))(_.mkString)
          license <- readLicense(token)
          _ <- if (getByName(license.id).exists) {
            logger.error(s"license ${license.id} has already been activated")
            Failure(NotFoundError("No license found"))
          } else {
            logger.info("new license, add and activate it")
            add(token).flatMap(f => activate(f._1, f._2))
          }
        } yield license
      }

    // Everything here happens in one transaction. Listeners registered by activate run when it
    // commits.
    db.tryTransaction { implicit graph =>
      getFromDatabase match {
        case Success(license) =>
          // A stored current license is pushed together with its token.
          capabilitySrv.setLicense(license, getCurrentToken)
          Success(license)
        case Failure(ex) =>
          (licenseFilePathConfig.get match {
            // An empty path counts as no path, and the database failure is kept.
            case Some(pathFile) if pathFile.nonEmpty => loadLicenseFromFile(pathFile)
            case _                                   => Failure(ex)
          }) match {
            // NotFoundError (no current license, or a file license that was already stored) falls
            // back to a trial license, which is set without a token. Other errors, such as an
            // expired or foreign license, are not replaced by a trial.
            case Failure(_: NotFoundError) =>
              getTrialLicense.map { license =>
                capabilitySrv.setLicense(license, None)
              }
            case Failure(error) =>
              logger.error("Invalid or expired license", error)
              Failure(error)
            // A file license reaches capabilitySrv through the listener activate registered, once
            // this transaction commits.
            case Success(license) => Success(license)
          }
      }
    } match {
      // On any failure, noLicense is installed together with whatever current token can still be
      // read in a separate read-only transaction.
      case Failure(ex) =>
        capabilitySrv.setLicense(License.noLicense, currentTokenOrNone)
        Failure(ex)
      case Success(_) => Success(())
    }
  }

  /**
   * A failed read and an absent token both give None.
   */
  private def currentTokenOrNone: Option[String] = Try(db.roTransaction(implicit graph => getCurrentToken)).toOption.flatten

  private def getTrialLicense(implicit graph: Graph): Try[License] = {
    // Scans all vertices for the oldest _createdAt before now. It gives None on an empty graph.
    def getFirstCreatedAt(order: Order): Option[Date] =
      graph
        .VV()
        .unsafeHas("_createdAt", P.lt(new Date()))
        .sort(_.by("_createdAt", order))
        .limit(1)
        .headOption
        .map(_.property[Date]("_createdAt").value())

    // True when any vertex has a creation date in the future, meaning the clock is behind the
    // stored data.
    def hasCreatedAtAfterNowDate: Boolean =
      graph.VV().unsafeHas("_createdAt", P.gt(new Date())).limit(1).headOption.isDefined

    // Any stored license vertex blocks the trial, whether or not it is current.
    if (startTraversal.exists) {
      logger.warn("trial license is not allowed, there is already at least one license that has been activated")
      Failure(NotFoundError("No license found"))
    } else {
      logger.info("trial platinum loaded license for 15 days")
      // The trial is anchored to the oldest vertex, not to the current time. If that vertex was
      // created 20 days ago, the trial ended 15 days after that day, so the next check fails.
      val license = LicenseSrv.buildTrialLicense(getFirstCreatedAt(Order.asc).getOrElse(new Date()), licenseTrialDurationDays)
      if (new Date().after(license.expiresAt)) {
        logger.warn("trial license has already expired")
        Failure(NotFoundError("No license found"))
      } else if (hasCreatedAtAfterNowDate) {
        logger.warn("cannot have createdAt in db after now date")
        Failure(NotFoundError("No license found"))
      } else {
        Success(license)
      }
    }
  }

  /**
   * The instance check comes before the expiry check, so a foreign license that has also expired
   * is reported as "not for this instance". A multi-instance license skips the instance check.
   */
  private def checkValidity(license: License)(implicit graph: Graph): Try[Unit] =
    getInstanceId.flatMap { instanceId =>
      val now = new Date
      if (instanceId == license.instanceId || license.multiInstanceEnabled)
        if (license.expiresAt.after(now))
          Success(())
        else
          Failure(BadRequestError("The license is expired"))
      else Failure(BadRequestError("License is not for this instance"))
    }

  /**
   * Same lookup as in loadLicense, but it only returns the license and never changes
   * capabilitySrv.
   */
  def getLicense(implicit graph: Graph): Try[License] =
    getFromDatabase match {
      case Failure(_: NotFoundError) =>
        getTrialLicense
      case Failure(ex)      => Failure(ex)
      case Success(license) => Success(license)
    }

  /**
   * Takes the first vertex flagged current; if none is flagged, the result is None.
   */
  def getCurrentToken(implicit graph: Graph): Option[String] = startTraversal.has(_.current, true).value(_.license).headOption

  private def getFromDatabase(implicit graph: Graph): Try[License] =
    getCurrentToken match {
      case Some(token) =>
        logger.info("license loaded from database")
        readLicense(token)
      case None =>
        logger.error("No license set as current was found in database")
        Failure(NotFoundError("No license found"))
    }

  private def readLicense(token: String)(implicit graph: Graph): Try[License] =
    for {
      license <- licenseReader.read(token)
      _       <- checkValidity(license)
    } yield license

  /**
   * Pairs the license capabilitySrv holds with the stored vertex for the license getLicense
   * resolves. A trial license has no vertex, so getOrFail fails. If the stored token's id differs
   * from the one in capabilitySrv, the result is LicenseDoesNotMatch.
   */
  def current(implicit graph: Graph): (Try[LicenseData with Entity], License) = {
    val currentLicense = capabilitySrv.getLicense
    val licenceData = licenseSrv
      .getLicense
      .flatMap(license => licenseSrv.getByName(license.id).getOrFail("License"))
      .flatMap { licenseData =>
        licenseReader
          .read(licenseData.license)
          .flatMap(l => (if (l.id == currentLicense.id) Success(()) else Failure(LicenseDoesNotMatch)).map(_ => licenseData))
      }

    (licenceData, currentLicense)
  }

  /**
   * The first call generates a random UUID and stores it in the graph variables. Later calls
   * return the same id, which licenses must name unless they allow several instances.
   */
  private def getInstanceId(implicit graph: Graph): Try[String] =
    Success(
      graph.variables().get(variableInstanceId).toScala.getOrElse {
        val instanceId = UUID.randomUUID().toString
        graph.variables().set(variableInstanceId, instanceId)
        instanceId
      }
    )

  /**
   * If the actor fails or does not answer within 5 seconds, the error is logged and empty stats
   * are used.
   */
  private def getIntegrityCheckData: Future[JsObject] = {
    import IntegrityCheck._
    import org.apache.pekko.util.Timeout
    implicit val timeout: Timeout = Timeout(5.seconds)
    integrityCheckActor
      .ask(GetAllCheckStats)
      .mapTo[AllCheckStats]
      .recover {
        case error =>
          logger.error("Fail to get check stats", error)
          AllCheckStats(Map.empty)
      }
      .map(_.stats.view.mapValues(_.filter {
        // Drops Requested/IsRunning flags, dedupTimer, needCheck and zero counters. For example, a
        // label with {"fixed" -> 3, "fooRequested" -> 1, "other" -> 0} keeps only "fixed" -> 3.
        case (n, _) if n.endsWith("Requested") || n.endsWith("IsRunning") => false
        case ("dedupTimer", _) | ("needCheck", _)                          => false
        case (_, 0L)                                                       => false
        case _                                                             => true
      }).toMap)
      .map(Json.toJsObject(_))
  }

  private lazy val collectedLabels: Seq[String] = Seq("Dashboard", "CaseTemplate", "Case", "Alert")

  /**
   * These settings are read only to count the configured servers; a value that cannot be read
   * counts as 0.
   */
  private val mispConfig: ConfigItem[Seq[JsValue], Seq[JsValue]]   = appConfig.item[Seq[JsValue]]("misp.servers", "")
  private val cortexConfig: ConfigItem[Seq[JsValue], Seq[JsValue]] = appConfig.item[Seq[JsValue]]("cortex.servers", "")

  private def getCollectData: JsObject = {
    // The actor query starts before the transaction, so it runs while the graph is being counted.
    // Its result is awaited at the end for up to 5 seconds.
    val integrityCheckData: Future[JsObject] = getIntegrityCheckData
    db.roTransaction { implicit graph =>
      val orgs: JsObject =
        organisationSrv
          .startTraversal
          .groupCount(_.byValue(_.locked))
          .headOption
          .fold(JsObject.empty)(o =>
            JsObject(
              o.map {
                // Organisations are grouped by their locked flag; a group with no members does not
                // appear in the object.
                case (false, count) => "active" -> JsNumber(count)
                case (_, count)     => "locked" -> JsNumber(count)
              }
            )
          )
      val users = Json.toJsObject(
        userSrv
          .startTraversal
          .project(_.by(_.choose(_.unlicensed, true, false)).byValue(_.locked).byValue(_.`type`[UserType]))
          .toSeq
          .groupMapReduce {
            // An unlicensed, locked user of type T is counted under the key "T-readonly-locked".
            // Each combination gets its own count.
            case (unlicensed, locked, tpe) => s"$tpe${if (unlicensed) "-readonly" else ""}${if (locked) "-locked" else ""}"
          }(_ => 1)(_ + _)
      )
      // The member count as seen by this node's cluster state.
      val clusterSize      = JsNumber(cluster.state.members.size)
      // A setting that is missing becomes JSON null rather than being left out.
      val databaseBackend  = config.getOptional[String]("db.janusgraph.storage.backend").fold[JsValue](JsNull)(JsString)
      val indexBackend     = config.getOptional[String]("db.janusgraph.index.search.backend").fold[JsValue](JsNull)(JsString)
      val storageProvider  = config.getOptional[String]("storage.provider").fold[JsValue](JsNull)(JsString)
      val mispCount: Int   = Try(mispConfig.get.size).getOrElse(0)
      val cortexCount: Int = Try(cortexConfig.get.size).getOrElse(0)
      JsObject(collectedLabels.map(l => l -> JsNumber(db.labelFilter(l)(graph.VV()).getCount()))) +
        ("organisationCount" -> orgs) +
        ("userCount"         -> users) +
        ("clusterSize"       -> clusterSize) +
        ("databaseBackend"   -> databaseBackend) +
        ("indexBackend"      -> indexBackend) +
        ("storageProvider"   -> storageProvider) +
        ("mispCount"         -> JsNumber(mispCount)) +
        ("cortexCount"       -> JsNumber(cortexCount)) +
        ("integrityCheckData" -> Try(Await.result(integrityCheckData, 5.seconds))
          .fold(error => Json.obj("error" -> error.getMessage), identity[JsObject]))
    }
  }

  /**
   * Falls back to "noname" when the host name cannot be resolved.
   */
  lazy val hostname: String = Try(InetAddress.getLocalHost.getHostName).getOrElse("noname")

  private def generateChallenge(implicit graph: Graph): Try[Challenge] = {
    // The data is gathered in its own read-only transaction; the graph passed in is used only for
    // the instance id.
    val collectedData = getCollectData
    val expiresAt     = new Date(System.currentTimeMillis() + challengeValidityDuration.toMillis)
    logger.debug(
      s"""Generate challenge:
         |instanceName: ${instanceName.getOrElse(hostname)}
         |previousLicenseId: ${capabilitySrv.getLicense.id}
         |version: ${BuildInfo.version}
         |expiresAt: $expiresAt
         |data: $collectedData
         |""".stripMargin
    )

    // The instance name falls back to the host name. The previous license id is the one
    // capabilitySrv currently holds, which may be the trial or noLicense.
    getInstanceId.map { instanceId =>
      Challenge(
        instanceName.getOrElse(hostname),
        instanceId,
        capabilitySrv.getLicense.id,
        BuildInfo.version,
        expiresAt,
        collectedData
      )
    }
  }

  /**
   * A cached challenge is returned as is for up to 15 minutes, so its statistics can be that old.
   * A failed generation or encryption is not cached.
   */
  def getEncryptedChallenge(implicit graph: Graph): Try[String] =
    cache.get[String](challengeCacheKey).fold {
      generateChallenge
        .flatMap(challenge => challengeEncrypter.encrypt(challenge))
        .map { encryptedChallenge =>
          cache.set(challengeCacheKey, encryptedChallenge, 15.minutes)
          encryptedChallenge
        }
    }(Success(_))

  /**
   * Fails at once when no API key is configured. The db parameter, not the class field, is used
   * for the challenge transaction. The request uses license.wsConfig if set, or the provider's
   * default, and sends the key with an "Api-Key " prefix.
   */
  def getLicenseKeyFromServer(db: Database)(implicit ec: ExecutionContext): Future[String] =
    licenseServerKey.fold[Future[String]](Future.failed(BadConfigurationError("License server key is not set"))) { apiKey =>
      val ws =
        KeyAuthentication(apiKey, "Api-Key ")(
          new ProxyWS(licenseServerWs.getOrElse(proxyWSProvider.defaultConfig), mat)
            .url(licenseServerUrl)
        )
      // Generating the challenge blocks on the graph, so it runs inside a Future on the given
      // execution context.
      Future(db.roTransaction(getEncryptedChallenge(_)))
        .flatMap(Future.fromTry)
        .flatMap { challenge =>
          logger.info(s"Sending challenge to license server ($licenseServerUrl)\nChallenge: $challenge")
          ws.post(Json.obj("data" -> challenge))
        }
        .flatMap { response =>
          // A 200 response must contain a JSON string, which is returned as the token; any other
          // JSON fails the Future. Other statuses fail with InternalError, and the response body
          // is logged only at debug level.
          if (response.status == 200)
            Future.successful(response.json.as[String])
          else {
            logger.debug(s"The license server refuses the request: ${response.status} ${response.statusText}\n${response.body}")
            Future.failed(InternalError(s"Unexpected response from license server: ${response.status} ${response.statusText}"))
          }
        }
    }
}
