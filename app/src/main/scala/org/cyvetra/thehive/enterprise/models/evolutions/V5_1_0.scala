/*
 * Defines the 5.1.0 graph migration as a chain of named steps on an Operations value. Each step
 * selects vertices by label, optionally narrows them with a filter, and runs an update that
 * returns a Try. The steps cover task flags, profile permissions, attachment hash vertices,
 * custom-field embedding, procedure data and dashboards. Steps run in the order they are chained,
 * so later steps see the graph as the earlier steps left it. Logging relies on the abstract logger
 * that the mixing class supplies.
 */
package org.cyvetra.thehive.enterprise.models.evolutions

import org.apache.tinkerpop.gremlin.structure.VertexProperty.Cardinality
import play.api.Logger
import org.apache.tinkerpop.gremlin.process.traversal.P
import org.apache.tinkerpop.gremlin.structure.Vertex
import org.cyvetra.scalligraph.EntityId
import org.cyvetra.scalligraph.models.{Operations, UMapping}
import org.cyvetra.scalligraph.services.ElementOps
import org.cyvetra.scalligraph.traversal.{StepLabel, Traversal, TraversalOps}
import org.cyvetra.thehive.dto.Permissions
import org.cyvetra.thehive.models.{CustomFieldType, CustomFieldValue, Dashboard, Profile}
import play.api.libs.functional.syntax._
import play.api.libs.json._

import java.util.Date
import scala.io.Source
import scala.jdk.CollectionConverters._
import scala.util.{Success, Try, Using}

trait V5_1_0 extends TraversalOps with ElementOps {
  /**
   * Supplied by the class that mixes this trait in; used for progress and warning messages during
   * migration.
   */
  def logger: Logger

  /**
   * Each updateGraphVertices call takes a description, a vertex label, an optional filter and an
   * update function; the filters mostly skip vertices that already carry the migrated data.
   */
  def evolutionV5_1_0: Operations => Operations =
    _.updateGraphVertices(
      "Add mandatory field for Tasks",
      "Task",
      _.unsafeHasNot("mandatory"),
      traversal => {
        // Only Tasks without a mandatory property are selected, so existing values are kept and
        // the property defaults to false.
        traversal.raw.property("mandatory", false).iterate()
        Success(())
      }
    )
      .updateGraphVertices(
        "Add manageFunction permission to org-admin profiles",
        "Profile",
        _.unsafeHas("name", P.within("org-admin")),
        traversal => {
          // Both function permissions are written onto every profile named org-admin.
          traversal
            .raw
            .property("permissions", Permissions.createFunction.name)
            .property("permissions", Permissions.invokeFunction.name)
            .iterate()
          Success(())
        }
      )
      .updateGraphVertices(
        "Add function/invoke permission to analyst profile",
        "Profile",
        _.unsafeHas("name", P.within("analyst")),
        traversal => {
          traversal
            .raw
            .property("permissions", Permissions.invokeFunction.name)
            .iterate()
          Success(())
        }
      )
      .noop
      .updateGraphVertices(
        "Add AttachmentHash vertices for observables with files",
        "Observable",
        traversal => {
          // Collects the names of ObservableType vertices flagged isAttachment; observables whose
          // dataType is one of these and that have no ObservableAttachmentHash edge yet are
          // selected. If no such type exists, the within list is empty and nothing matches.
          val datatypes = traversal.graph.V("ObservableType").unsafeHas("isAttachment", P.eq(true)).toSeq.map(_.getProperty[String]("name"))
          traversal.unsafeHas("dataType", P.within(datatypes: _*)).filter(_.not(_.out("ObservableAttachmentHash")))
        },
        traversal => {
          val observableLabel = StepLabel.identity[Vertex]
          val attachmentLabel = StepLabel.identity[Vertex]
          // Labels let each observable be paired with every attachment reached through
          // ObservableAttachment, giving one loop turn per pair.
          traversal
            .as(observableLabel)
            .out("ObservableAttachment")
            .as(attachmentLabel)
            .select((observableLabel, attachmentLabel))
            .foreach {
              case (observable, attachment) =>
                val hash        = attachment.getProperty[String]("attachmentId")
                // The attachment's attachmentId is used as the hash, and an existing
                // AttachmentHash vertex with the same data is reused, so observables with the same
                // file share one hash vertex.
                val queryVertex = traversal.graph.V("AttachmentHash").unsafeHas("data", hash)
                val attachmentHashVertex: Vertex = queryVertex.headOption() match {
                  case Some(attachmentHash) => attachmentHash
                  case None =>
                    // A new hash vertex takes its creation date and author from the observable
                    // that first needs it.
                    traversal.graph
                      .addVertex("AttachmentHash")
                      .setProperty("_label", "AttachmentHash")
                      .setProperty("_createdAt", observable.getProperty[java.util.Date]("_createdAt"))
                      .setProperty("_createdBy", observable.getProperty[String]("_createdBy"))
                      .setProperty("data", hash)
                }
                // The observable keeps a copy of the hash in its own attachmentId property as well
                // as the edge to the hash vertex.
                observable
                  .setProperty("attachmentId", hash, UMapping.string)
                observable
                  .addEdge("ObservableAttachmentHash", attachmentHashVertex)
            }
          Success(())
        }
      )
      .updateGraphVertices(
        "Split permissions",
        "Profile",
        update = traversal => {
        traversal
          .toIterator
          .foreach { profile =>
            // Each permission entry found in Permissions.setList is replaced by the permissions it
            // maps to. For example, an entry that maps to two sub-permissions is removed and both
            // are added. Set cardinality keeps a sub-permission that is already present from being
            // stored twice.
            profile
              .properties[String]("permissions")
              .asScala
              .map(perm => perm -> perm.value())
              .withFilter { case (_, permName) => Permissions.setList.contains(permName) }
              .foreach{ case (perm, permName) =>
                // The old entry is removed before the sub-permissions are added, so only the split
                // form stays.
                perm.remove()
                Permissions.setList
                  .get(permName).toList
                  .foreach(_.foreach { subPerm =>
                    profile.property(Cardinality.set, "permissions", subPerm.name)
                  })
              }
          }
          Success(())
        }
      )
      .updateGraphVertices(
        "Migrate CustomFields for Case",
        "Case",
        withoutCustomFields("Case"),
        migrateCustomFields(_, "Case")
      )
      .updateGraphVertices(
        "Migrate CustomFields for Alerts",
        "Alert",
        withoutCustomFields("Alert"),
        migrateCustomFields(_, "Alert")
      )
      .updateGraphVertices(
        "Migrate CustomFields for Case Template",
        "CaseTemplate",
        withoutCustomFields("CaseTemplate"),
        migrateCustomFields(_, "CaseTemplate")
      )
      .updateGraphVertices(
        "Add group in dashboard",
        "Dashboard",
        _.unsafeHasNot("group"),
        traversal => {
          // Dashboards without a group are put in the default group; later this group is part of
          // the filter for the jobs dashboard replacement.
          traversal.raw.property("group", "default").iterate()
          Success(())
        }
      )
      .updateGraphVertices(
        "Add info to Procedures",
        "Procedure",
        update = traversal => {
          // Each projected tuple is the procedure, the optional linked alert, the optional linked
          // case and the optional linked pattern.
          traversal
            .project(
              _.by
                .by(_.in("AlertProcedure").option)
                .by(_.in("CaseProcedure").option)
                .by(_.out("ProcedurePattern").option)
            )
            .foreach {
              // The patternId is copied from the pattern; relatedId takes the alert if there is
              // one and otherwise the case.
              case (procedure, alertOpt, caseOpt, Some(pattern)) =>
                procedure.setProperty("patternId", pattern.getProperty[String]("patternId"), UMapping.string)
                alertOpt.orElse(caseOpt).foreach { related =>
                  procedure.setProperty("relatedId", EntityId(related.id()), UMapping.entityId)
                }
                // An alert gives its single organisationId wrapped in a Set, while a case gives
                // its organisationIds set as it is.
                alertOpt
                  .map(alert => Set(alert.getProperty[EntityId]("organisationId")))
                  .orElse(caseOpt.map(_.getProperty[Set[EntityId]]("organisationIds")))
                  .foreach(orgIds => procedure.setProperty("organisationIds", orgIds, UMapping.set(UMapping.entityId)))
              // Procedures with no linked pattern are deleted rather than migrated.
              case (procedure, _, _, None) => procedure.remove()
            }
          Success(())
        }
      )
      .updateGraphVertices(
        "Replace job statistics dashboard (if not modified) with TTPs statistics dashboard",
        "Dashboard",
        _.unsafeHas("title", "Jobs statistics")
          .unsafeHas("group", "default")
          .unsafeHas(
            "definition",
            Json
              .parse(
                """{
                       |    "period": "last3Months",
                       |    "customPeriod": {
                       |      "fromDate": 1660773600000,
                       |      "toDate": 1668812399999
                       |    },
                       |    "items": [
                       |      {
                       |        "type": "container",
                       |        "items": [
                       |          {
                       |            "options": {
                       |              "stacked": false,
                       |              "customize": [],
                       |              "field": "_createdBy",
                       |              "names": {},
                       |              "query": {},
                       |              "filters": [],
                       |              "entity": "job",
                       |              "title": "Analysts triggering jobs",
                       |              "periodDateField": "_createdAt"
                       |            },
                       |            "id": "f7f7-9cde-a04b-ce5c-9ba1-b8ad5c8bb34a",
                       |            "type": "donut"
                       |          }
                       |        ]
                       |      }
                       |    ]
                       |  }""".stripMargin).toString()
          )
          .unsafeHasNot("_updatedAt"),
        traversal => {
          // Builds Dashboard from the bundled JSON. content is read first and definition is the
          // fallback, and the version is fixed at 1 through Reads.pure.
          implicit val dashboardReads: Reads[Dashboard] = (
            (__ \ "title").read[String] and
              (__ \ "group").read[String] and
              (__ \ "description").read[String] and
              (__ \ "content").read[JsObject].orElse((__ \ "definition").read[JsObject]) and
              Reads.pure(1)
            )(Dashboard.apply _)

          // Using closes the resource and returns a Try, which becomes the step's result. A
          // missing file or JSON that does not match the Reads becomes a Failure instead of an
          // exception.
          Using(Source.fromResource("dashboards/ttps-statistics.json")) { source =>
            val ttpsStatisticsDashboard: Dashboard = Json.parse(source.mkString).as[Dashboard]
            // Only dashboards that still have the default title and group, whose definition string
            // equals the re-serialised JSON above and that have no _updatedAt are selected here,
            // so user-modified dashboards are left unchanged.
            traversal
              .project(
                _.by
                  .by(
                    _.in("OrganisationDashboard")
                      .domainMap(_.getProperty[String]("name"))
                  )
              )
              .foreach { case (dashboard, orgName) =>
                // orgName comes from the name of the organisation linked through
                // OrganisationDashboard and is used only in this log line.
                logger.info(s"Replacing jobs statistics dashboard with TTPs statistics dashboard in organisation $orgName...")
                dashboard.setProperty("title", ttpsStatisticsDashboard.title, UMapping.string)
                dashboard.setProperty("group", ttpsStatisticsDashboard.group, UMapping.string)
                dashboard.setProperty("description", ttpsStatisticsDashboard.description, UMapping.string)
                dashboard.setProperty("version", ttpsStatisticsDashboard.version, UMapping.int)
                dashboard.setProperty("definition", ttpsStatisticsDashboard.definition, UMapping.jsObject)
                // The creation date is reset to the migration time because the dashboard's content
                // is replaced.
                dashboard.setProperty("_createdAt", new Date(), UMapping.javaDate)
              }
          }
        }
      )
      .updateGraphVertices(
        "Reset permissions for profile read-only",
        "Profile",
        _.unsafeHas("name", P.eq(Profile.readonly.name)),
        traversal => {
          // Every permission value on the read-only profile is removed, leaving it with none.
          traversal.raw.properties[String]("permissions").forEachRemaining(_.remove())
          Success(())
        }
      )

  /**
   * Selects entities not yet migrated, meaning they have no customFields property, that have at
   * least one outgoing edge to a per-model custom field value vertex.
   */
  private def withoutCustomFields(model: String): Traversal.Identity[Vertex] => Traversal.Identity[Vertex] =
    traversal => traversal.unsafeHasNot("customFields").filter(_.out(s"${model}CustomFieldValue"))

  /**
   * Moves custom field values from separate vertices into a customFields property embedded on the
   * entity, then deletes the value vertices.
   */
  private def migrateCustomFields(traversal: Traversal.Identity[Vertex], model: String): Try[Unit] = {
    // Types are looked up once for all entities. If two CustomField vertices share a name, toMap
    // keeps the last one.
    val customFieldTypesByName: Map[String, CustomFieldType] = traversal.graph
      .VV()
      .unsafeHas("_label", P.eq("CustomField"))
      .toSeq
      .map(v => v.getProperty[String]("name") -> v.getProperty[CustomFieldType]("type"))
      .toMap
    // Any exception raised while iterating is captured as a Failure for this step.
    Try(
      traversal
        .project(
          _.by
            .by(_.out(s"${model}CustomFieldValue").fold)
        )
        .foreach { case (entity, customFieldsVertices) =>
          // A value whose custom field no longer exists gives an empty option, so it is logged and
          // left out of the list.
          val entityCustomFields = customFieldsVertices.flatMap { customFieldsVertex =>
            for {
              name <- List(customFieldsVertex.getProperty[String]("name"))
              tpe <- customFieldTypesByName
                .get(name)
                .orElse {
                  logger.warn(s"Unable to set customField $name to $model ~${entity.id()}: customField not found (was deleted)")
                  None
                }
            } yield CustomFieldValue(
              name,
              tpe,
              customFieldsVertex.getProperty[Option[Int]]("order"),
              customFieldsVertex.getProperty[Option[String]]("stringValue"),
              customFieldsVertex.getProperty[Option[Boolean]]("booleanValue"),
              customFieldsVertex.getProperty[Option[Int]]("integerValue"),
              customFieldsVertex.getProperty[Option[Double]]("floatValue"),
              customFieldsVertex.getProperty[Option[Date]]("dateValue")
            )
          }
          // The embedded list is written before the vertices are removed; values dropped above are
          // still deleted with their vertices.
          entity.setProperty("customFields", entityCustomFields, UMapping.seq(CustomFieldValue.mapping))
          customFieldsVertices.foreach(_.remove())
        }
    )
  }
}
