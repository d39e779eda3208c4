/*
 * Play loader and component wiring. The loader configures logging, builds the application, starts
 * it and hands Play the result. Modules listed in scalligraph.modules are built on demand through
 * one synchronized map. While being built, they add routers, schemas and query executors to shared
 * buffers. start joins the cluster, builds every module, applies the collected schemas to the
 * database and only then calls each module's init.
 */
package org.cyvetra.scalligraph

import _root_.controllers.{Assets, AssetsComponents}
import org.apache.pekko.actor.ActorSystem
import org.apache.pekko.cluster.Cluster
import org.apache.pekko.stream.Materializer
import play.api.cache.SyncCacheApi
import play.api.cache.caffeine.CaffeineCacheComponents
import play.api.http.{FileMimeTypes, HttpConfiguration, HttpErrorHandler}
import org.cyvetra.scalligraph.janus.JanusDatabase
import org.cyvetra.scalligraph.models.{Database, UpdatableSchema}
import org.cyvetra.scalligraph.query.QueryExecutor
import org.cyvetra.scalligraph.services.config.ApplicationConfig
import play.api.inject.ApplicationLifecycle
import play.api.libs.Files.TemporaryFileCreator
import play.api.libs.ws.WSClient
import play.api.libs.ws.ahc.AhcWSComponents
import play.api.mvc.{ControllerComponents, DefaultActionBuilder}
import play.api.routing.Router
import play.api.{Application, ApplicationLoader, BuiltInComponentsFromContext, Configuration, Environment, Logger, LoggerConfigurator, NoHttpFiltersComponents}

import scala.collection.mutable
import scala.concurrent.Future
import scala.reflect.ClassTag

/**
 * The view of the application that module constructors receive and use to reach shared components
 * and registries.
 */
trait ScalligraphApplication {
  def getModule[M: ClassTag]: M
  def configuration: Configuration
  def context: ApplicationLoader.Context
  def environment: Environment
  def applicationLifecycle: ApplicationLifecycle
  def actorSystem: ActorSystem
  implicit def materializer: Materializer
  def executionContext: ActionExecutionContext
  def controllerComponents: ControllerComponents
  def wsClient: WSClient
  def httpConfiguration: HttpConfiguration
  def fileMimeTypes: FileMimeTypes
  def assets: Assets
  def defaultActionBuilder: DefaultActionBuilder
  def syncCacheApi: SyncCacheApi
  def tempFileCreator: TemporaryFileCreator
  def database: Database
  def applicationConfig: ApplicationConfig
  val routers: RouterRegistry
  val schemas: mutable.Buffer[UpdatableSchema]
  val queryExecutors: mutable.Buffer[QueryExecutor]
  def getQueryExecutor(version: Int): QueryExecutor
}

/**
 * The routers that modules serve, in the order they registered them. Each is built when the
 * application starts to serve requests; the first that handles a request wins.
 */
class RouterRegistry {
  private val builders: mutable.Buffer[() => Router] = mutable.Buffer.empty
  def +=(router: () => Router): this.type = { builders += router; this }
  def +=(router: Router): this.type       = { builders += (() => router); this }
  /**
   * Calls every builder on each call of build and chains the routers with orElse, so a router
   * registered earlier takes precedence on the same path; with no builders the result is
   * Router.empty.
   */
  def build(): Router                     = builders.map(_()).foldLeft(Router.empty)(_ orElse _)
}

class ScalligraphApplicationLoader extends ApplicationLoader {
  override def load(context: ApplicationLoader.Context): Application = {
    // Logging is configured before anything is built, so the messages logged while modules load
    // follow the application's logging configuration.
    LoggerConfigurator(context.environment.classLoader).foreach(_.configure(context.environment, context.initialConfiguration, Map.empty))
    val app = new ScalligraphApplicationImpl(context)
    app.start()
    app.application
  }
}

class ScalligraphApplicationImpl(override val context: ApplicationLoader.Context)
    extends BuiltInComponentsFromContext(context)
    with ScalligraphApplication
    with AssetsComponents
    with CaffeineCacheComponents
    with AhcWSComponents
    with NoHttpFiltersComponents {
  lazy val logger: Logger = Logger(getClass)

  override val routers: RouterRegistry = new RouterRegistry

  override lazy val syncCacheApi: SyncCacheApi = defaultCacheApi.sync

  override val schemas: mutable.Buffer[UpdatableSchema] = mutable.Buffer.empty

  override val queryExecutors: mutable.Buffer[QueryExecutor]  = mutable.Buffer.empty
  /**
   * Merges the executors registered for the given version; the buffer is filled by module
   * constructors, so the result depends on which modules have been built.
   */
  override def getQueryExecutor(version: Int): QueryExecutor = QueryExecutor.merged(version, queryExecutors.toSeq)
  /**
   * Wraps the actor dispatcher so that tasks keep the MDC logging context of the code that submits
   * them.
   */
  override implicit lazy val executionContext: ActionExecutionContext = new ActionExecutionContext(actorSystem.dispatcher)

  /**
   * The stop hook is registered on first use, so the database is closed when the application stops
   * only if something opened it.
   */
  override lazy val database: JanusDatabase = {
    val db = JanusDatabase(configuration)
    applicationLifecycle.addStopHook(() => Future.successful(db.close()))
    db
  }

  override lazy val applicationConfig: ApplicationConfig = new ApplicationConfig(configuration, database, actorSystem)

  /**
   * Loads and initialises each listed class with the application's class loader; a name that
   * cannot be found fails on first access.
   */
  lazy val moduleClasses: Seq[Class[_]] =
    configuration.get[Seq[String]]("scalligraph.modules").map(Class.forName(_, true, environment.classLoader))

  private val moduleInstances: mutable.Map[Class[_], ScalligraphModule] = mutable.Map.empty
  private val modulesInConstruction: mutable.Set[Class[_]]              = mutable.Set.empty

  /**
   * Builds the module at its first request, so that a module can ask for another while it is being
   * built; a module that asks, while it is built, for one that asks for it back is a failure.
   */
  private def moduleInstance(moduleClass: Class[_]): ScalligraphModule =
    // Locks the application; JVM monitors are reentrant, so a module constructor that calls
    // getModule on the same thread enters again instead of blocking.
    synchronized {
      moduleInstances.getOrElse(
        moduleClass, {
          // Cycle check: if A's constructor asks for B and B's asks for A, A is still in the set,
          // add returns false and an InternalError is thrown.
          if (!modulesInConstruction.add(moduleClass))
            throw InternalError(s"Module ${moduleClass.getName} depends on itself while it is built")
          // The finally clears the in-construction mark even when construction throws, so a later
          // request tries again rather than being reported as a cycle.
          try {
            logger.info(s"Loading module ${moduleClass.getSimpleName}")
            // Each module class needs a public constructor taking a ScalligraphApplication;
            // otherwise getConstructor throws.
            val module = moduleClass.getConstructor(classOf[ScalligraphApplication]).newInstance(this).asInstanceOf[ScalligraphModule]
            moduleInstances += moduleClass -> module
            module
          } finally modulesInConstruction -= moduleClass
        }
      )
    }

  /**
   * Returns the first listed class assignable to M, so asking for a trait yields the first module
   * implementing it; no match throws BadConfigurationError.
   */
  override def getModule[M](implicit classTag: ClassTag[M]): M =
    moduleClasses
      .find(classTag.runtimeClass.isAssignableFrom)
      .fold(throw BadConfigurationError(s"The module ${classTag.runtimeClass.getName} is not in scalligraph.modules"))(moduleInstance)
      .asInstanceOf[M]

  /**
   * Builds the modules in listed order, reusing those already built through getModule.
   */
  lazy val modules: Seq[ScalligraphModule] = moduleClasses.map(moduleInstance)

  /** The error handler of the first module (only that one is built: a later module may ask for it while it is built) */
  override lazy val httpErrorHandler: HttpErrorHandler = moduleClasses.headOption.fold[HttpErrorHandler](ErrorHandler)(moduleInstance(_).errorHandler)

  /**
   * Built once, on first access, from whatever the modules have registered by then, under the HTTP
   * context prefix.
   */
  override lazy val router: Router = routers.build().withPrefix(httpConfiguration.context)

  def start(): Unit = {
    val cluster = Cluster(actorSystem)
    // The node joins its own address, so it forms a cluster of itself unless other nodes join it.
    cluster.join(cluster.selfAddress)
    // Forces every module to be built before the schema update, since module constructors fill
    // schemas.
    modules
    // get rethrows a failed schema update, which aborts start before any init runs.
    database.updateSchema(schemas.toSeq).get
    modules.foreach(_.init())
  }
}
