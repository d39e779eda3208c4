/*
 * Manages profiles, the named permission sets a user holds in an organisation, and exposes them to
 * the query API with no visibility filter and no enrichment. Creation and update check each
 * permission name against Permissions before writing anything. Update also limits which profiles
 * may change and which may be renamed, keeps profile names unique, and records the change with the
 * audit service. Delete passes the resolved profile to profileSrv.delete.
 */
package org.cyvetra.thehive.controllers.v1

import org.cyvetra.scalligraph.controllers.{ActionWrapper, AuthCallableAction, BaseCtrl}
import org.cyvetra.scalligraph.models.{Database, Entity}
import org.cyvetra.scalligraph.query.{ParamQuery, PublicProperties, Query, RangeQuery}
import org.cyvetra.scalligraph.traversal.Traversal
import org.cyvetra.scalligraph.{BadRequestError, EntityIdOrName, EntityIdOrNameQueryParam}
import org.cyvetra.thehive.CapabilityEndpoint
import org.cyvetra.thehive.controllers.v1.Conversion._
import org.cyvetra.thehive.dto.Permissions
import org.cyvetra.thehive.dto.v1.{InputCreateProfile, InputUpdateProfile, OutputProfile}
import org.cyvetra.thehive.endpoints.v1.ProfileEndpoints
import org.cyvetra.thehive.models.Profile
import org.cyvetra.thehive.services.audits.AuditSrv
import org.cyvetra.thehive.services.{ProfileSrv, TheHiveOpsNoDeps}
import play.api.libs.json.Json

import scala.util.{Failure, Success, Try}

/** The profiles: the permissions that a user has in an organisation */
class ProfileCtrl(withEndpoint: CapabilityEndpoint, properties: Properties, db: Database, profileSrv: ProfileSrv, auditSrv: AuditSrv)
    extends BaseCtrl
    with QueryableCtrl
    with TheHiveOpsNoDeps {

  /**
   * Lazy so that the action vals declared below exist when the Seq is built.
   */
  override lazy val actions: Seq[ActionWrapper[_, _]] = Seq(create, get, update, delete)

  override val entityName: String  = "profile"
  override val initialQuery: Query = Query.init[Traversal.V[Profile]]("listProfile", (graph, _) => profileSrv.startTraversal(graph))
  /**
   * Pages hold the profile entities themselves; the total is counted only when extraData contains
   * "total".
   */
  override def pageQuery: ParamQuery[_] =
    Query.page[OutputParam, Traversal.V[Profile]] {
      case OutputParam(from, to, extraData) =>
        RangeQuery[Traversal.V[Profile]](from, to, extraData.contains("total"))((traversal: Traversal.V[Profile], _) => traversal)
    }
  override val outputQuery: Query = Query.output[Profile with Entity]
  override val getQuery: ParamQuery[EntityIdOrNameQueryParam] = Query.initWithParam[EntityIdOrNameQueryParam, Traversal.V[Profile]](
    "getProfile",
    (param, graph, _) => profileSrv.get(param.idOrName)(graph)
  )
  override val publicProperties: PublicProperties = properties.profile

  /** The permissions must all be known */
  private def checkPermissions(permissions: Set[String]): Try[Set[String]] =
    // A name for which Permissions(_) is empty counts as unknown. Example: {"manageCase", "foo"}
    // fails with "Unknown permissions: foo", and an empty set passes.
    permissions.filter(Permissions(_).isEmpty) match {
      case unknown if unknown.isEmpty => Success(permissions)
      case unknown                    => Failure(BadRequestError(s"Unknown permissions: ${unknown.mkString(", ")}"))
    }

  val create: AuthCallableAction[InputCreateProfile, OutputProfile] =
    withEndpoint(ProfileEndpoints.create)
      .authTransaction(db) { implicit request => implicit graph =>
        // The input is converted first, so the permissions are checked on the profile that will be
        // stored.
        val profile = request.body.toProfile
        for {
          _       <- checkPermissions(profile.permissions)
          created <- profileSrv.create(profile)
        } yield created.toOutput
      }

  val get: AuthCallableAction[EntityIdOrName, OutputProfile] =
    withEndpoint(ProfileEndpoints.get)
      .authRoTransaction(db) { request => implicit graph =>
        profileSrv.getOrFail(request.body).map(_.toOutput)
      }

  /** The profiles of the initial data can't change, but the analyst one */
  val update: AuthCallableAction[(EntityIdOrName, InputUpdateProfile), Unit] =
    withEndpoint(ProfileEndpoints.update)
      .authTransaction(db) { implicit request => implicit graph =>
        val (profileId, input) = request.body
        for {
          profile <- profileSrv.getOrFail(profileId)
          // Only editable profiles and the analyst profile may be updated; any other profile fails
          // here before any input is checked.
          _ <- if (profile.isEditable || profile.name == Profile.analyst.name) Success(()) else Failure(BadRequestError(s"Profile ${profile.name} can't be changed"))
          _ <- input.name.fold[Try[Unit]](Success(())) { name =>
            // Renaming requires an editable profile, so a non-editable analyst profile can get new
            // permissions but keeps its name. Keeping the same name skips the uniqueness check.
            if (!profile.isEditable) Failure(BadRequestError(s"Profile ${profile.name} can't be renamed"))
            else if (name.value != profile.name && profileSrv.getByName(name.value).exists()) Failure(BadRequestError(s"Profile ${name.value} already exists"))
            else Success(())
          }
          // Validated after the name checks. All the writes below come after every check in the
          // for, so a rejected request leaves the profile untouched.
          permissions <- input.permissions.fold[Try[Option[Set[String]]]](Success(None))(p => checkPermissions(p.map(_.value: String)).map(Some(_)))
          // iterate() runs the update traversal; without it the change is only built, never
          // applied.
          _ = input.name.foreach(n => profileSrv.get(profile).update(_.name, n.value).iterate())
          _ = permissions.foreach(p => profileSrv.get(profile).update(_.permissions, p).iterate())
          // The profile is marked updated even when the patch carries neither a name nor
          // permissions.
          _ = profileSrv.get(profile).markUpdated.iterate()
          // The audit records the requested name and the validated permissions.
          _ <- auditSrv.profile.update(profile, Json.obj("name" -> input.name.map(_.value), "permissions" -> permissions))
        } yield ()
      }

  val delete: AuthCallableAction[EntityIdOrName, Unit] =
    withEndpoint(ProfileEndpoints.delete)
      .authTransaction(db) { implicit request => implicit graph =>
        profileSrv.getOrFail(request.body).flatMap(profileSrv.delete).map(_ => ())
      }
}
