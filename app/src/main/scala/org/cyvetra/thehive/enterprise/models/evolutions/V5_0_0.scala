/*
 * Builds the data migrations for this graph schema release as functions that take an Operations
 * chain and return it with named steps appended. evolutionV5_0_0 adds missing properties and
 * permissions and creates the AlertStatus and CaseStatus vertices that its later steps link alerts
 * and cases to. It also moves license data to a new property and computes detection-time figures
 * for alerts and cases. The smaller functions set graph variables that flag reimports or grant a
 * permission to admin profiles. Steps run in the order chained, so each status-creation step must
 * come before the step that links to those statuses.
 */
package org.cyvetra.thehive.enterprise.models.evolutions

import org.apache.tinkerpop.gremlin.process.traversal.P
import org.apache.tinkerpop.gremlin.structure.Vertex
import org.cyvetra.scalligraph.EntityId
import org.cyvetra.scalligraph.janus.JanusDatabase
import org.cyvetra.scalligraph.models._
import org.cyvetra.scalligraph.services._
import org.cyvetra.scalligraph.traversal.{Traversal, TraversalOps}
import org.cyvetra.thehive.connector.cortex.services.CortexDataImportActor
import org.cyvetra.thehive.dto.Pap
import org.cyvetra.thehive.models._
import org.cyvetra.thehive.services.ttp.PatternImportActor

import java.util.Date
import scala.util.Success

trait V5_0_0 extends TraversalOps with ElementOps {

  /**
   * Most steps select only vertices that still lack the property being written, so vertices
   * already migrated are left alone. The Profile steps select by name alone.
   */
  def evolutionV5_0_0: Operations => Operations = {
    // Steps that go through traversal.raw end with iterate(), which runs the Gremlin traversal;
    // without it no property would be written.
    _.updateGraphVertices(
      "Add default group to custom field",
      "CustomField",
      _.unsafeHasNot("group"),
      traversal =>
        Success(traversal.foreach(_.property("group", "default")))
    ).updateGraphVertices(
        "Add manageComment permission to org-admin and analyst profiles",
        "Profile",
        _.unsafeHas("name", P.within("org-admin", "analyst")),
        traversal => Success(traversal.raw.property("permissions", "manageComment").iterate())
      )
      .updateGraphVertices(
        "Add type to user",
        "User",
        _.unsafeHasNot("type"),
        traversal => Success(traversal.raw.property("type", "Normal").iterate())
      )
      .updateGraphVertices(
        "Add lock to organisation",
        "Organisation",
        _.unsafeHasNot("locked"),
        traversal => Success(traversal.raw.property("locked", false).iterate())
      )
      .updateGraphVertices(
        "Add manageKnowledgeBase permission to org-admin and analyst profiles",
        "Profile",
        _.unsafeHas("name", P.within("org-admin", "analyst")),
        traversal => Success(traversal.raw.property("permissions", "manageKnowledgeBase").iterate())
      )
      .updateGraphVertices(
        "Add pap and ignoreSimilarity to observables (1)",
        "Observable",
        _.unsafeHasNot("pap"),
        traversal => Success(addPapAndIgnoreSimilarity(traversal))
      )
      .updateGraphVertices(
        "Add version to dashboard",
        "Dashboard",
        _.unsafeHasNot("version"),
        traversal => Success(traversal.raw.property("version", 0).iterate())
      )
      .updateGraphVertices(
        "Add manageCustomEvent to org-admin and analyst profiles",
        "Profile",
        _.unsafeHas("name", P.within("org-admin", "analyst")),
        traversal => Success(traversal.raw.property("permissions", "manageCustomEvent").iterate())
      )
      .updateGraphVertices(
        "Add pap and ignoreSimilarity to observables (2)",
        "Observable",
        _.unsafeHasNot("ignoreSimilarity"),
        traversal => Success(addPapAndIgnoreSimilarity(traversal))
      )
      .dbOperation[Database]("Add AlertStatus initialValues") { db =>
        TheHiveSchemaDefinition.withAuthContext { implicit authContext =>
          db.tryTransaction { implicit graph =>
            // Collects the value of each existing AlertStatus vertex so that only missing initial
            // statuses are created and no value gets a second vertex.
            val created = db.labelFilter("AlertStatus")(graph.VV()).property[String]("value").toSet
            val missing = AlertStatus.initialValues.filterNot(s => created.contains(s.value))
            missing.foreach { status =>
              db.createVertex(graph, authContext, implicitly[Model.Vertex[AlertStatus]], status)
              ()
            }
            Success(())
          }
        }
      }
      .updateGraphVertices(
        "Add alert status link",
        "Alert",
        _.unsafeHasNot("stage"),
        traversal => {
          // Maps each status value to one vertex, taking the first when several share a value. It
          // reads the vertices created by the previous step; a status with no matching vertex
          // still gets its status and stage properties but no edge.
          val alertStatusMap = traversal.graph.V("AlertStatus").toSeq.groupBy(_.getProperty[String]("value")).view.mapValues(_.head).toMap
          traversal.foreach { vertex =>
            val caseId = vertex.getProperty[EntityId]("caseId")
            val read   = vertex.getProperty[Boolean]("read")
            // an alert already linked to a case is considered imported
            val status =
              // A linked case wins over the read flag. caseId set means imported; caseId empty
              // with read true means ignored; otherwise the alert is new.
              if (caseId != EntityId.empty) AlertStatus.imported
              else if (read) AlertStatus.ignored
              else AlertStatus.new_
            vertex.property("status", status.value)
            vertex.property("stage", status.stage)
            alertStatusMap.get(status.value).foreach(statusVertex => vertex.addEdge("AlertAlertStatus", statusVertex))
          }
          Success(())
        }
      )
      .dbOperation[Database]("Add CaseStatus initialValues") { db =>
        TheHiveSchemaDefinition.withAuthContext { implicit authContext =>
          db.tryTransaction { implicit graph =>
            // Same check for duplicates as the alert statuses, reading CaseStatus vertices by
            // label through graph.V.
            val created = graph.V("CaseStatus").property[String]("value").toSet
            val missing = CaseStatus.initialValues.filterNot(s => created.contains(s.value))
            missing.foreach { status =>
              db.createVertex(graph, authContext, implicitly[Model.Vertex[CaseStatus]], status)
              ()
            }
            Success(())
          }
        }
      }
      .updateGraphVertices(
        "Add case status link",
        "Case",
        _.unsafeHasNot("stage"),
        traversal => {
          val caseStatusMap = traversal.graph.V("CaseStatus").toSeq.groupBy(_.getProperty[String]("value")).view.mapValues(_.head).toMap
          traversal.foreach { vertex =>
            val oldStatus        = vertex.getProperty[String]("status")
            val resolutionStatus = vertex.getProperty[Option[String]]("resolutionStatus")
            // Open always maps to inProgress and Duplicated to duplicated. Resolved is refined by
            // resolutionStatus, so (Resolved, None) gives indeterminate and (Resolved,
            // Some("FalsePositive")) gives falsePositive. Any other pair, such as an unknown
            // status or resolution, falls to other.
            val status = (oldStatus, resolutionStatus) match {
              case ("Open", _)                         => CaseStatus.inProgress
              case ("Duplicated", _)                   => CaseStatus.duplicated
              case ("Resolved", None)                  => CaseStatus.indeterminate
              case ("Resolved", Some("Indeterminate")) => CaseStatus.indeterminate
              case ("Resolved", Some("FalsePositive")) => CaseStatus.falsePositive
              case ("Resolved", Some("TruePositive"))  => CaseStatus.truePositive
              case ("Resolved", Some("Other"))         => CaseStatus.other
              case ("Resolved", Some("Duplicated"))    => CaseStatus.duplicated
              case _                                   => CaseStatus.other
            }
            vertex.property("status", status.value)
            vertex.property("stage", status.stage)
            // The edge to the status vertex is added only when the map holds that status value.
            caseStatusMap.get(status.value).foreach(statusVertex => vertex.addEdge("CaseCaseStatus", statusVertex))
          }
          Success(())
        }
      )
      .updateGraphVertices(
        "Use dedicated field for license data",
        "LicenseData",
        _.unsafeHas("data"),
        traversal =>
          Success(
            traversal.foreach { vertex =>
              // Copies the string to license before removing data. Because the filter picks only
              // vertices that still have data, a vertex done once is not selected again.
              val licenseData = vertex.getProperty[String]("data")
              vertex.setProperty("license", licenseData)
              vertex.property("data").remove()
            }
          )
      )
      .noop
      .updateGraphVertices(
        "Add KPI in alerts",
        "Alert",
        _.unsafeHasNot("newDate"),
        traversal => {
          traversal.foreach { a =>
            val createdAt = a.getProperty[Date]("_createdAt")
            a.setProperty("newDate", createdAt)
            // Time to detect is the gap in milliseconds from the alert date to its creation,
            // floored at zero. Date 10:00 and creation 10:05 give 300000; a date later than
            // creation gives 0.
            a.setProperty("timeToDetect", Math.max(0, createdAt.getTime() - a.getProperty[Date]("date").getTime()))
          }
          Success(())
        }
      )
      .updateGraphVertices(
        "Add KPI in cases",
        "Case",
        _.unsafeHasNot("newDate"),
        traversal => {
          // Pairs each case with the alert on an incoming AlertCase edge, if there is one.
          traversal
            .project(_.by.by(_.in("AlertCase").option))
            .foreach {
              case (caseVertex, alertOpt) =>
                val createdAt = caseVertex.getProperty[Date]("_createdAt")
                caseVertex.setProperty("newDate", createdAt)
                alertOpt match {
                  case Some(a) =>
                    caseVertex.setProperty("alertDate", a.getProperty[Date]("date"))
                    caseVertex.setProperty("alertNewDate", a.getProperty[Date]("_createdAt"))
                    // Takes the alert's own timeToDetect, as set by the alert step chained before
                    // this one.
                    caseVertex.setProperty("timeToDetect", a.getProperty[Long]("timeToDetect"))
                  case None =>
                    // With no alert, the time is measured from the case startDate to its creation,
                    // floored at zero like the alert figure.
                    caseVertex.setProperty("timeToDetect", Math.max(0, createdAt.getTime() - caseVertex.getProperty[Date]("startDate").getTime()))
                }
            }
          Success(())
        }
      )
      .noop
  }

  /**
   * Sets the graph variable under PatternImportActor's key to true, the flag this step's
   * description calls setting patterns to reimport.
   */
  def evolutionV5_0_4: Operations => Operations =
    _.dbOperation[JanusDatabase]("Set Pattern to reimport") { db =>
      db.tryTransaction { graph =>
        graph.variables().set(PatternImportActor.variableKey, true)
        Success(())
      }
    }

  /**
   * Grants manageKnowledgeBase to profiles named exactly admin, which the 5.0.0 step for org-admin
   * and analyst did not select.
   */
  def evolutionsV5_0_13: Operations => Operations =
    _.updateGraphVertices(
      "Add manageKnowledgeBase permission to admin profiles",
      "Profile",
      _.unsafeHas("name", P.eq("admin")),
      traversal => Success(traversal.raw.property("permissions", "manageKnowledgeBase").iterate())
    )

  /**
   * Sets the graph variable under CortexDataImportActor's key to true, flagging report templates
   * for reimport as the step name says.
   */
  def evolutionV5_0_18: Operations => Operations =
    _.dbOperation[JanusDatabase]("Set report templates to reimport") { db =>
      db.tryTransaction { graph =>
        graph.variables().set(CortexDataImportActor.variableKey, true)
        Success(())
      }
    }

  /**
   * Serves both observable steps. It checks pap and ignoreSimilarity separately, so a vertex
   * picked by both steps keeps the values already written.
   */
  def addPapAndIgnoreSimilarity(traversal: Traversal.Identity[Vertex]): Unit =
    // Projects each observable into a triple: the observable, the case reached through
    // ShareObservable then ShareCase, and the alert on an incoming AlertObservable edge.
    traversal
      .project(
        _.by
          .by(_.in("ShareObservable").out("ShareCase").option)
          .by(_.in("AlertObservable").option)
      )
      .foreach {
        case (observable, caseOpt, alertOpt) =>
          if (!observable.property("pap").isPresent()) {
            // The case's pap comes first, then the alert's, then Amber. An observable shared into
            // a case with pap 3 gets 3 even when an alert is also linked.
            val pap = caseOpt
              .orElse(alertOpt)
              .map(_.getProperty[Int]("pap"))
              .getOrElse(Pap.Amber.value)
            observable.setProperty("pap", pap)
          }
          // Defaults to false only when the property is absent, so an existing true is kept.
          if (!observable.property("ignoreSimilarity").isPresent())
            observable.setProperty("ignoreSimilarity", false)
      }
}
