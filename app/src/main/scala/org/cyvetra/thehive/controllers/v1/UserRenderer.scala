/*
 * Turns user vertices into what the v1 API shows of them. withOrganisations projects each user
 * with the folded list of its (organisation, profile) roles in one traversal.
 * UserWithOrganisations.apply then picks the organisation to show, keeps only the profile
 * permissions allowed there and lists every membership. userRenderer adds the optional
 * "organisations" and "lockout" JSON fields when their names are in extraData.
 */
package org.cyvetra.thehive.controllers.v1

import org.cyvetra.scalligraph.EntityIdOrName
import org.cyvetra.scalligraph.models.Entity
import org.cyvetra.scalligraph.traversal.{Converter, Traversal}
import org.cyvetra.thehive.dto.Permissions
import org.cyvetra.thehive.models.{Organisation, Profile, RichUser, User}
import org.cyvetra.thehive.services.TheHiveOpsNoDeps
import play.api.libs.json.{JsArray, JsNull, JsNumber, JsObject, JsValue, Json}

/** A user with its profile in one organisation and all its organisations (name, profile) */
case class UserWithOrganisations(richUser: RichUser, organisations: Seq[(String, String)], defaultOrganisation: Option[String])

object UserWithOrganisations {

  /**
   * The user in the organisation asked if it is there, else in its default organisation: the one
   * set as default, else the first one that is not locked, the administration last (as the login chooses).
   */
  def apply(user: User with Entity, roles: Seq[(Organisation with Entity, Profile with Entity)], organisation: Option[EntityIdOrName]): UserWithOrganisations = {
    // Booleans sort false first, so the default organisation leads and the administration goes
    // after the others; the stable sort keeps the rest in role order. With default orgB, roles
    // (admin, orgA, orgB) become (orgB, orgA, admin).
    val sorted       = roles.sortBy(r => (!user.defaultOrganisation.contains(r._1._id), r._1.name == Organisation.administration.name))
    // If every organisation is locked, the first one is still taken; a user with no roles gives
    // None.
    val default      = sorted.find(!_._1.locked).orElse(sorted.headOption)
    // Matched by id or by name among the user's roles, locked or not; an organisation the user
    // isn't in falls back to the default.
    val asked        = organisation.flatMap(o => roles.find(r => o.fold(_ == r._1._id, _ == r._1.name)))
    // With no organisation at all, the user gets an empty organisation name, an empty profile name
    // and no permissions.
    val (org, prof)  = asked.orElse(default).fold(("", Set.empty[String] -> ""))(r => (r._1.name, r._2.permissions -> r._2.name))
    val allowed      = if (org == Organisation.administration.name) Permissions.forAdminPermissions else Permissions.forOrgPermissions
    // Permissions outside the scope are dropped: a profile with manageOrganisation, which is
    // admin-only, loses it in an ordinary organisation.
    val richUser     = RichUser(user, user.avatar, prof._2, prof._1.intersect(allowed), org)
    UserWithOrganisations(richUser, sorted.map(r => r._1.name -> r._2.name), default.map(_._1.name))
  }
}

trait UserRenderer extends BaseRenderer[User] with TheHiveOpsNoDeps {

  implicit class UserRendererOps(traversal: Traversal.V[User]) {

    /** Each user with its organisations, seen from the organisation (see UserWithOrganisations) */
    def withOrganisations(organisation: Option[EntityIdOrName]): RichTraversal[UserWithOrganisations] =
      // The roles are folded into one list per user, so a user with no roles still yields one
      // element, with an empty list.
      traversal
        .project(_.by.by(_.roles.project(_.by(_.organisation).by(_.profile)).fold))
        .domainMap { case (user, roles) => UserWithOrganisations(user, roles, organisation) }

    def withOrganisationsAndRenderer[D, G, C <: Converter[D, G]](organisation: Option[EntityIdOrName])(
        f: Traversal.V[User] => Traversal[D, G, C]
    ): RichTraversal[(UserWithOrganisations, D)] =
      traversal
        .project(_.by.by(_.roles.project(_.by(_.organisation).by(_.profile)).fold).by(f))
        .domainMap { case (user, roles, d) => UserWithOrganisations(user, roles, organisation) -> d }
  }

  def userRenderer(extraData: Set[String]): Traversal.V[User] => JsTraversal = { implicit traversal =>
    baseRenderer(
      extraData,
      traversal,
      {
        // Each role becomes {"organisation", "profile"} with both names; a user with no roles gets
        // an empty array.
        case (f, "organisations") =>
          addData("organisations", f)(
            _.roles
              .project(_.by(_.organisation.value(_.name)).by(_.profile.value(_.name)))
              .fold
              .domainMap(roles => JsArray(roles.map { case (organisation, profile) => Json.obj("organisation" -> organisation, "profile" -> profile) }): JsValue)
          )
        case (f, "lockout") =>
          addData("lockout", f)(
            _.domainMap { (user: User with Entity) =>
              val lastFailed: JsValue = user.lastFailed.fold[JsValue](JsNull)(d => JsNumber(d.getTime))
              // failedAttempts is 0 when never set; lastFailed is in epoch milliseconds, or null.
              JsObject(Seq("failedAttempts" -> JsNumber(user.failedAttempts.fold(BigDecimal(0))(BigDecimal(_))), "lastFailed" -> lastFailed)): JsValue
            }
          )
      }
    )
  }
}
