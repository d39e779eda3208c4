package org.cyvetra.thehive.connector.misp.services

import org.cyvetra.misp.dto.{Attribute, Event}
import org.cyvetra.scalligraph.auth.AuthContext
import org.cyvetra.scalligraph.models.Entity
import org.cyvetra.scalligraph.traversal.Graph
import org.cyvetra.scalligraph.RichSeq
import org.cyvetra.thehive.dto.{Pap, Severity}
import org.cyvetra.thehive.models._
import org.cyvetra.thehive.services.CaseSrv

import scala.util.Try

/** Creates cases from MISP events: the event becomes the case, its attributes the observables */
class MispImportSrv(caseSrv: CaseSrv) {

  /** TLP of the "tlp:…" tag of the event (amber if none) */
  def tlp(event: Event): Int =
    event
      .tags
      .map(_.name.toLowerCase)
      .collectFirst {
        case "tlp:white" | "tlp:clear" => 0
        case "tlp:green"               => 1
        case "tlp:amber"               => 2
        case "tlp:red"                 => 3
      }
      .getOrElse(2)

  /** Severity from the MISP threat level: 1 high → 3, 3 low → 1, medium or undefined → 2 */
  def severity(event: Event): Int =
    event.threatLevel match {
      case 1 => Severity.High.value
      case 3 => Severity.Low.value
      case _ => Severity.Medium.value
    }

  /**
   * The observable type of a MISP attribute type; a composite type ("ip-dst|port") and its value
   * are read by their first part. File attributes (attachment, malware-sample) carry no data here: None.
   */
  def observable(attribute: Attribute, tlp: Int): Option[(Observable, String)] = {
    val attributeType = attribute.`type`.takeWhile(_ != '|')
    val data          = attribute.value.takeWhile(_ != '|')
    val dataType = attributeType match {
      case "ip-src" | "ip-dst"                                                      => Some("ip")
      case "domain" | "hostname" | "url" | "filename" | "regkey" | "user-agent" | "AS" =>
        Some(Map("regkey" -> "registry", "AS" -> "autonomous-system").getOrElse(attributeType, attributeType))
      case "md5" | "sha1" | "sha256" | "sha512" | "ssdeep" | "imphash"            => Some("hash")
      case "email" | "email-src" | "email-dst"                                     => Some("mail")
      case "email-subject"                                                          => Some("mail-subject")
      case "attachment" | "malware-sample"                                          => None
      case _                                                                        => Some("other")
    }
    dataType.map { t =>
      Observable(
        message = attribute.comment,
        tlp = tlp,
        pap = Pap.Amber.value,
        ioc = attribute.toIds,
        sighted = false,
        ignoreSimilarity = None,
        isZip = false,
        dataType = t,
        tags = s"misp:category=${attribute.category}" +: s"misp:type=${attribute.`type`}" +: attribute.tags.map(_.name)
      ) -> data
    }
  }

  /** The case of the event in the current organisation (tasks and pages as CaseSrv.create does), with one observable per distinct attribute */
  def createCaseFromEvent(
      event: Event,
      assignee: Option[User with Entity],
      caseTemplate: Option[RichCaseTemplate],
      tasks: Option[Seq[Task]],
      pages: Option[Seq[Page]],
      customFields: Seq[CustomFieldValue],
      sharingParameters: Map[String, SharingParameter],
      taskRule: Option[String],
      observableRule: Option[String]
  )(implicit graph: Graph, authContext: AuthContext): Try[(RichCase, Seq[RichObservable])] = {
    val caseTlp = tlp(event)
    val caze = Case(
      title = s"#${event.id} ${event.info.trim}",
      description = s"Imported from MISP event #${event.id}",
      severity = severity(event),
      startDate = event.date,
      endDate = None,
      flag = false,
      tlp = caseTlp,
      pap = Pap.Amber.value,
      status = CaseStatus.new_.value,
      summary = None,
      tags = event.tags.map(_.name),
      assignee = None,
      customFields = customFields
    )
    for {
      richCase <- caseSrv.create(caze, assignee, caseTemplate, tasks, pages, sharingParameters, taskRule, observableRule)
      observables <- event
        .attributes
        .flatMap(observable(_, caseTlp))
        .distinctBy { case (o, data) => (o.dataType, data) }
        .toTry { case (o, data) => caseSrv.createObservable(richCase.`case`, o, data) }
    } yield richCase -> observables
  }
}
