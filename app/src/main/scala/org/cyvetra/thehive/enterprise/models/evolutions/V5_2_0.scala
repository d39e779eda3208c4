/*
 * Migrates a graph database's schema and stored data by chaining steps onto an Operations value,
 * which runs them in the order they are written. Each step either rewrites the vertices of one
 * label that match a filter (updateGraphVertices) or runs code in a transaction on the Database
 * (dbOperation). The TLP steps read a version marker from the graph variables and set it after the
 * rewrite, so a second run selects no vertices. The config steps parse JSON held in graph
 * variables, reshape it and write it back, and the MISP step uses newItem to add missing mapping
 * entries.
 */
package org.cyvetra.thehive.enterprise.models.evolutions

import org.apache.tinkerpop.gremlin.process.traversal.P
import org.cyvetra.scalligraph.models.{Database, Operations}
import org.cyvetra.scalligraph.services.ElementOps
import org.cyvetra.scalligraph.traversal.TraversalOps
import org.cyvetra.scalligraph.utils.FunctionalCondition._
import org.cyvetra.scalligraph.utils.ConfigJson.{durationFormat, finiteDurationFormat}
import org.cyvetra.thehive.connector.misp.services.ImportExportMode
import org.cyvetra.thehive.dto.{Permissions, Tlp2}
import org.cyvetra.thehive.models._
import org.cyvetra.thehive.services.{CaseReportTemplateSrv, LocalUserSrv}
import play.api.Logger
import play.api.libs.json._

import scala.concurrent.duration.{Duration, FiniteDuration}
import scala.io.Source
import scala.jdk.OptionConverters._
import scala.util.{Success, Try, Using}

/**
 * The class that mixes this in must supply the logger. TraversalOps and ElementOps provide the
 * traversal and vertex extension methods used below.
 */
trait V5_2_0 extends TraversalOps with ElementOps {
  /**
   * Used by the session, mailer and MISP steps and by newItem to report what each migration did.
   */
  def logger: Logger

  /**
   * Steps run in chain order, and the order matters: each TLP value rewrite must come before the
   * step that sets its version marker, or the marker would make the rewrite select nothing.
   */
  def evolutionV5_2_0: Operations => Operations =
    _.updateGraphVertices(
      "Add isProtected field for Config",
      "Config",
      _.unsafeHasNot("isProtected"),
      traversal => {
        // The filter only matches Config vertices that have no isProtected yet, so a value already
        // set is never overwritten. A name starting with "notification" gives true, and any other
        // name gives false.
        traversal.foreach { c =>
          val configName  = c.property[String]("name").value()
          val isProtected = configName.startsWith("notification")
          c.property("isProtected", isProtected)
        }
        Success(())
      }
    )
      .updateGraphVertices(
        "Replace value by definition in Config",
        "Config",
        _.unsafeHas("value"),
        traversal => {
          // Only vertices that still have "value" are matched, and the property is removed after
          // copying, so running the step again finds nothing to do.
          traversal.foreach { c =>
            val valueProperty = c.property[String]("value")
            // The old value is read and written to definition before it is removed on the next
            // line, because removing it first would lose it.
            c.property[String]("definition", valueProperty.value())
            valueProperty.remove()
          }
          Success(())
        }
      )
      .updateGraphVertices(
        "Update TLP values to 2.0 for Alerts",
        "Alert",
        traversal => {
          // If the marker variable is unset, the database is treated as version 1. At version 2 or
          // higher, an empty traversal is returned, so no Alert is touched.
          val tlpVersion = traversal.graph.variables().get[Int]("tlp.version.alert").orElse(1)
          if (tlpVersion < 2)
            traversal.unsafeHas("tlp", P.eq(3))
          else
            traversal.empty
        },
        traversal => {
          // Each matched vertex gets Tlp2.Red.value in place of the value 3 used as the filter.
          traversal.foreach(_.property("tlp", Tlp2.Red.value))
          Success(())
        }
      )
      .dbOperation[Database]("Update TLP version to 2.0 for Alerts") { db =>
        // Setting the marker to 2 makes the filter above return an empty traversal on later runs,
        // so tlp values are rewritten only once.
        db.tryTransaction { graph =>
          Try(graph.variables.set("tlp.version.alert", 2))
        }
      }
      .updateGraphVertices(
        "Update TLP values to 2.0 for Cases",
        "Case",
        traversal => {
          // Same version check as for Alerts, keyed on "tlp.version.case".
          val tlpVersion = traversal.graph.variables().get[Int]("tlp.version.case").orElse(1)
          if (tlpVersion < 2)
            traversal.unsafeHas("tlp", P.eq(3))
          else
            traversal.empty
        },
        traversal => {
          traversal.foreach(_.property("tlp", Tlp2.Red.value))
          Success(())
        }
      )
      .dbOperation[Database]("Update TLP version to 2.0 for Cases") { db =>
        // Marks Cases as converted.
        db.tryTransaction { graph =>
          Try(graph.variables.set("tlp.version.case", 2))
        }
      }
      .updateGraphVertices(
        "Update TLP values to 2.0 for Observables",
        "Observable",
        traversal => {
          // Same version check, keyed on "tlp.version.observable".
          val tlpVersion = traversal.graph.variables().get[Int]("tlp.version.observable").orElse(1)
          if (tlpVersion < 2)
            traversal.unsafeHas("tlp", P.eq(3))
          else
            traversal.empty
        },
        traversal => {
          traversal.foreach(_.property("tlp", Tlp2.Red.value))
          Success(())
        }
      )
      .dbOperation[Database]("Update TLP version to 2.0 for Observables") { db =>
        // Marks Observables as converted.
        db.tryTransaction { graph =>
          Try(graph.variables.set("tlp.version.observable", 2))
        }
      }
      .updateGraphVertices(
        "Update TLP values to 2.0 for Case Templates",
        "CaseTemplate",
        traversal => {
          // Same version check, keyed on "tlp.version.caseTemplate".
          val tlpVersion = traversal.graph.variables().get[Int]("tlp.version.caseTemplate").orElse(1)
          if (tlpVersion < 2)
            traversal.unsafeHas("tlp", P.eq(3))
          else
            traversal.empty
        },
        traversal => {
          traversal.foreach(_.property("tlp", Tlp2.Red.value))
          Success(())
        }
      )
      .dbOperation[Database]("Update TLP version to 2.0 for Case Templates") { db =>
        // Marks Case Templates as converted.
        db.tryTransaction { graph =>
          Try(graph.variables.set("tlp.version.caseTemplate", 2))
        }
      }
      .updateGraphVertices(
        "Add manageCaseReportTemplate permission to org-admin profiles",
        "Profile",
        _.unsafeHas("name", P.within("org-admin")),
        traversal => {
          // Writes the permission name to the permissions property of every matched profile
          // through the raw Gremlin traversal. iterate() is needed because a Gremlin traversal
          // does nothing until it is consumed.
          traversal.raw.property("permissions", Permissions.manageCaseReportTemplate.name).iterate()
          Success(())
        }
      )
      .updateGraphVertices(
        "Add manageCaseReport permission to analyst and org-admin profiles",
        "Profile",
        _.unsafeHas("name", P.within("analyst", "org-admin")),
        traversal => {
          // P.within selects profiles named either analyst or org-admin.
          traversal.raw.property("permissions", Permissions.manageCaseReport.name).iterate()
          Success(())
        }
      )
      .updateGraphVertices(
        "Add managePageTemplate permission to org-admin profile",
        "Profile",
        _.unsafeHas("name", P.eq("org-admin")),
        traversal => {
          // P.eq on a single name selects the same profiles as P.within("org-admin") in the first
          // permission step.
          traversal.raw.property("permissions", Permissions.managePageTemplate.name).iterate()
          Success(())
        }
      )
      .updateGraphVertices(
        "Remove slug property for Pages",
        "Page",
        update = traversal => {
          // No filter is given, so every Page vertex loses its slug property.
          traversal.removeProperty("slug").iterate()
          Success(())
        }
      )
      .noop // placeholder step
      .dbOperation[Database]("Add default case report template") { db =>
        // The system auth context is the one passed to createVertex and createEdge, so the new
        // templates are created with it.
        LocalUserSrv.systemAuthContext { implicit authContext =>
          db.tryTransaction { implicit graph =>
            // Using closes the resource stream. A read or parse error becomes a Failure, which is
            // returned through tryTransaction.
            Using(Source.fromResource("caseReports/default-report.json")) { source =>
              // The JSON resource must satisfy templateReads, or as() throws inside the Using
              // block and the step fails.
              val template: CaseReportTemplate = Json.parse(source.mkString).as(CaseReportTemplateSrv.templateReads)
              // This skips the "admin" organisation and any organisation already linked to a
              // template with the same title, so rerunning does not create duplicates.
              graph
                .V[Organisation]()
                .has(_.name, P.neq("admin"))
                .filterNot(_.in[CaseReportTemplateOrganisation].v[CaseReportTemplate].has(_.title, template.title))
                .foreach { organisation =>
                  // Each organisation gets its own copy of the template, with organisationIds
                  // reduced to that organisation, and an edge from the new template to it.
                  val created = db.createVertex(graph, authContext, CaseReportTemplate.model, template.copy(organisationIds = Set(organisation._id)))
                  db.createEdge(graph, authContext, CaseReportTemplateOrganisation.model, CaseReportTemplateOrganisation(), created, organisation)
                }
            }
          }
        }
      }
      .dbOperation[Database]("Move config item forgotPassword.from to mailer.from") { db =>
        // Both config variables are read as Options, and the match handles all four combinations
        // of present and absent.
        db.tryTransaction(graph =>
          (graph.variables().get[String]("config.forgotPassword").toScala, graph.variables().get[String]("config.mailer").toScala) match {
            // Both values must parse as JSON objects, or the step fails. Variables are written
            // only when forgotPassword holds a string "from". For example, a forgotPassword with
            // from "x" gives a mailer whose from is "x" and a forgotPassword without from. If
            // there is no from, both stay unchanged.
            case (Some(forgotPasswordStr), Some(mailerStr)) =>
              Try(Json.parse(forgotPasswordStr).as[JsObject]).flatMap { forgotPassword =>
                Try(Json.parse(mailerStr).as[JsObject]).map { mailer =>
                  (forgotPassword \ "from").asOpt[String].foreach { from =>
                    graph.variables().set("config.mailer", (mailer + ("from" -> JsString(from))).toString)
                    graph.variables().set("config.forgotPassword", (forgotPassword - "from").toString)
                  }
                }
              }
            // With no mailer config, the from value is removed from forgotPassword and is not
            // stored anywhere else.
            case (Some(forgotPasswordStr), None) =>
              Try(Json.parse(forgotPasswordStr).as[JsObject]).map { forgotPassword =>
                graph.variables().set("config.forgotPassword", (forgotPassword - "from").toString)
                logger.warn("Could not migration forgotPassword.from because there is no mailer config in DB")
              }
            // With no forgotPassword config, mailer gets the fixed default. JsObject + replaces
            // any "from" the mailer already had.
            case (None, Some(mailerStr)) =>
              Try(Json.parse(mailerStr).as[JsObject]).map { mailer =>
                val defaultFrom = "thehive@thehive.local"
                graph.variables().set("config.mailer", (mailer + ("from" -> JsString(defaultFrom))).toString)
                logger.warn("No forgotPassword.from value found in DB. Putting default value from reference.conf in mailer.from")
              }
            // Neither variable exists, so there is nothing to migrate.
            case (None, None) => Success(())
          }
        )
      }
      .dbOperation[Database]("Update default case report template") { db =>
        // Only templates with the default title and no _updatedAt property get the new definition
        // from the resource. Templates that carry _updatedAt keep their definition.
        db.tryTransaction { implicit graph =>
          Using(Source.fromResource("caseReports/default-report.json")) { source =>
            val template: CaseReportTemplate = Json.parse(source.mkString).as(CaseReportTemplateSrv.templateReads)
            graph
              .V[CaseReportTemplate]()
              .has(_.title, template.title)
              .hasNot(_._updatedAt)
              .update(_.definition, template.definition)(CaseReportTemplate.definitionMapping)
              .iterate()
          }
        }
      }
      .dbOperation[Database]("Reorganize inactivity and end of session config") { db =>
        // If config.auth is absent, the fold returns Success and nothing is written.
        db.tryTransaction { graph =>
          graph
            .variables()
            .get[String]("config.auth")
            .toScala
            .fold[Try[Unit]](Success(())) { authConfigStr =>
              Try(Json.parse(authConfigStr).as[JsObject])
                .map { authConfig =>
                  // A missing or non-array providers value becomes Nil. In that case an empty
                  // providers array is still written at the end.
                  val providers = (authConfig \ "providers").asOpt[Seq[JsObject]].getOrElse(Nil)
                  val newProviders = providers.map { provider =>
                    // Only the provider named "session" is changed. If it already has an
                    // inactivity object, it counts as migrated and is returned as is.
                    if ((provider \ "name").asOpt[String].contains("session")) {
                      (provider \ "inactivity").asOpt[JsObject] match {
                        case Some(_) =>
                          logger.info("Session provider has already been migrated. Nothing to do.")
                          provider
                        case None =>
                          logger.info("Migrating session provider...")
                          // Durations are read with the ConfigJson formats. A missing or
                          // unreadable value gives None, and that merge is skipped.
                          val oldMaxSession = (provider \ "maxSession").asOpt[Duration]
                          val oldTimeout    = (provider \ "timeout").asOpt[Duration]
                          val oldWarning    = (provider \ "warning").asOpt[FiniteDuration]
                          // maxSession and timeout are removed first so the new top-level timeout
                          // does not clash with the old one. The old maxSession becomes timeout,
                          // the old timeout becomes inactivity.timeout, and warning is kept and
                          // copied to inactivity.warning. Example: maxSession 8h, timeout 1h,
                          // warning 5m gives timeout 8h, warning 5m, inactivity {timeout 1h,
                          // warning 5m}.
                          provider
                            .-("maxSession")
                            .-("timeout")
                            .merge(oldMaxSession, (r, t: Duration) => r ++ Json.obj("timeout" -> t))
                            .merge(oldTimeout, (r, t: Duration) => r.deepMerge(Json.obj("inactivity" -> Json.obj("timeout" -> t))))
                            .merge(
                              oldWarning,
                              (r, t: FiniteDuration) => (r ++ Json.obj("warning" -> t)).deepMerge(Json.obj("inactivity" -> Json.obj("warning" -> t)))
                            )
                      }
                    } else provider
                  }
                  // ++ replaces the whole providers key, and every other auth key is kept.
                  graph.variables().set("config.auth", (authConfig ++ Json.obj("providers" -> JsArray(newProviders))).toString)
                }
            }
        }
      }
      .updateGraphVertices(
        "Add 'reopen alert/case' permission to all profiles which already have 'update' permission",
        "Profile",
        update = traversal => {
          traversal
            .foreach { vertex =>
              // Name and permissions are read once per profile before any permission is added.
              val name        = vertex.getProperty[String]("name")
              val permissions = vertex.getProperty[Seq[String]]("permissions")
              // reopenCase goes to any profile holding updateCase except the external actor
              // profile. reopenAlert, on the next check, has no such exclusion.
              if (permissions.contains(Permissions.updateCase.name) && name != Profile.externalActor.name)
                vertex.property("permissions", Permissions.reopenCase.name)
              if (permissions.contains(Permissions.updateAlert.name))
                vertex.property("permissions", Permissions.reopenAlert.name)
            }
          Success(())
        }
      )
      .noop // placeholder step
      .dbOperation[Database]("Update 'config.misp.attribute.mapping'") { db: Database =>
        // If config.misp is absent, the fold returns Success and nothing is changed.
        db.tryTransaction(graph =>
          graph
            .variables()
            .get[String]("config.misp")
            .toScala
            .fold[Try[Unit]](Success(())) { mispConfig =>
              Try(Json.parse(mispConfig).as[JsObject])
                .map { jsonConfig =>
                  // mispCategory, mispType and type are read with as(), so an entry without them
                  // throws inside the Try and fails the whole step. importExportMode is optional.
                  def parseItemFields(item: JsObject): (String, String, String, Option[String]) =
                    (
                      (item \ "mispCategory").as[String],
                      (item \ "mispType").as[String],
                      (item \ "type").as[String],
                      (item \ "importExportMode").asOpt[String]
                    )

                  // A missing attribute.mapping is treated as an empty list.
                  val currentMappings = ((jsonConfig \ "attribute") \ "mapping").asOpt[Seq[JsObject]].getOrElse(Nil)
                  val updatedMappings = (
                    currentMappings.filterNot { item =>
                      parseItemFields(item) match {
                        case ("Payload delivery", "filename", "file", Some(ImportExportMode.Export.value))       => true
                        case ("Payload delivery", "attachment", "filename", Some(ImportExportMode.Export.value)) => true
                        case ("Payload deliver", "attachment", "file", None)                                    => true
                        case ("Payload deliver", "attachment", "filename", Some(ImportExportMode.Export.value))  => true
                        case _                                                                                  => false
                      }
                    } ++
                      List(
                        newItem(currentMappings, "Network activity", "uri", "uri_path", List("misp.category=\"Network activity\"", "misp.type=\"uri\"")),
                        newItem(currentMappings, "Network activity", "url", "fqdn", List("misp.category=\"Network activity\"", "misp.type=\"url\"")),
                        newItem(
                          currentMappings,
                          "Payload delivery",
                          "attachment",
                          "file",
                          List("misp.category=\"Payload delivery\"", "misp.type=\"attachment\""),
                          ImportExportMode.Both
                        ),
                        newItem(
                          currentMappings,
                          "Payload delivery",
                          "user-agent",
                          "user-agent",
                          List("misp.category=\"Payload delivery\"", "misp.type=\"user-agent\"")
                        ),
                        newItem(
                          currentMappings,
                          "Payload delivery",
                          "filename",
                          "filename",
                          List("misp.category=\"Payload delivery\"", "misp.type=\"filename\""),
                          ImportExportMode.Both
                        )
                      ).flatten
                  ).map { item =>
                    // Every entry, kept or newly added, is parsed again to decide whether it needs
                    // the Both mode.
                    val (mispCat, mispType, thType, importExportMode) = parseItemFields(item)
                    // Only listed triples with no importExportMode are switched to Both. New
                    // entries from newItem always carry a mode, so they never match here.
                    val forExportMode = (mispCat, mispType, thType, importExportMode) match {
                      case ("Network activity", "url", "url", None)          => true
                      case ("Payload delivery", "md5", "hash", None)         => true
                      case ("Payload delivery", "sha1", "hash", None)        => true
                      case ("Payload delivery", "sha224", "hash", None)      => true
                      case ("Payload delivery", "sha256", "hash", None)      => true
                      case ("Payload delivery", "sha384", "hash", None)      => true
                      case ("Payload delivery", "sha512", "hash", None)      => true
                      case ("Payload delivery", "ip-src", "ip", None)        => true
                      case ("Payload delivery", "hostname", "hostname", None) =>
                        true
                      case ("Payload delivery", "domain", "domain", None)               => true
                      case ("Payload delivery", "email-src", "mail", None)              => true
                      case ("Payload delivery", "email-subject", "mail-subject", None)  => true
                      case ("Payload delivery", "AS", "autonomous-system", None)        => true
                      case ("Persistence mechanism", "regkey", "registry", None)        => true
                      case ("Network activity", "uri", "uri_path", None)                => true
                      case ("Network activity", "url", "fqdn", None)                    => true
                      case ("Payload delivery", "attachment", "file", None)             => true
                      case ("Payload delivery", "user-agent", "user-agent", None)       => true
                      case ("Payload delivery", "filename", "filename", None)           => true
                      case _                                                            => false
                    }
                    // ++ adds or replaces importExportMode on the entry. The other fields are
                    // kept.
                    if (forExportMode) {
                      logger.info(s"Update '$mispCat|$mispType|$thType' mapping [${ImportExportMode.Both}] for misp export.")
                      item ++ Json.obj("importExportMode" -> ImportExportMode.Both.value)
                    } else item
                  }
                  // The whole "attribute" object is replaced by one holding only the new mapping,
                  // so any other keys under attribute are dropped. Keys outside attribute are
                  // kept.
                  graph.variables().set("config.misp", (jsonConfig ++ Json.obj("attribute" -> Json.obj("mapping" -> JsArray(updatedMappings)))).toString)
                }
            }
        )
      }

  // Builds a mapping entry unless one already exists for the same MISP category, MISP type and observable type
  private def newItem(
      mappings: Seq[JsObject],
      mispCat: String,
      mispType: String,
      thType: String,
      tags: List[String],
      importExportMode: ImportExportMode = ImportExportMode.Export
  ): Option[JsObject] =
    // The search runs over the list passed in. In the MISP step that is currentMappings, the list
    // before filtering, so an entry removed by the filter still counts as existing. as() throws if
    // an entry lacks one of the three fields. If no mode is given, Export is used.
    if (
      mappings.find(mapping => (mapping \ "mispCategory").as[String] == mispCat && (mapping \ "mispType").as[String] == mispType && (mapping \ "type")
        .as[String] == thType) == None
    ) {
      // The message is logged only when an entry is actually created. When an entry already
      // exists, None is returned silently.
      logger.info(s"Add new '$mispCat|$mispType|$thType' new mapping [${importExportMode.value}] for misp export.")
      Some(
        Json.obj(
          "mispCategory"     -> mispCat,
          "mispType"         -> mispType,
          "type"             -> thType,
          "tags"             -> JsArray(tags.map(JsString(_))),
          "importExportMode" -> importExportMode.value
        )
      )
    } else None
}
