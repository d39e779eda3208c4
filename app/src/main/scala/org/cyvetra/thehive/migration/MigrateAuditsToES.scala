/*
 * Copies audit vertices from the Janusgraph database into Elasticsearch, page by page, and can
 * then delete each copied page from the graph. The parsed command-line config is checked, then the
 * graph and the Elasticsearch audit storage are opened; both are closed when the actor system
 * terminates. Each page from findAllWithPagination is turned into id/document pairs, bulk-stored
 * in Elasticsearch, and deleted in Janusgraph only when the bulk response shows no real failures.
 * The optional from/until dates are parsed and validated up front and become a filter on the audit
 * creation date.
 */
package org.cyvetra.thehive.migration

import com.typesafe.config.{Config, ConfigFactory, ConfigValueFactory}
import org.apache.commons.lang3.exception.ExceptionUtils
import org.apache.pekko.actor.ActorSystem
import org.apache.pekko.stream.Materializer
import org.apache.tinkerpop.gremlin.process.traversal.P
import org.cyvetra.scalligraph.EntityId
import org.cyvetra.scalligraph.auth.AuthContext
import org.cyvetra.scalligraph.models.{Database, Model}
import org.cyvetra.scalligraph.services.VertexSrv
import org.cyvetra.scalligraph.traversal.{Traversal, TraversalOps}
import org.cyvetra.thehive.build.BuildInfo
import org.cyvetra.thehive.migration.th4.JanusDatabaseProvider
import org.cyvetra.thehive.models.{Audit, Organisation, TheHiveSchemaDefinition}
import org.cyvetra.thehive.services.TheHiveOpsNoDeps
import org.cyvetra.thehive.services.audits.{AuditStorageElasticsearch, AuditStorageElasticsearchProviderAbstract, AuditWithContext, ElasticsearchAudit}
import play.api.libs.json.{JsNumber, JsObject}
import play.api.{Configuration, Logger}
import scopt.OParser

import java.io.File
import java.nio.charset.StandardCharsets
import java.nio.file.{Files, Paths}
import java.text.{ParseException, SimpleDateFormat}
import java.util.{Date, UUID}
import scala.concurrent.Await
import scala.concurrent.duration.DurationInt
import scala.util.{Failure, Success, Try}

object MigrateAuditsToES extends App with TraversalOps with TheHiveOpsNoDeps {
  lazy private val logger: Logger = Logger(getClass)
  type ESAuditsWithId = Seq[(String, ElasticsearchAudit)]
  type TotalCount     = Long

  /**
   * Tried in this order by parseDate, where the first format that parses wins; the head format is
   * also used to print page dates in the progress log.
   */
  val dateFormats: Seq[SimpleDateFormat] = Seq("yyyy/MM/dd HH:mm:ss", "yyyyMMddHHmmss", "yyyyMMddHHmm", "yyyyMMddHH", "yyyyMMdd")
    .map(f => new SimpleDateFormat(f))

  /**
   * Returns a new Config with the value set at path, overriding any value already there, so each
   * command-line option wins over the defaults.
   */
  def addConfig(config: Config, path: String, value: Any): Config =
    config.withValue(path, ConfigValueFactory.fromAnyRef(value))

  val defaultLoggerConfigFile = "/etc/thehive/logback.xml"
  // The default logback file is used only when no configuration file was given as a system
  // property and the default file exists.
  if (System.getProperty("logback.configurationFile") == null && Files.exists(Paths.get(defaultLoggerConfigFile)))
    System.setProperty("logback.configurationFile", defaultLoggerConfigFile)

  val builder = OParser.builder[Config]
  val argParser: OParser[Unit, Config] = {
    import builder._
    OParser.sequence(
      programName("migrateAudits"),
      version('v', "version"),
      help('h', "help"),
      head("TheHive audits migration tool: from Janusgraph to Elasticsearch", BuildInfo.version),
      opt[File]('c', "config")
        .valueName("< file>")
        .action((f, c) => ConfigFactory.parseFileAnySyntax(f).withFallback(c))
        .text("global configuration file"),
      opt[Int]('y', "transaction-pagesize")
        .text("page size for each transaction")
        .action((v, c) => addConfig(c, "transactionPageSize", v)),
      opt[Unit]('n', "no-deletion")
        .text("don't delete audits in Janusgraph")
        .action((_, c) => addConfig(c, "auditMigration.noDeletion", true)),
      opt[String]("audit-from-date")
        .valueName("<date>")
        .text("migrate only audits created from <date>")
        .action((v, c) => addConfig(c, "auditMigration.fromDate", v)),
      opt[String]("audit-until-date")
        .valueName("<date>")
        .text("migrate only audits created until <date>")
        .action((v, c) => addConfig(c, "auditMigration.untilDate", v)),
      note("Accepted date formats are \"yyyyMMdd[HH[mm[ss]]]\" and \"yyyy/MM/dd HH:mm:ss\"")
    )
  }

  /**
   * The defaults every command-line action starts from; the result is resolved again after parsing
   * because the -c option can add a file with its own substitutions.
   */
  val defaultConfig: Config = ConfigFactory
    .parseResources("conf/reference.conf")
    .withFallback(ConfigFactory.defaultReference())
    .resolve

  implicit val model: Model.Vertex[Audit] = Model.buildVertexModel[Audit]

  OParser.parse(argParser, args, defaultConfig).map(_.resolve) match {
    case None => System.exit(1)
    // With no dedicated audit Elasticsearch hostname, the tool requires the Janusgraph index
    // backend to be Elasticsearch and exits with status 1 otherwise.
    case Some(config) if !config.hasPath("audit.elasticsearch.hostname") && config.getString("db.janusgraph.index.search.backend") != "elasticsearch" =>
      println("The configuration is not valid, `db.janusgraph.index.search.backend` must be `elasticsearch`")
      System.exit(1)
    case Some(config) =>
      val configuration = Configuration(config)
      implicit val actorSystem: ActorSystem = ActorSystem("AuditES", config)
      implicit val mat: Materializer        = Materializer(actorSystem)
      try {
        logger.info("Connecting to Janusgraph...")
        val database = new JanusDatabaseProvider(
          configuration,
          actorSystem,
          Set(TheHiveSchemaDefinition)
        ).get
        // Closing is tied to actor system termination, which the finally block triggers, so the
        // graph is closed on normal and failing runs alike.
        actorSystem.registerOnTermination(database.close())
        val auditStorageJanusgraph = new AuditStorageJanusgraphMigrateAudits(database)
        logger.info("Connected to Janusgraph")

        logger.info("Connecting to Elasticsearch...")
        val auditStorageElasticsearchTry = getAuditStorageElasticsearch(configuration, mat, database)
        auditStorageElasticsearchTry.foreach(_ => logger.info("Connected to Elasticsearch"))
        // Invalid or inconsistent dates make getMinMaxDates exit the process before any page is
        // read.
        val (auditFromDate, auditUntilDate) = getMinMaxDates(configuration)

        if (auditStorageElasticsearchTry.isFailure) {
          val throwable        = auditStorageElasticsearchTry.failed.get
          val rootCauseMessage = ExceptionUtils.getRootCauseMessage(throwable)
          logger.error(s"Error during getting AuditStorageElasticsearch instance: $rootCauseMessage", throwable)
          System.exit(1)
        }

        auditStorageElasticsearchTry.foreach { auditStorageElasticsearch =>
          actorSystem.registerOnTermination(auditStorageElasticsearch.close())

          val auditsFromJanus = auditStorageJanusgraph.findAllWithPagination(
            configuration.get[Int]("transactionPageSize"),
            auditFromDate,
            auditUntilDate
          )

          val deleteAudits = !configuration.get[Boolean]("auditMigration.noDeletion")

          // Each successful page adds the number of bulk response items to the running total; a
          // failed page is logged and leaves the total unchanged. For example, a total of 100 and
          // a response with 50 items gives 150.
          val total = auditsFromJanus.foldLeft(0) {
            case (total, Success((esAudits, auditsWithContext, auditsCount))) =>
              // Each page blocks for up to one minute on the bulk store before the next page is
              // processed.
              val jsValue   = Await.result(auditStorageElasticsearch.storeEsAudits(esAudits), 1.minute)
              val items     = (jsValue \ "items").as[Seq[JsObject]]
              val took      = (jsValue \ "took").as[Int]
              val hasErrors = (jsValue \ "errors").as[Boolean]
              val errors =
                // A page counts as failed only if some create item has status 400 or higher other
                // than 409, so a conflict such as an id that is already stored does not block
                // deletion.
                hasErrors && items.exists(i => (i \ "create" \ "status").asOpt[Int].exists(code => code >= 400 && code != 409))
              val processed = total + items.size
              logger.info(
                s"Page size: ${auditsWithContext.size}, min date: ${dateFormats.head.format(auditsWithContext.last._createdAt)}," +
                  s" max date: ${dateFormats.head.format(auditsWithContext.head._createdAt)}($processed/$auditsCount) in $took ms "
              )
              // Deletion happens only when enabled and the page had no counted errors, so audits
              // that may be missing in Elasticsearch stay in the graph.
              if (deleteAudits) {
                if (errors) logger.warn("Some errors, no deletion !!")
                else auditStorageJanusgraph.delete(auditsWithContext)
              }
              processed
            case (total, Failure(error)) =>
              logger.error(s"Error: $error")
              total
          }
          logger.info(s"Total = $total audits")
          total
        }
      } finally {
        actorSystem.terminate()
      }
  }

  /**
   * Graph-side audit access: reads filtered pages of audits with their context and root, and
   * removes audits by id.
   */
  private class AuditStorageJanusgraphMigrateAudits(db: Database) extends VertexSrv[Audit] with TheHiveOpsNoDeps {

    def findAllWithPagination(
        pageSize: Int,
        minTimestamp: Option[Date],
        maxTimestamp: Option[Date]
    ): Iterator[Try[(ESAuditsWithId, Seq[AuditWithContext], TotalCount)]] =
      // Each page is wrapped in Some(Try), so an exception while building a page becomes a Failure
      // element that the caller logs instead of an exception thrown out of the iterator.
      pagedTraversal(db, pageSize, getFilter(minTimestamp, maxTimestamp)) { (entities, _, totalCount) =>
        Some(Try {
          val auditsWithContextAndRoot = entities
            .project(
              _.by(_.toAuditWithContext)
                .by(_.unsetConverter.root.option)
            )
            .toSeq
          // An audit without a root gets EntityId.empty and an empty root type instead of failing.
          val esAuditsWithId = auditsWithContextAndRoot.map { case (auditWithContext, root) =>
            val rootId   = root.fold(EntityId.empty)(v => EntityId(v.id))
            val rootType = root.fold("")(_.label)
            getEsAudit(auditWithContext, rootId, rootType)
          }
          (esAuditsWithId, auditsWithContextAndRoot.map { case (auditWithContext, _) => auditWithContext }, totalCount)
        })
      }

    /**
     * Removes the given audit vertices in one transaction and returns the count reported by
     * remove; a count of zero is logged as a warning but still returned as Success.
     */
    def delete(auditsToDelete: Seq[AuditWithContext]): Try[Long] = {
      logger.info(s"Delete ${auditsToDelete.length} audits in Janusgraph...")
      val resultWithCount = db.tryTransaction { implicit graph =>
        Try(graph.VV(auditsToDelete.map(_._id): _*).remove())
      }
      resultWithCount match {
        case Failure(t)          => logger.error("Error during deletion", t)
        case Success(0)          => logger.warn("No deletion")
        case Success(auditCount) => logger.info(s"$auditCount audits deleted in Janusgraph")
      }
      resultWithCount
    }
  }

  /**
   * Looks up the administration organisation by name and fails if it is absent; its id becomes the
   * organisation for every auth context in the Elasticsearch storage.
   */
  private def getOrgId(database: Database): Try[EntityId] =
    database.roTransaction { graph =>
      graph
        .V[Organisation]()
        .getByName(Organisation.administration.name)
        .domainMap(_._id)
        .getOrFail(s"Organisation ${Organisation.administration.name}")
    }

  private def getAuditStorageElasticsearch(
      configuration: Configuration,
      mat: Materializer,
      database: Database
  ): Try[AuditStorageElasticsearch] =
    getOrgId(database).flatMap { orgId =>
      // Fixing currentOrganisationId to the administration organisation lets the storage provider
      // be built outside any user request.
      new AuditStorageElasticsearchProviderAbstract(configuration, mat) {
        def currentOrganisationId(authContext: AuthContext): EntityId = orgId
      }.apply
    }

  /**
   * The nested summary map becomes nested JSON objects, e.g. Map("case" -> Map("update" -> 2))
   * becomes {"case":{"update":2}}. objectId and objectType are read with get, so an audit lacking
   * either throws, which fails the whole page.
   */
  private def getEsAudit(auditWithContext: AuditWithContext, rootId: EntityId, rootType: String) = {
    val summary = Some(
      JsObject(
        auditWithContext
          .summary
          .view
          .mapValues(m => JsObject(m.view.mapValues(i => JsNumber(i)).toMap))
          .toMap
      )
    )
    val esAudit = ElasticsearchAudit.fromAudit(
      auditWithContext.audit,
      summary,
      auditWithContext.contextId,
      auditWithContext.contextType,
      auditWithContext.audit.objectId.get,
      auditWithContext.audit.objectType.get,
      rootId,
      rootType,
      auditWithContext.visibility,
      auditWithContext._createdBy,
      None,
      Some(auditWithContext._createdAt)
    )
    // deterministic id derived from the Janusgraph id of the audit
    val id = UUID.nameUUIDFromBytes(auditWithContext._id.value.getBytes(StandardCharsets.UTF_8)).toString
    (id, esAudit)
  }

  /**
   * Builds the creation-date filter passed to pagedTraversal; with no dates every audit is
   * selected, and with one date only that bound is applied.
   */
  private def getFilter(minTimestamp: Option[Date], maxTimestamp: Option[Date]): Traversal.V[Audit] => Traversal.V[Audit] =
    (minTimestamp, maxTimestamp) match {
      case (None, None)           => identity
      case (Some(min), None)      => _.has(_._createdAt, P.gte(min))
      case (None, Some(max))      => _.has(_._createdAt, P.lte(max))
      case (Some(min), Some(max)) => _.has(_._createdAt, P.between(min, max))
    }

  /**
   * Starts from a Failure and lets each format recover the previous failure, so formats are tried
   * in list order until one parses; if none does, the error is replaced by one listing every
   * accepted pattern.
   */
  private def parseDate(s: String): Try[Date] =
    dateFormats
      .foldLeft[Try[Date]](Failure(new ParseException(s"Unparseable date: $s", 0))) { (acc, format) =>
        acc.recoverWith { case _ => Try(format.parse(s)) }
      }
      .recoverWith {
        case _ =>
          Failure(
            new ParseException(
              s"Unparseable date: $s\nExpected format is ${dateFormats.map(_.toPattern).mkString("\"", "\" or \"", "\"")}",
              0
            )
          )
      }

  /**
   * Returns the optional from and until dates. Any unparseable value or an until date earlier than
   * the from date logs an error and exits with status 1, which is why the later get calls cannot
   * meet a Failure.
   */
  private def getMinMaxDates(configuration: Configuration) = {
    val auditFromDate = configuration
      .getOptional[String]("auditMigration.fromDate")
      .map(parseDate)

    if (auditFromDate.exists(_.isFailure)) {
      logger.error("Error parsing auditMigration.fromDate", auditFromDate.get.failed.get)
      System.exit(1)
    }

    val auditUntilDate = configuration
      .getOptional[String]("auditMigration.untilDate")
      .map(parseDate)

    if (auditUntilDate.exists(_.isFailure)) {
      logger.error("Error parsing auditMigration.untilDate", auditUntilDate.get.failed.get)
      System.exit(1)
    }

    // The order check applies only when both dates are given; either date alone is accepted as is.
    if (auditFromDate.exists(from => auditUntilDate.exists(_.get.before(from.get)))) {
      logger.error("auditMigration.untilDate is before auditMigration.fromDate")
      System.exit(1)
    }
    (auditFromDate.map(_.get), auditUntilDate.map(_.get))
  }
}
