/*
 * Keeps users as graph vertices, and their memberships as Role vertices, each linked by edges to
 * its user, to one organisation and to one profile. Creating a user, changing or removing a
 * membership, locking and deleting each write an audit through AuditSrv, and a successful creation
 * also messages the integrity-check actor. LocalUserSrv reads the same user, role, organisation
 * and profile paths in a read-only transaction to build the context of an authenticated request.
 * The LocalUserSrv object runs code under a system context.
 */
package org.cyvetra.thehive.services

import org.apache.pekko.actor.typed.ActorRef
import org.cyvetra.scalligraph.auth.{AuthContext, PreAuthContext}
import org.cyvetra.scalligraph.controllers.FFile
import org.cyvetra.scalligraph.models.{Database, Entity}
import org.cyvetra.scalligraph.services.{DedupCheck, EdgeSrv, VertexSrv}
import org.cyvetra.scalligraph.traversal.{Graph, Traversal}
import org.cyvetra.scalligraph.{AuthenticationError, AuthorizationError, BadRequestError, CreateError, EntityId, EntityIdOrName}
import org.cyvetra.thehive.dto.Permissions
import org.cyvetra.thehive.models._
import org.cyvetra.thehive.services.audits.AuditSrv
import play.api.cache.SyncCacheApi
import play.api.libs.json.Json

import scala.concurrent.Future
import scala.util.{Failure, Success, Try}

/**
 * The users. A user is in an organisation through a role, which gives it a profile there
 * (user -> role -> organisation, role -> profile).
 */
class UserSrv(
    auditSrv: AuditSrv,
    attachmentSrv: AttachmentSrv,
    organisationSrv: => OrganisationSrv,
    integrityCheckActor: => ActorRef[IntegrityCheck.Request]
) extends VertexSrv[User]
    with TheHiveOpsNoDeps {
  /**
   * The three role edge services build the paths that role(), roles and the project in
   * LocalUserSrv later walk; the fourth links a user to its temporary attachments.
   */
  val roleSrv: VertexSrv[Role]         = new VertexSrv[Role] {}
  val userRoleSrv                      = new EdgeSrv[UserRole, User, Role]
  val roleOrganisationSrv              = new EdgeSrv[RoleOrganisation, Role, Organisation]
  val roleProfileSrv                   = new EdgeSrv[RoleProfile, Role, Profile]
  val userTemporaryAttachmentSrv       = new EdgeSrv[UserTemporaryAttachment, User, Attachment]

  override def getByName(login: String)(implicit graph: Graph): Traversal.V[User] = startTraversal.getByName(login)

  /** The user of the request */
  def current(implicit graph: Graph, authContext: AuthContext): Traversal.V[User] = getByName(authContext.userId)

  def create(user: User)(implicit graph: Graph, authContext: AuthContext): Try[User with Entity] =
    // The login is checked before createEntity, so a taken login gives CreateError and nothing is
    // written or audited.
    if (startTraversal.getByName(user.login).exists()) Failure(CreateError(s"User ${user.login} already exists"))
    else
      for {
        created <- createEntity(user)
        _       <- auditSrv.user.create(created, Json.obj("login" -> created.login, "name" -> created.name))
      } yield {
        // Reached only when both createEntity and the audit succeeded; any Failure skips the
        // message.
        integrityCheckActor ! IntegrityCheck.EntityAdded("User")
        created
      }

  /** Adds the user to the organisation with the profile; if it is already there, its profile changes when overrideProfile */
  def addUserToOrganisation(user: User with Entity, organisation: Organisation with Entity, profile: Profile with Entity, overrideProfile: Boolean)(
      implicit
      graph: Graph,
      authContext: AuthContext
  ): Try[Role with Entity] =
    // An existing role for this organisation id means a membership already exists: with
    // overrideProfile the same role keeps its place and only its profile is swapped, otherwise
    // CreateError. With none, a fresh Role vertex is made and linked; the for stops at the first
    // Failure.
    get(user).role(organisation._id).headOption() match {
      case Some(_) if overrideProfile => setProfile(user, organisation, profile)
      case Some(_)                    => Failure(CreateError(s"User ${user.login} is already in organisation ${organisation.name}"))
      case None =>
        for {
          role <- roleSrv.createEntity(Role())
          _    <- userRoleSrv.create(UserRole(), user, role)
          _    <- roleOrganisationSrv.create(RoleOrganisation(), role, organisation)
          _    <- roleProfileSrv.create(RoleProfile(), role, profile)
          _    <- auditSrv.user.update(user, Json.obj("organisation" -> organisation.name, "profile" -> profile.name))
        } yield role
    }

  /** Creates the user if its login is unknown, and adds it to the organisation */
  def addOrCreateUser(user: User, avatar: Option[FFile], organisation: Organisation with Entity, profile: Profile with Entity)(implicit
      graph: Graph,
      authContext: AuthContext
  ): Try[User with Entity] =
    for {
      // An existing login is reused as it is, and its name and other fields are not updated from
      // user. Only an unknown login goes through create, so its duplicate check cannot fail here.
      userEntity <- getByName(user.login).headOption().fold(create(user))(Success(_))
      // The avatar is stored as an attachment first, and then its id is written on the user.
      _          <- avatar.fold[Try[Any]](Success(()))(file => attachmentSrv.create(file).flatMap(a => get(userEntity).update(_.avatar, Some(a.attachmentId)).getOrFail("User")))
      // overrideProfile = true makes re-adding an existing member change its profile instead of
      // failing.
      _          <- addUserToOrganisation(userEntity, organisation, profile, overrideProfile = true)
    } yield userEntity

  def setProfile(user: User with Entity, organisation: Organisation with Entity, profile: Profile with Entity)(implicit
      graph: Graph,
      authContext: AuthContext
  ): Try[Role with Entity] =
    for {
      // Fails when the user has no role in this organisation.
      role <- get(user).role(organisation._id).getOrFail("Role")
      // Every RoleProfile edge of the role is dropped before the new one is made, so the role ends
      // with exactly one profile.
      _ = roleSrv.get(role).outE[RoleProfile].remove()
      _ <- roleProfileSrv.create(RoleProfile(), role, profile)
      _ <- auditSrv.user.update(user, Json.obj("organisation" -> organisation.name, "profile" -> profile.name))
    } yield role

  def lock(user: User with Entity)(implicit graph: Graph, authContext: AuthContext): Try[User with Entity] =
    // Only self-locking is refused here. LocalUserSrv turns away a locked user when it
    // authenticates.
    if (user.login == authContext.userId) Failure(BadRequestError("You can't lock yourself"))
    else
      for {
        locked <- get(user).update(_.locked, true).getOrFail("User")
        _      <- auditSrv.user.update(locked, Json.obj("locked" -> true))
      } yield locked

  /** Removes the user from the organisation, or removes it altogether */
  def delete(user: User with Entity, organisation: Option[Organisation with Entity])(implicit graph: Graph, authContext: AuthContext): Try[Unit] =
    organisation match {
      case Some(org) =>
        for {
          // Only this membership's Role vertex goes; the user and its other memberships stay.
          role <- get(user).role(org._id).getOrFail("Role")
          _    <- Try(roleSrv.get(role).remove())
          _    <- auditSrv.user.update(user, Json.obj("organisation" -> org.name, "removed" -> true))
        } yield ()
      case None =>
        for {
          // The audit is written first, while the user still exists, with the user as its own
          // context; then its roles, then the user vertex. Try turns a thrown removal into
          // Failure.
          _ <- auditSrv.user.delete(user, user)
          _ <- Try(get(user).roles.remove())
          _ <- Try(get(user).remove())
        } yield ()
    }

  def createTemporaryAttachment(user: User with Entity, file: FFile, canRename: Boolean)(implicit
      graph: Graph,
      authContext: AuthContext
  ): Try[Attachment with Entity] =
    for {
      // The name is checked against the user's current temporary attachments; canRename is passed
      // through to decide whether a clash may be renamed.
      renamed    <- attachmentSrv.checkNameOrRename(file, get(user).temporaryAttachments, s"user ${user.login}", canRename)
      attachment <- attachmentSrv.create(renamed)
      _          <- userTemporaryAttachmentSrv.create(UserTemporaryAttachment(), user, attachment)
    } yield attachment
}

class UserIntegrityCheck(override val db: Database, override val service: UserSrv, override val cache: SyncCacheApi) extends DedupCheck[User]

/**
 * The users as the authentication sees them: the context of a user in an organisation (the one
 * asked, else its first one, the administration last) with the permissions of its profile there.
 */
class LocalUserSrv(db: Database, userSrv: UserSrv) extends org.cyvetra.scalligraph.auth.UserSrv with TheHiveOpsNoDeps {

  /**
   * A login that is unknown or locked gives AuthenticationError before any role is read.
   */
  override def getAuthContext(userId: String, organisationName: Option[EntityIdOrName]): Try[PreAuthContext] =
    db.roTransaction { implicit graph =>
      userSrv.getByName(userId).headOption() match {
        case None                        => Failure(AuthenticationError(s"User $userId not found"))
        case Some(user) if user.locked   => Failure(AuthenticationError(s"User $userId is locked"))
        case Some(user) =>
          // Each role becomes an (organisation, profile) pair; roles in locked organisations are
          // dropped.
          val roles = userSrv
            .get(user)
            .roles
            .project(_.by(_.organisation).by(_.profile))
            .toSeq
            .filterNot(_._1.locked)
          // A requested organisation matches by id or by name. Without one, the sort key puts
          // false before true: the default organisation comes first and administration comes last.
          // Example: with no default, roles B and admin give B.
          val role = organisationName match {
            case Some(org) => roles.find { case (o, _) => org.fold(_ == o._id, _ == o.name) }
            case None      => roles.sortBy(r => (!user.defaultOrganisation.contains(r._1._id), r._1.name == Organisation.administration.name)).headOption
          }
          // When no role matched, the result is AuthorizationError.
          role.fold[Try[PreAuthContext]](Failure(AuthorizationError(s"User $userId has no access to ${organisationName.fold("any organisation")(_.toString)}"))) {
            case (organisation, profile) =>
              val allowed =
                // The profile's permissions are cut down to the admin or the organisation scope,
                // depending on where the role is.
                if (organisation.name == Organisation.administration.name) Permissions.forScope("admin") else Permissions.forScope("organisation")
              Success(PreAuthContext(user.login, user.name, organisation._id, profile.permissions.intersect(allowed), user.scopes))
          }
      }
    }
}

object LocalUserSrv {

  /** Runs body as the user of the program, in the administration organisation, with every permission */
  def systemAuthContext[A](body: AuthContext => A): A =
    // AuthContext builds a context from the system pre-context, and body receives a
    // SystemAuthContext that carries that context's request id.
    AuthContext(new SystemPreAuthContext())(context => body(new SystemAuthContext(context.requestId)))

  /** Runs body as the user of the program in the organisation */
  def systemAuthContextForOrg[A](organisationId: EntityId)(body: AuthContext => A): A =
    AuthContext(new SystemPreAuthContext(organisationId))(context => body(new SystemAuthContext(context.requestId, organisationId)))

  /**
   * The same as systemAuthContext, but body gives back a Future.
   */
  def systemAuthContextAsync[A](body: AuthContext => Future[A]): Future[A] = systemAuthContext(body)
}
