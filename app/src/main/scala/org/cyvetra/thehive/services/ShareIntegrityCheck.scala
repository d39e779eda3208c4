/*
 * Scans every share vertex with its optional profile, case and organisation, and repairs each
 * inconsistency it finds. A share lacking a profile gets a default profile linked; a share lacking
 * a case or an organisation is removed. Each repair yields a one-entry map keyed by its kind, and
 * the maps are merged into one report.
 */
package org.cyvetra.thehive.services

import org.apache.tinkerpop.gremlin.process.traversal.P
import org.cyvetra.scalligraph.auth.AuthContext
import org.cyvetra.scalligraph.models.Database
import org.cyvetra.scalligraph.services.GlobalCheck
import org.cyvetra.scalligraph.traversal.{Graph, Traversal}
import org.cyvetra.thehive.models.{Profile, Share, ShareProfile}

import scala.util.Try

class ShareIntegrityCheck(
    override val db: Database,
    override val service: ShareSrv,
    profileSrv: ProfileSrv
) extends GlobalCheck[Share]
    with TheHiveOpsNoDeps {

  /**
   * Runs the check as the system user instead of the caller.
   */
  override def withAuthContext[A](body: AuthContext => Try[A]): Try[A] =
    LocalUserSrv.systemAuthContext(body)

  object Keys {
    val SHARE_WITHOUT_PROFILES     = "sharesWithoutProfiles"
    val SHARE_WITHOUT_CASE         = "shareWithoutCase"
    val SHARE_WITHOUT_ORGANISATION = "shareWithoutOrganisation"
  }

  /**
   * The projection gives each share as a tuple whose three links are Options, so a missing edge
   * shows up as None.
   */
  override def globalCheck(traversal: Traversal.V[Share])(implicit graph: Graph, authContext: AuthContext): Map[String, Long] =
    traversal
      .project(
        _.by
          .by(_.profile.option)
          .by(_.case_.option)
          .by(_.organisation.option)
      )
      .toIterator
      .map {
        case (share, profile, caze, org) =>
          // Repairs the share for the given key and reports the number of fixes
          def process(key: String): Map[String, Long] = {
            val result = key match {
              case Keys.SHARE_WITHOUT_PROFILES if profile.isEmpty =>
                // Owners get the org-admin profile, other shares read-only.
                val profileName = if (share.owner) Profile.orgAdmin.name else Profile.readonly.name
                val defaultProfile =
                  profileSrv
                    .startTraversal
                    .has(_.name, P.eq(profileName))
                    .head
                service.shareProfileSrv.create(ShareProfile(), share, defaultProfile)
                Some(1L)
              case Keys.SHARE_WITHOUT_CASE if caze.isEmpty =>
                // A share without a case is deleted outright.
                service.get(share).remove()
                Some(1L)
              case Keys.SHARE_WITHOUT_ORGANISATION if org.isEmpty =>
                service.get(share).remove()
                Some(1L)
              case _ =>
                None
            }
            // None gives an empty map, and Some(1) gives, for example, Map("shareWithoutCase" ->
            // 1).
            result.fold[Map[String, Long]](Map.empty)(count => Map(key -> count))
          }

          process(Keys.SHARE_WITHOUT_PROFILES) <+>
            process(Keys.SHARE_WITHOUT_CASE) <+>
            process(Keys.SHARE_WITHOUT_ORGANISATION)
      }
      .reduceOption(_ <+> _)
      .getOrElse(Map.empty)
}
