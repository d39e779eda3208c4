/*
 * Defines the user, organisation, profile and role models, and the share models that give an
 * organisation access to a case. A user belongs to an organisation through a Role vertex, joined
 * to the user by UserRole and to the organisation and the profile by RoleOrganisation and
 * RoleProfile. Passwords are stored as a salt and a SHA-256 digest, both hexadecimal, written by
 * hashPassword and verified by checkPassword. The initial users, organisation and profiles are
 * fixed values, and each model names its unique property.
 */
package org.cyvetra.thehive.models

import enumeratum.{Enum, EnumEntry, PlayInsensitiveJsonEnum}
import org.cyvetra.scalligraph.EntityId
import org.cyvetra.scalligraph.auth.{Permission, Scope}
import org.cyvetra.scalligraph.models._
import org.cyvetra.thehive.dto.{Permissions, Scopes}

import java.security.{MessageDigest, SecureRandom}
import java.util.Date

sealed trait UserType extends EnumEntry

object UserType extends Enum[UserType] with PlayInsensitiveJsonEnum[UserType] {
  case object Normal   extends UserType
  case object Service  extends UserType
  case object External extends UserType

  val values: IndexedSeq[UserType] = findValues

  implicit val mapping: SingleMapping[UserType, String] = UMapping.enumeratum(UserType, Normal)
}

case class User(
    login: String,
    @FullTextIndex name: String,
    email: Option[String],
    apikey: Option[String],
    locked: Boolean,
    password: Option[String],
    totpSecret: Option[String],
    avatar: Option[String] = None,
    failedAttempts: Option[Int] = None,
    `type`: UserType = UserType.Normal,
    lastFailed: Option[Date] = None,
    defaultOrganisation: Option[EntityId] = None
) {

  /** What a user may do depends on whether it is a user of the portal */
  def scopes: Set[Scope] = if (`type` == UserType.External) Set(Scopes.Portal) else Set(Scopes.TheHive)
}

object User extends HasModel {

  /** The administrator that the program creates in a new database; its password is in the README */
  val initPassword: String = "secret"
  /**
   * The hash is computed once, when this object is first initialised, with a fresh random salt, so
   * the stored string differs from one run to the next while checkPassword still accepts the same
   * password.
   */
  val init: User           = User("admin@security.local", "Default administrator", None, None, locked = false, Some(hashPassword(initPassword)), None)

  /** The user that the program acts as in its own jobs */
  val system: User = User("system@security.local", "System", None, None, locked = false, None, None)

  val initialValues: Seq[User]       = Seq(init, system)
  val uniqueConstraints: Seq[String] = Seq("login")

  /** A salted SHA-256 of the password: `salt,hash` in hexadecimal */
  def hashPassword(password: String): String = {
    // 16 random bytes give a 32-character hexadecimal salt, so a stored value is 32 + 1 + 64 = 97
    // characters: the salt, a comma and the 32-byte digest in hex.
    val salt = new Array[Byte](16)
    new SecureRandom().nextBytes(salt)
    hashPassword(password, hex(salt))
  }

  def hashPassword(password: String, salt: String): String =
    // The salt is hashed as its hexadecimal text, not as raw bytes, followed by the password: salt
    // "ab" with password "pw" hashes the UTF-8 bytes of "abpw".
    s"$salt,${hex(MessageDigest.getInstance("SHA-256").digest((salt + password).getBytes("UTF-8")))}"

  def checkPassword(password: String, hash: String): Boolean =
    // The limit of 2 splits at the first comma only; a value with no comma, the empty string
    // included, gives a one-element array and is rejected.
    hash.split(",", 2) match {
      // The password is rehashed with the stored salt, and the two whole strings are compared with
      // MessageDigest.isEqual, which also returns false when the lengths differ.
      case Array(salt, _) => MessageDigest.isEqual(hashPassword(password, salt).getBytes("UTF-8"), hash.getBytes("UTF-8"))
      case _              => false
    }

  /**
   * Each byte becomes two lowercase hex digits; a negative byte such as -1 is formatted as its
   * unsigned value, "ff".
   */
  private def hex(bytes: Array[Byte]): String = bytes.map("%02x".format(_)).mkString

  val model: Model.Vertex[User] = Model.vertex[User]
}

/** A user as the portal shows it */
case class RichUser(user: User with Entity, avatar: Option[String], profile: String, permissions: Set[Permission], organisation: String) {
  def _id: EntityId              = user._id
  def _createdBy: String         = user._createdBy
  def _updatedBy: Option[String] = user._updatedBy
  def _createdAt: Date           = user._createdAt
  def _updatedAt: Option[Date]   = user._updatedAt
  def login: String              = user.login
  def name: String               = user.name
  def email: Option[String]      = user.email
  /**
   * Only whether an API key, a password or a TOTP secret is set is exposed, never their values.
   */
  def hasKey: Boolean            = user.apikey.isDefined
  def hasPassword: Boolean       = user.password.isDefined
  def hasMFA: Boolean            = user.totpSecret.isDefined
  def locked: Boolean            = user.locked
  def `type`: UserType           = user.`type`
}

case class Organisation(@FullTextIndex name: String, @FullTextOnlyIndex description: String, locked: Boolean = false, taskRule: String = Share.manual, observableRule: String = Share.manual) {
  /**
   * Admin status is decided by name alone; since names are unique, at most one organisation
   * qualifies.
   */
  def isAdmin: Boolean = name == Organisation.administration.name
}

object Organisation extends HasModel {
  val administration: Organisation       = Organisation("admin", "organisation for administration")
  val initialValues: Seq[Organisation]   = Seq(administration)
  val uniqueConstraints: Seq[String]     = Seq("name")

  val model: Model.Vertex[Organisation] = Model.vertex[Organisation]
}

/** An organisation with the organisations it is linked to */
case class RichOrganisation(organisation: Organisation with Entity, links: Seq[Organisation with Entity]) {
  def _id: EntityId              = organisation._id
  def _createdBy: String         = organisation._createdBy
  def _updatedBy: Option[String] = organisation._updatedBy
  def _createdAt: Date           = organisation._createdAt
  def _updatedAt: Option[Date]   = organisation._updatedAt
  def name: String               = organisation.name
  def description: String        = organisation.description
  def locked: Boolean            = organisation.locked
}

/** The kind of users a profile is for */
sealed trait ProfileType extends EnumEntry

object ProfileType extends Enum[ProfileType] with PlayInsensitiveJsonEnum[ProfileType] {
  case object Organisation extends ProfileType
  case object Admin        extends ProfileType
  case object External     extends ProfileType

  val values: IndexedSeq[ProfileType] = findValues

  implicit val mapping: SingleMapping[ProfileType, String] = UMapping.enumeratum(ProfileType, Organisation)
}

case class Profile(name: String, permissions: Set[Permission], `type`: ProfileType = ProfileType.Organisation) {
  /**
   * A profile is editable unless its name matches one of the five initial profiles, whatever its
   * permissions.
   */
  def isEditable: Boolean = !Profile.initialValues.exists(_.name == name)
}

object Profile extends HasModel {
  val admin: Profile    = Profile("admin", Permissions.forAdminPermissions, ProfileType.Admin)
  val orgAdmin: Profile = Profile("org-admin", Permissions.forOrgPermissions, ProfileType.Organisation)
  /**
   * The analyst gets every case permission except changing case ownership, plus the alert
   * permissions and the listed ones; mapping to permission values and toSet drops any duplicates.
   */
  val analyst: Profile = Profile(
    "analyst",
    (Permissions.manageCase.filterNot(_ == Permissions.changeCaseOwnership) ++ Permissions.manageAlert ++ Seq(
      Permissions.manageObservable,
      Permissions.manageTask,
      Permissions.manageAction,
      Permissions.manageShare,
      Permissions.manageAnalyse,
      Permissions.manageComment,
      Permissions.manageCustomEvent,
      Permissions.managePage,
      Permissions.manageProcedure,
      Permissions.manageKnowledgeBase,
      Permissions.manageCaseReport,
      Permissions.manageDashboard,
      Permissions.invokeFunction
    )).map(_.permission).toSet,
    ProfileType.Organisation
  )
  val readonly: Profile = Profile("read-only", Set.empty, ProfileType.Organisation)
  val externalActor: Profile =
    Profile("external-actor", Set(Permissions.createCase, Permissions.updateCase, Permissions.manageObservable).map(_.permission), ProfileType.External)

  val initialValues: Seq[Profile]     = Seq(admin, orgAdmin, analyst, readonly, externalActor)
  val uniqueConstraints: Seq[String]  = Seq("name")

  /** The kind of a profile, from its permissions */
  def inferType(permissions: Set[Permission]): ProfileType =
    // The result is Admin as soon as one permission is in the admin set but not in the
    // organisation set, and Organisation otherwise, including for an empty set; it is never
    // External.
    if (permissions.exists((Permissions.forAdminPermissions -- Permissions.forOrgPermissions).contains)) ProfileType.Admin
    else ProfileType.Organisation

  val model: Model.Vertex[Profile] = Model.vertex[Profile]
}

/** A user in an organisation, with a profile */
case class Role()
/**
 * Role has no properties; it only joins its edges: user to role, role to organisation, role to
 * profile.
 */
object Role extends HasModel { val model: Model.Vertex[Role] = Model.vertex[Role] }

case class UserRole()
object UserRole extends HasModel { val model: Model.Edge[UserRole] = Model.edge[UserRole] }

case class RoleOrganisation()
object RoleOrganisation extends HasModel { val model: Model.Edge[RoleOrganisation] = Model.edge[RoleOrganisation] }

case class RoleProfile()
object RoleProfile extends HasModel { val model: Model.Edge[RoleProfile] = Model.edge[RoleProfile] }

/** Two organisations that may share cases, and how */
case class OrganisationOrganisation(linkType: String = "default")
object OrganisationOrganisation extends HasModel { val model: Model.Edge[OrganisationOrganisation] = Model.edge[OrganisationOrganisation] }

/** A case shared with an organisation, with a profile */
case class Share(owner: Boolean, actionRequired: Boolean = false, taskRule: String = Share.manual, observableRule: String = Share.manual)

/**
 * autoShare and manual are the values of taskRule and observableRule in both Organisation and
 * Share, where each defaults to manual.
 */
object Share extends HasModel {
  /** The rules of the shares: their organisation gets the new tasks (or observables) of the case, or only those shared by hand */
  val autoShare: String = "autoShare"
  val manual: String    = "manual"

  val model: Model.Vertex[Share] = Model.vertex[Share]
}

case class OrganisationShare()
object OrganisationShare extends HasModel { val model: Model.Edge[OrganisationShare] = Model.edge[OrganisationShare] }

case class ShareCase()
object ShareCase extends HasModel { val model: Model.Edge[ShareCase] = Model.edge[ShareCase] }

case class ShareProfile()
object ShareProfile extends HasModel { val model: Model.Edge[ShareProfile] = Model.edge[ShareProfile] }
