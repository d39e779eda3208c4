/*
 * Creates and deletes permission profiles and keeps their names unique: create refuses a taken
 * name, and ProfileIntegrityCheck applies the library's duplicate check to profiles. Deletion is
 * refused for profiles that are not editable, and for profiles still reached by a role or a share.
 * Otherwise the audit is written first and the vertex is then removed through VertexSrv.
 */
package org.cyvetra.thehive.services

import org.apache.pekko.actor.typed.ActorRef
import org.cyvetra.scalligraph.auth.AuthContext
import org.cyvetra.scalligraph.models.{Database, Entity}
import org.cyvetra.scalligraph.services.{DedupCheck, VertexSrv}
import org.cyvetra.scalligraph.traversal.{Graph, Traversal}
import org.cyvetra.scalligraph.{BadRequestError, CreateError}
import org.cyvetra.thehive.models.Profile
import org.cyvetra.thehive.services.audits.AuditSrv
import play.api.cache.SyncCacheApi
import play.api.libs.json.Json

import scala.util.{Failure, Try}

/**
 * integrityCheckActor is by-name, so the actor is resolved only when create sends to it.
 */
class ProfileSrv(auditSrv: AuditSrv, integrityCheckActor: => ActorRef[IntegrityCheck.Request]) extends VertexSrv[Profile] with TheHiveOpsNoDeps {
  override def getByName(name: String)(implicit graph: Graph): Traversal.V[Profile] = startTraversal.getByName(name)

  def create(profile: Profile)(implicit graph: Graph, authContext: AuthContext): Try[Profile with Entity] =
    if (startTraversal.getByName(profile.name).exists()) Failure(CreateError(s"Profile ${profile.name} already exists"))
    else
      for {
        created <- createEntity(profile)
        _       <- auditSrv.profile.create(created, Json.obj("name" -> created.name, "permissions" -> created.permissions))
      } yield {
        // The integrity check is notified only after both the vertex and its audit exist.
        integrityCheckActor ! IntegrityCheck.EntityAdded("Profile")
        created
      }

  /** The profiles of the initial data can't be deleted, nor those still given to a user or a share */
  override def delete(profile: Profile with Entity)(implicit graph: Graph, authContext: AuthContext): Try[Boolean] =
    if (!profile.isEditable) Failure(BadRequestError(s"Profile ${profile.name} can't be deleted"))
    else if (get(profile).roles.exists() || get(profile).shares.exists()) Failure(BadRequestError(s"Profile ${profile.name} is used"))
    else auditSrv.profile.delete(profile, profile).flatMap(_ => super.delete(profile))
}

class ProfileIntegrityCheck(override val db: Database, override val service: ProfileSrv, override val cache: SyncCacheApi) extends DedupCheck[Profile]
