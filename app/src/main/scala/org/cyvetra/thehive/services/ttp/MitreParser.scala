/*
 * Turns a MITRE ATT&CK JSON bundle into model objects. `parseFileContent` streams each entry of
 * the top-level `objects` array and decodes it with `MitreDocument.reads`, which merges fields
 * from `external_references` with the document's own fields and fills defaults. Callers then pick
 * documents with `isPattern` or `isTactic` and convert them with `toPattern` or `toTactic`.
 * Matrices are only recognised, and nothing here converts them.
 */
package org.cyvetra.thehive.services.ttp

import org.apache.pekko.stream.connectors.json.scaladsl.JsonReader
import org.apache.pekko.stream.scaladsl.Flow
import org.apache.pekko.util.ByteString
import org.cyvetra.scalligraph.utils.JsonOps.JsValueOpsDefs
import org.cyvetra.thehive.models.{Pattern, Tactic}
import org.cyvetra.thehive.services.TheHiveOpsNoDeps
import play.api.libs.json.{Json, Reads}

object MitreParser extends TheHiveOpsNoDeps {

  /**
   * Parses the content of a MITRE knowledge base file (JSON format) and produce MitreDocument instances
   * @return Flow of ByteString => Flow of MitreDocument
   */
  def parseFileContent: Flow[ByteString, MitreDocument, _] =
    // `JsonReader.select` emits each array element as its own ByteString, so the whole file is
    // never held as one JSON tree. `as` throws `JsResultException` on a document that fails
    // validation, which fails the stream.
    Flow[ByteString]
      .via(JsonReader.select("$.objects[*]"))
      .map(byteString => Json.parse(byteString.utf8String).as[MitreDocument])

  /**
   * The fields are already normalised by `reads`: missing sequences are empty, missing flags are
   * false, and missing `external_id`, `name`, `url` and `type` are empty strings.
   */
  case class MitreDocument(
      id: String,
      external_id: String,
      name: String,
      description: Option[String],
      kill_chain_phases: Seq[MitreKillChainPhase],
      url: String,
      `type`: String,
      capec_id: Option[String],
      capec_url: Option[String],
      revoked: Boolean,
      x_mitre_data_sources: Seq[String],
      x_mitre_defense_bypassed: Seq[String],
      x_mitre_detection: Option[String],
      x_mitre_is_subtechnique: Boolean,
      x_mitre_permissions_required: Seq[String],
      x_mitre_platforms: Seq[String],
      x_mitre_remote_support: Boolean,
      x_mitre_system_requirements: Seq[String],
      x_mitre_version: Option[String],
      x_mitre_shortname: Option[String],
      tactic_refs: Option[Seq[String]]
  ) {
    /**
     * These are exact matches on `type`, so at most one of the three predicates holds for a
     * document.
     */
    def isPattern: Boolean = `type` == "attack-pattern"
    def isTactic: Boolean  = `type` == "x-mitre-tactic"
    def isMatrix: Boolean  = `type` == "x-mitre-matrix"

    def toPattern: Pattern = {
      // This throws `AssertionError` for any other type, so callers must filter with `isPattern`
      // first. `id`, `x_mitre_is_subtechnique`, `x_mitre_shortname` and `tactic_refs` are not
      // passed to `Pattern`.
      assert(isPattern, s"document is not a pattern (type=${`type`}")

      // tactics are the phase names of the kill chain phases
      Pattern(
        external_id,
        name,
        description,
        kill_chain_phases.map(_.phase_name).toSet,
        url,
        `type`,
        capec_id,
        capec_url,
        revoked,
        x_mitre_data_sources,
        x_mitre_defense_bypassed,
        x_mitre_detection,
        x_mitre_permissions_required,
        x_mitre_platforms,
        x_mitre_remote_support,
        x_mitre_system_requirements,
        x_mitre_version
      )
    }

    def toTactic: Tactic = {
      // This has the same guard as `toPattern`, but it checks for the tactic type.
      assert(isTactic, s"document is not a tactic (type=${`type`}")
      Tactic(
        external_id,
        name,
        description,
        x_mitre_shortname.getOrElse(name.replace(' ', '_').toLowerCase),
        url,
        None
      )
    }
  }

  object MitreDocument {
    /**
     * Only `id` is required, and a missing `id` fails the whole document. The other keys may be
     * absent, but a key that is present with the wrong JSON type still fails the document.
     */
    implicit val reads: Reads[MitreDocument] = Reads[MitreDocument](json =>
      for {
        id            <- json.at("id").validate[String]
        // If any reference lacks `source_name`, the list fails to read and the whole document is
        // rejected.
        optReferences <- json.at("external_references").validateOpt[Seq[MitreReference]]
        references     = optReferences.getOrElse(Nil)
        // `find` keeps only the first matching reference, even if several carry the source name.
        mitreReference = references.find(ref => isSourceNameMitre(ref.source_name))
        capecReference = references.find(ref => isSourceNameCapec(ref.source_name))
        external_id       <- json.at("external_id").validateOpt[String]
        url               <- json.at("url").validateOpt[String]
        name              <- json.at("name").validateOpt[String]
        description       <- json.at("description").validateOpt[String]
        kill_chain_phases <- json.at("kill_chain_phases").validateOpt[Seq[MitreKillChainPhase]]
        documentType      <- json.at("type").validateOpt[String]
        capecId           <- json.at("capec_id").validateOpt[String]
        capecUrl          <- json.at("capec_url").validateOpt[String]
        revoked           <- json.at("revoked").validateOpt[Boolean]
        data_sources      <- json.at("x_mitre_data_sources").validateOpt[Seq[String]]
        defense_bypassed  <- json.at("x_mitre_defense_bypassed").validateOpt[Seq[String]]
        detection         <- json.at("x_mitre_detection").validateOpt[String]
        is_subtechnique   <- json.at("x_mitre_is_subtechnique").validateOpt[Boolean]
        permission_req    <- json.at("x_mitre_permissions_required").validateOpt[Seq[String]]
        platforms         <- json.at("x_mitre_platforms").validateOpt[Seq[String]]
        remote_support    <- json.at("x_mitre_remote_support").validateOpt[Boolean]
        system_req        <- json.at("x_mitre_system_requirements").validateOpt[Seq[String]]
        version           <- json.at("x_mitre_version").validateOpt[String]
        shortname         <- json.at("x_mitre_shortname").validateOpt[String]
        tactic_refs       <- json.at("tactic_refs").validateOpt[Seq[String]]
      } yield MitreDocument(
        id,
        mitreReference.flatMap(_.external_id).orElse(external_id).getOrElse(""),
        name.getOrElse(""),
        description,
        kill_chain_phases.getOrElse(Nil),
        mitreReference.flatMap(_.url).orElse(url).getOrElse(""),
        documentType.getOrElse(""),
        capecReference.flatMap(_.external_id).orElse(capecId),
        capecReference.flatMap(_.url).orElse(capecUrl),
        revoked.getOrElse(false),
        data_sources.getOrElse(Nil),
        defense_bypassed.getOrElse(Nil),
        detection,
        is_subtechnique.getOrElse(false),
        permission_req.getOrElse(Nil),
        platforms.getOrElse(Nil),
        remote_support.getOrElse(false),
        system_req.getOrElse(Nil),
        version,
        shortname,
        tactic_refs
      )
    )

    /**
     * Determines if source_name field in external_reference field refers to mitre
     * @param reference The reference to check
     * @return True if mitre reference
     */
    private def isSourceNameMitre(reference: String): Boolean =
      // Both the enterprise and the mobile ATT&CK source names count as MITRE references.
      reference match {
        case "mitre-attack" | "mitre-mobile-attack" => true
        case _                                      => false
      }

    /**
     * Determines if source_name field in external_reference field refers to capec
     * @param reference The reference to check
     * @return True if capec reference
     */
    private def isSourceNameCapec(reference: String): Boolean =
      reference match {
        case "capec" => true
        case _       => false
      }
  }

  case class MitreReference(
      source_name: String,
      external_id: Option[String],
      url: Option[String]
  )

  object MitreReference {
    /**
     * `source_name` is mandatory, while a missing `external_id` or `url` becomes None.
     */
    implicit val reads: Reads[MitreReference] = Reads[MitreReference](json =>
      for {
        sourceName <- json.at("source_name").validate[String]
        externalId <- json.at("external_id").validateOpt[String]
        url        <- json.at("url").validateOpt[String]
      } yield MitreReference(sourceName, externalId, url)
    )
  }

  case class MitreKillChainPhase(
      kill_chain_name: String,
      phase_name: String
  )

  object MitreKillChainPhase {
    /**
     * The macro-derived reader requires both fields as strings, so a phase missing either one
     * fails the enclosing document.
     */
    implicit val reads: Reads[MitreKillChainPhase] = Json.reads[MitreKillChainPhase]
  }
}
