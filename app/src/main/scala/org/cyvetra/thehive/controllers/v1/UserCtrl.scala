/*
 * Serves the user endpoints and adds users to the query API. Access is checked through a chain of
 * helpers. visibleUsers narrows the users the caller can see. manageable additionally requires the
 * administration organisation or that the user belongs to the caller's current organisation.
 * selfOrManageable also lets a user act on itself. organisationOf applies the same
 * administration-or-current rule to a target organisation. Creation checks profile kind against
 * the organisation, checks the licence quota only for new logins, and checks the local password
 * policy. Password and API key actions resolve the login in a short read-only transaction, then
 * call the AuthSrv outside it.
 */
package org.cyvetra.thehive.controllers.v1

import org.apache.tinkerpop.gremlin.process.traversal.P
import org.cyvetra.scalligraph.auth.{AuthContext, AuthSrv}
import org.cyvetra.scalligraph.controllers.{ActionWrapper, AuthCallableAction, BaseCtrl, Capability}
import org.cyvetra.scalligraph.models.{Database, Entity, UpdateOrDelete}
import org.cyvetra.scalligraph.query.{ParamQuery, PublicProperties, Query, RangeQuery}
import org.cyvetra.scalligraph.traversal.{Graph, Traversal}
import org.cyvetra.scalligraph.{AuthorizationError, BadRequestError, EntityIdOrName, EntityIdOrNameQueryParam, NotFoundError, RichSeq}
import org.cyvetra.thehive.CapabilityEndpoint
import org.cyvetra.thehive.capabilities.TheHiveCapabilitiesDefs
import org.cyvetra.thehive.controllers.v1.Conversion._
import org.cyvetra.thehive.dto.Permissions
import org.cyvetra.thehive.dto.v1._
import org.cyvetra.thehive.endpoints.v1.UserEndpoints
import org.cyvetra.thehive.models.{Alert, Case, Organisation, Profile, ProfileType, Task, User, UserType => ModelUserType}
import org.cyvetra.thehive.services._
import org.cyvetra.thehive.services.audits.AuditSrv
import org.cyvetra.thehive.services.features.{Feature, FeatureManager}
import play.api.libs.json.Json

import java.util.Base64
import scala.util.{Failure, Success, Try}

/**
 * The users. A manager of users (permission manageUser) manages those of its organisation, or every
 * user from the administration organisation; a user updates its own name, email and avatar.
 */
class UserCtrl(
    withEndpoint: CapabilityEndpoint,
    properties: Properties,
    db: Database,
    authSrv: AuthSrv,
    userSrv: UserSrv,
    organisationSrv: OrganisationSrv,
    profileSrv: ProfileSrv,
    attachmentSrv: AttachmentSrv,
    capabilitySrv: CapabilitySrv,
    featureManager: FeatureManager,
    auditSrv: AuditSrv
) extends BaseCtrl
    with QueryableCtrl
    with UserRenderer {

  /**
   * This must be lazy because the action vals are defined below and would still be null during
   * construction.
   */
  override lazy val actions: Seq[ActionWrapper[_, _]] =
    Seq(current, create, get, lock, delete, setUserOrganisations, update, setLogin, setPassword, changePassword, resetFailedAttempts, getKey, removeKey, renewKey, avatar)

  override val entityName: String = "user"
  override val initialQuery: Query =
    Query.init[Traversal.V[User]]("listUser", (graph, authContext) => visibleUsers(graph, authContext))
  override def pageQuery: ParamQuery[_] =
    Query.page[OutputParam, Traversal.V[User]] {
      case OutputParam(from, to, extraData) =>
        // The total is computed only when requested, and "total" is removed from extraData before
        // it reaches the renderer. Organisations are rendered relative to the caller's current
        // organisation.
        RangeQuery[Traversal.V[User]](from, to, extraData.contains("total"))((traversal: Traversal.V[User], authContext: AuthContext) =>
          traversal.withOrganisationsAndRenderer(Some(authContext.organisation))(userRenderer(extraData - "total"))
        )
    }
  override val outputQuery: Query =
    Query.outputWithContext[UserWithOrganisations, Traversal.V[User]]((traversal, authContext) => traversal.withOrganisations(Some(authContext.organisation)))
  override val getQuery: ParamQuery[EntityIdOrNameQueryParam] = Query.initWithParam[EntityIdOrNameQueryParam, Traversal.V[User]](
    "getUser",
    (param, graph, authContext) => visibleUsers(graph, authContext).get(param.idOrName)
  )
  override val publicProperties: PublicProperties = properties.user
  override def extraQueries: Seq[ParamQuery[_]] =
    // tasks, cases and alerts match the assignee against the logins of the input users, then apply
    // the caller's visibility. listVisibleUsers always applies visibility, whereas listUser skips
    // it for the administration organisation.
    Seq(
      Query.init[Traversal.V[User]]("currentUser", (graph, authContext) => userSrv.current(graph, authContext)),
      Query.init[Traversal.V[User]]("listVisibleUsers", (graph, authContext) => userSrv.startTraversal(graph).visible(authContext)),
      Query[Traversal.V[User], Traversal.V[Task]]("tasks", (users, authContext) => users.graph.V[Task]().has(_.assignee, P.within(logins(users): _*)).visible(authContext)),
      Query[Traversal.V[User], Traversal.V[Case]]("cases", (users, authContext) => users.graph.V[Case]().has(_.assignee, P.within(logins(users): _*)).visible(authContext)),
      Query[Traversal.V[User], Traversal.V[Alert]]("alerts", (users, authContext) => users.graph.V[Alert]().has(_.assignee, P.within(logins(users): _*)).visible(authContext))
    )

  /** The logins of the users, to find what is assigned to them */
  private def logins(users: Traversal.V[User]): Seq[String] = users.value(_.login).toSeq

  private def isAdmin(implicit graph: Graph, authContext: AuthContext): Boolean = organisationSrv.current.isAdmin

  /** Every user from the administration organisation, else those who share an organisation with it */
  private def visibleUsers(implicit graph: Graph, authContext: AuthContext): Traversal.V[User] =
    if (isAdmin) userSrv.startTraversal else userSrv.startTraversal.visible

  /** A user that the manager may manage: any from the administration, else one of its organisation */
  private def manageable(idOrName: EntityIdOrName)(implicit graph: Graph, authContext: AuthContext): Try[User with Entity] =
    visibleUsers.get(idOrName).getOrFail("User").flatMap { user =>
      // The lookup goes through visibleUsers first, so a user the caller cannot see fails as not
      // found, not as unauthorised.
      if (isAdmin || userSrv.get(user).organisations.current.exists()) Success(user)
      else Failure(AuthorizationError(s"You can't manage the user ${user.login}"))
    }

  /** The user itself, or a user that a manager may manage */
  private def selfOrManageable(idOrName: EntityIdOrName)(implicit graph: Graph, authContext: AuthContext): Try[User with Entity] =
    visibleUsers.get(idOrName).getOrFail("User").flatMap {
      // A user acting on itself needs no permission.
      case user if user.login == authContext.userId => Success(user)
      case _ if !authContext.isPermitted(Permissions.manageUser) =>
        Failure(AuthorizationError(s"User ${authContext.userId} is not allowed to manage other users"))
      // manageable repeats the visible-user lookup before checking the organisation.
      case _ => manageable(idOrName)
    }

  private def output(user: User with Entity)(implicit graph: Graph, authContext: AuthContext): Try[OutputUser] =
    // Re-reads the user after any change, so the output lists its organisations as seen from the
    // caller's organisation.
    userSrv.get(user).withOrganisations(Some(authContext.organisation)).getOrFail("User").map(_.toOutput)

  /** The quota of users of that kind: the licence counts users of the organisations with a permission that consumes it */
  private def userQuota(userType: ModelUserType, organisation: Organisation with Entity, profile: Profile with Entity): Capability =
    // Example: a Normal user added outside administration, with a profile holding any
    // licence-consuming permission, counts as normalUsers. The same user added in administration,
    // or with a profile lacking such permissions, counts as readOnlyUsers. Service and External
    // users use their own quotas whatever the profile.
    userType match {
      case ModelUserType.Service  => TheHiveCapabilitiesDefs.serviceUsers
      case ModelUserType.External => TheHiveCapabilitiesDefs.externalUsers
      case _ if organisation.name != Organisation.administration.name && Permissions.list.exists(p => p.consumesLicense && profile.permissions.contains(p.permission)) =>
        TheHiveCapabilitiesDefs.normalUsers
      case _ => TheHiveCapabilitiesDefs.readOnlyUsers
    }

  /** The administration gives admin profiles only, the other organisations the other profiles */
  private def checkProfile(organisation: Organisation with Entity, profile: Profile with Entity): Try[Unit] =
    // Example: administration with an Admin profile passes. Administration with a non-Admin
    // profile fails, and so does another organisation with an Admin profile.
    if ((organisation.name == Organisation.administration.name) == (profile.`type` == ProfileType.Admin)) Success(())
    else Failure(BadRequestError(s"The profile ${profile.name} can't be given in the organisation ${organisation.name}"))

  private def organisationOf(idOrName: EntityIdOrName)(implicit graph: Graph, authContext: AuthContext): Try[Organisation with Entity] =
    organisationSrv.getOrFail(idOrName).flatMap { organisation =>
      // Administration may target any organisation; any other caller may target only its current
      // organisation, compared by id.
      if (isAdmin || organisationSrv.current.hasId(organisation._id).exists()) Success(organisation)
      else Failure(AuthorizationError(s"You can't manage the users of the organisation ${organisation.name}"))
    }

  private def checkPasswordPolicy(login: String, password: String): Try[Unit] =
    authSrv match {
      // Only an AuthSrv that is a MultiAuthSrv with a LocalPasswordAuthSrv provider applies a
      // policy, namely that of the first such provider; in every other case any password passes.
      case multi: MultiAuthSrv => multi.authProviders.collectFirst { case local: LocalPasswordAuthSrv => local.passwordPolicy.check(login, password) }.getOrElse(Success(()))
      case _                   => Success(())
    }

  val current: AuthCallableAction[Unit, OutputUser] =
    withEndpoint(UserEndpoints.current)
      .authRoTransaction(db) { implicit request => implicit graph =>
        userSrv.current.getOrFail("User").flatMap(output)
      }

  val create: AuthCallableAction[InputCreateUser, OutputUser] =
    withEndpoint(UserEndpoints.create)
      .authTransaction(db) { implicit request => implicit graph =>
        val input    = request.body
        // Without a type the user is Normal; a given type maps to the model enum by entryName.
        val userType = input.`type`.fold[ModelUserType](ModelUserType.Normal)(t => ModelUserType.withName(t.entryName))
        for {
          // Without an organisation in the body, the organisation of the request is used.
          organisation <- organisationOf(input.organisation.fold(request.organisation)(o => EntityIdOrName(o.value)))
          profile      <- profileSrv.getOrFail(EntityIdOrName(input.profile.value))
          _            <- checkProfile(organisation, profile)
          // An existing login is also passed to addOrCreateUser, but only a new login is checked
          // against the licence quota.
          isNew = !userSrv.getByName(input.login.value).exists()
          _ <- if (isNew) capabilitySrv.canAdd(userQuota(userType, organisation, profile)) else Success(())
          _ <- input.password.fold[Try[Unit]](Success(()))(p => checkPasswordPolicy(input.login.value, p.value))
          // The password is stored hashed through User.hashPassword. The user starts unlocked,
          // with no API key and no TOTP secret.
          user = User(
            login = input.login.value,
            name = input.name.value,
            email = input.email.map(_.value),
            apikey = None,
            locked = false,
            password = input.password.map(p => User.hashPassword(p.value)),
            totpSecret = None,
            `type` = userType
          )
          created <- userSrv.addOrCreateUser(user, None, organisation, profile)
          out     <- output(created)
        } yield out
      }

  val get: AuthCallableAction[EntityIdOrName, OutputUser] =
    withEndpoint(UserEndpoints.get)
      .authRoTransaction(db) { implicit request => implicit graph =>
        // A user the caller cannot see fails as not found.
        visibleUsers.get(request.body).getOrFail("User").flatMap(output)
      }

  val lock: AuthCallableAction[EntityIdOrName, Unit] =
    withEndpoint(UserEndpoints.lock)
      .authTransaction(db) { implicit request => implicit graph =>
        manageable(request.body).flatMap(userSrv.lock).map(_ => ())
      }

  val delete: AuthCallableAction[(EntityIdOrName, Option[EntityIdOrName]), Unit] =
    withEndpoint(UserEndpoints.delete)
      .authTransaction(db) { implicit request => implicit graph =>
        val (userId, organisationId) = request.body
        for {
          user <- manageable(userId)
          // The check compares the login with the caller's userId.
          _    <- if (user.login == request.userId) Failure(BadRequestError("You can't delete yourself")) else Success(())
          // With no organisation given, None is passed to userSrv.delete, and only the
          // administration may do that. With an organisation, organisationOf decides.
          organisation <- organisationId.fold[Try[Option[Organisation with Entity]]](
            if (isAdmin) Success(None) else Failure(AuthorizationError("Only the administration organisation can delete a user from every organisation"))
          )(o => organisationOf(o).map(Some(_)))
          _ <- userSrv.delete(user, organisation)
        } yield ()
      }

  val setUserOrganisations: AuthCallableAction[(EntityIdOrName, InputSetUserOrganisations), OutputSetUserOrganisations] =
    withEndpoint(UserEndpoints.setOrganisations)
      .authTransaction(db) { implicit request => implicit graph =>
        val (userId, input) = request.body
        for {
          user <- manageable(userId)
          // All target organisations and profiles are checked before any role is touched, so a bad
          // entry fails the request before anything changes.
          targets <- input.organisations.toTry { o =>
            for {
              organisation <- organisationOf(EntityIdOrName(o.organisation.value))
              profile      <- profileSrv.getOrFail(EntityIdOrName(o.profile.value))
              _            <- checkProfile(organisation, profile)
            } yield (organisation, profile)
          }
          // Each role of the user, paired with the organisation it belongs to.
          roles = userSrv.get(user).roles.project(_.by.by(_.organisation)).toSeq
          // Removes roles in organisations missing from the targets, but only in organisations the
          // caller may manage; any other one fails the request.
          _ <- roles.filterNot { case (_, o) => targets.exists(_._1._id == o._id) }.toTry {
            case (role, o) =>
              if (isAdmin || organisationSrv.current.hasId(o._id).exists()) Try(userSrv.roleSrv.get(role).remove())
              else Failure(AuthorizationError(s"You can't manage the users of the organisation ${o.name}"))
          }
          // overrideProfile = true replaces the profile of a user who is already in that
          // organisation.
          _   <- targets.toTry { case (organisation, profile) => userSrv.addUserToOrganisation(user, organisation, profile, overrideProfile = true) }
          // The first input entry marked default sets the default organisation. If none is marked,
          // defaultOrganisation becomes None.
          default = input.organisations.zip(targets).collectFirst { case (o, (organisation, _)) if o.default.contains(true) => organisation._id }
          updated <- userSrv.get(user).update(_.defaultOrganisation, default).getOrFail("User")
          out     <- output(updated)
        } yield OutputSetUserOrganisations(out.organisations)
      }

  val update: AuthCallableAction[(EntityIdOrName, InputUpdateUser), Unit] =
    withEndpoint(UserEndpoints.update)
      .authTransaction(db) { implicit request => implicit graph =>
        val (userId, input) = request.body
        // Changing lock, profile or type requires manageUser, even when the user targets itself.
        val managerOnly     = input.locked.isDefined || input.profile.isDefined || input.`type`.isDefined
        for {
          user <- if (managerOnly && !request.isPermitted(Permissions.manageUser)) Failure(AuthorizationError("Only a manager of users can change that"))
                  else selfOrManageable(userId)
          // A user can't lock itself, even when it is a manager.
          _ <- if (input.locked.contains(true) && user.login == request.userId) Failure(BadRequestError("You can't lock yourself")) else Success(())
          newType = input.`type`.map(t => ModelUserType.withName(t.entryName))
          // Example: Normal to Service passes, while Normal to External or External to Normal
          // fails; an unchanged type always passes.
          _ <- if (newType.exists(t => t != user.`type` && (t == ModelUserType.External || user.`type` == ModelUserType.External)))
                 Failure(BadRequestError("A user can't become or stop being external"))
               else Success(())
          // The profile applies in the organisation given in the body, or in the request's
          // organisation when none is given.
          _ <- input.profile.fold[Try[Unit]](Success(())) { profileName =>
            for {
              organisation <- organisationOf(input.organisation.fold(request.organisation)(o => EntityIdOrName(o.value)))
              profile      <- profileSrv.getOrFail(EntityIdOrName(profileName.value))
              _            <- checkProfile(organisation, profile)
              _            <- userSrv.setProfile(user, organisation, profile)
            } yield ()
          }
          // The result is None when the avatar is untouched, Some(None) for an empty string (which
          // clears it), and Some(Some(id)) for a new upload. Any data URL prefix up to the first
          // comma is stripped before Base64 decoding, and the attachment is stored as image/jpeg.
          avatar <- input.avatar.fold[Try[Option[Option[String]]]](Success(None)) {
            case "" => Success(Some(None))
            case data =>
              Try(Base64.getDecoder.decode(data.replaceFirst("^data:[^,]*,", "")))
                .recoverWith { case _ => Failure(BadRequestError("The avatar must be encoded in base64")) }
                .flatMap(bytes => attachmentSrv.create(s"${user.login}.avatar", "image/jpeg", bytes, HasAccess.defaultAccess, HasAccess.defaultAccessUsers))
                .map(attachment => Some(Some(attachment.attachmentId)))
          }
          traversal = userSrv.get(user)
          // Each field is written only when it is given. The name uses the traversal above, while
          // the other fields start fresh traversals.
          _ = input.name.foreach(n => traversal.update(_.name, n.value).iterate())
          _ = input.email.foreach {
            case UpdateOrDelete.Update(email) => userSrv.get(user).update(_.email, Some(email.value)).iterate()
            // Any value other than Update clears the email.
            case _                            => userSrv.get(user).update(_.email, None).iterate()
          }
          _ = input.locked.foreach(l => userSrv.get(user).update(_.locked, l).iterate())
          _ = newType.foreach(t => userSrv.get(user).update(_.`type`, t).iterate())
          _ = avatar.foreach(a => userSrv.get(user).update(_.avatar, a).iterate())
          // The user is marked updated even when the body changed nothing.
          _ = userSrv.get(user).markUpdated.iterate()
          // The audit records the new name, lock and type values, but for email and avatar it
          // records only that they changed.
          _ <- auditSrv.user.update(
            user,
            Json.obj(
              "name"   -> input.name.map(_.value),
              "email"  -> input.email.map(_ => "<updated>"),
              "locked" -> input.locked,
              "type"   -> newType.map(_.toString),
              "avatar" -> avatar.map(_ => "<updated>")
            )
          )
        } yield ()
      }

  val setLogin: AuthCallableAction[(EntityIdOrName, InputSetUserLogin), Unit] =
    withEndpoint(UserEndpoints.setLogin)
      .authTransaction(db) { implicit request => implicit graph =>
        val (userId, input) = request.body
        for {
          // With the UpdateLogin feature off, this endpoint answers not found.
          _    <- if (featureManager.isActive(Feature.UpdateLogin)) Success(()) else Failure(NotFoundError("The login can't be changed"))
          _    <- if (isAdmin) Success(()) else Failure(AuthorizationError("Only the administration organisation can change a login"))
          user <- manageable(userId)
          // The change fails if any user already holds the new login, including the same user.
          _    <- if (userSrv.getByName(input.login.value).exists()) Failure(BadRequestError(s"The login ${input.login.value} is taken")) else Success(())
          _ = userSrv.get(user).update(_.login, input.login.value).markUpdated.iterate()
          _ <- auditSrv.user.update(user, Json.obj("login" -> input.login.value))
        } yield ()
      }

  /** The login of the user, that a manager may manage, or the user itself if selfAllowed */
  private def loginOf(idOrName: EntityIdOrName, selfAllowed: Boolean)(implicit authContext: AuthContext): Try[String] =
    // This read-only transaction closes before the AuthSrv call that uses the login.
    db.roTransaction { implicit graph =>
      (if (selfAllowed) selfOrManageable(idOrName) else manageable(idOrName)).map(_.login)
    }

  val setPassword: AuthCallableAction[(EntityIdOrName, InputSetUserPassword), Unit] =
    withEndpoint(UserEndpoints.setPassword)
      .auth { implicit request =>
        val (userId, input) = request.body
        // Only a manager may set a password here; users change their own passwords through
        // changePassword.
        loginOf(userId, selfAllowed = false).flatMap(authSrv.setPassword(_, input.password.value))
      }

  val changePassword: AuthCallableAction[(EntityIdOrName, InputChangeUserPassword), Unit] =
    withEndpoint(UserEndpoints.changePassword)
      .auth { implicit request =>
        val (userId, input) = request.body
        // The user is looked up without the visibility filter, and the request goes on only when
        // it is the caller's own account.
        db.roTransaction(implicit graph => userSrv.get(userId).getOrFail("User"))
          .flatMap { user =>
            if (user.login == request.userId) authSrv.changePassword(user.login, input.currentPassword.value, input.password.value)
            else Failure(AuthorizationError("You can change only your own password"))
          }
      }

  val resetFailedAttempts: AuthCallableAction[EntityIdOrName, Unit] =
    withEndpoint(UserEndpoints.resetFailedAttempts)
      .authTransaction(db) { implicit request => implicit graph =>
        // Clears both failedAttempts and lastFailed.
        manageable(request.body).map(user => userSrv.get(user).update(_.failedAttempts, None).update(_.lastFailed, None).iterate())
      }

  val getKey: AuthCallableAction[EntityIdOrName, String] =
    // The key actions accept the user itself or a manager of that user.
    withEndpoint(UserEndpoints.getKey)
      .auth(implicit request => loginOf(request.body, selfAllowed = true).flatMap(authSrv.getKey))

  val removeKey: AuthCallableAction[EntityIdOrName, Unit] =
    withEndpoint(UserEndpoints.removeKey)
      .auth(implicit request => loginOf(request.body, selfAllowed = true).flatMap(authSrv.removeKey))

  val renewKey: AuthCallableAction[EntityIdOrName, String] =
    withEndpoint(UserEndpoints.renewKey)
      .auth(implicit request => loginOf(request.body, selfAllowed = true).flatMap(authSrv.renewKey))

  val avatar: AuthCallableAction[(EntityIdOrName, String, Option[String]), OutputAttachmentContent] =
    withEndpoint(UserEndpoints.avatar)
      .authRoTransaction(db) { implicit request => implicit graph =>
        val (userId, file, eTag) = request.body
        for {
          user       <- visibleUsers.get(userId).getOrFail("User")
          // The requested file must be the user's current avatar, so no other attachment can be
          // fetched through this action.
          _          <- if (user.avatar.contains(file)) Success(()) else Failure(NotFoundError(s"Avatar $file not found"))
          attachment <- attachmentSrv.getOrFail(EntityIdOrName(file))
        } yield
          // An eTag equal to any hash of the attachment yields NotModified. Otherwise the content
          // is returned along with its first hash.
          if (eTag.exists(e => attachment.hashes.exists(_.toString == e))) OutputAttachmentContent.NotModified
          else OutputAttachmentContent.Found(attachmentSrv.source(attachment), attachment.contentType, attachment.size, attachment.hashes.headOption.map(_.toString))
      }
}
