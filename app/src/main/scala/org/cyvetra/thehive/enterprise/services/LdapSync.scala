/*
 * Synchronises the application's users with an LDAP directory. `sync` reads every directory entry
 * through `listLdapUser`. That method tries each configured host in turn via `connect`, pages
 * through the search results and follows group membership transitively. The entries are then
 * matched against existing users whose login ends with "@" plus the directory name. Matched users
 * get their fields and organisation/profile memberships updated, existing users with no entry are
 * locked, and leftover entries are created in each resolved organisation. `testConnection` only
 * opens and closes a connection.
 */
package org.cyvetra.thehive.enterprise.services

import java.net.ConnectException
import java.util.Hashtable

import javax.naming.Context
import javax.naming.directory.{Attribute, SearchControls, SearchResult}
import javax.naming.ldap._
import org.cyvetra.scalligraph.auth.AuthContext
import org.cyvetra.scalligraph.models.Entity
import org.cyvetra.scalligraph.traversal.{Graph, Traversal}
import org.cyvetra.scalligraph.BadConfigurationError
import org.cyvetra.scalligraph.utils.FunctionalCondition._
import org.cyvetra.thehive.services.{OrganisationSrv, ProfileSrv, TheHiveOpsNoDeps, UserSrv}
import org.cyvetra.thehive.models._
import play.api.Logger

import scala.annotation.tailrec
import scala.jdk.CollectionConverters._
import scala.util.{Failure, Success, Try}

class LdapSync(userSrv: UserSrv, organisationSrv: OrganisationSrv, profileSrv: ProfileSrv) extends TheHiveOpsNoDeps {
  lazy val logger: Logger = Logger(getClass)

  /**
   * This instance seeds the host fold in `connect` and is matched in `isFatal` as non-fatal, so it
   * is the result when the host list is empty.
   */
  private val noLdapServerAvailableException = BadConfigurationError("No LDAP server found")

  // An error is fatal unless it comes from an unreachable server, in which case the next host is tried
  @tailrec
  private def isFatal(t: Throwable): Boolean =
    t match {
      // Reaching null means the cause chain held no connect error, so the error is fatal and the
      // remaining hosts are skipped.
      case null                             => true
      case `noLdapServerAvailableException` => false
      case _: ConnectException              => false
      // Walks the cause chain, so a `ConnectException` wrapped at any depth still lets the next
      // host be tried.
      case _                                => isFatal(t.getCause)
    }

  /**
   * Hosts are tried in order, but only while the result so far is a non-fatal failure; the first
   * success or fatal failure is carried unchanged to the end. Example: hosts A, B, C. A raises
   * `ConnectException`, so B is tried. B succeeds, so C is never contacted and B's result is
   * returned.
   */
  private def connect[A](ldapConfig: LdapSyncConfig)(f: InitialLdapContext => Try[A]): Try[A] =
    ldapConfig
      .hosts
      .foldLeft[Try[A]](Failure(noLdapServerAvailableException)) {
        case (Failure(e), host) if !isFatal(e) =>
          val protocol = if (ldapConfig.useSSL) "ldaps://" else "ldap://"
          val env      = new Hashtable[String, AnyRef]()
          env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory")
          env.put(Context.PROVIDER_URL, protocol + host)
          env.put(Context.SECURITY_AUTHENTICATION, "simple")
          env.put(Context.SECURITY_PRINCIPAL, ldapConfig.bindDN)
          env.put(Context.SECURITY_CREDENTIALS, ldapConfig.bindPW)
          Try {
            val ctx = new InitialLdapContext(env, null)
            // The context is closed whether `f` returns or throws; `flatten` merges bind errors
            // and `f`'s own `Try` into one result.
            try f(ctx)
            finally ctx.close()
          }.flatten
        // A fatal failure is logged at debug once per remaining host and kept as the result.
        case (s @ Failure(e), _) =>
          logger.debug("LDAP connect error", e)
          s
        case (r, _) => r
      }

  private def listLdapUser(ldapConfig: LdapSyncConfig): Try[Seq[(UserFromLdap, Seq[OrganisationProfile])]] =
    connect(ldapConfig) { ctx =>
      Try {
        val scope =
          ldapConfig.searchScope.toLowerCase match {
            case "object"   => SearchControls.OBJECT_SCOPE
            case "onelevel" => SearchControls.ONELEVEL_SCOPE
            // Any other setting, including a typo, searches the whole subtree.
            case _          => SearchControls.SUBTREE_SCOPE
          }

        // The first page sends a non-critical paging control; later pages send back the server's
        // cookie in a critical control, so the server must honour paging or fail.
        def ldapSearch(cookie: Option[Array[Byte]] = None): Seq[SearchResult] = {
          val control = cookie match {
            case None    => new PagedResultsControl(ldapConfig.pageSize, false)
            case Some(c) => new PagedResultsControl(ldapConfig.pageSize, c, Control.CRITICAL)
          }
          ctx.setRequestControls(Array[Control](control))
          val controls   = new SearchControls
          // Only the attributes named in `fieldMap` are requested, so an unmapped field can never
          // be read below.
          val attributes = ldapConfig.fieldMap.values.toArray
          controls.setSearchScope(scope)
          controls.setReturningAttributes(attributes)
          logger.info(
            s"LDAP search with [baseDN: ${ldapConfig.baseDN}, filter: ${ldapConfig.filter}, searchScope: ${ldapConfig.searchScope}, attributes: ${attributes
              .mkString(",")}]"
          )
          ctx.search(ldapConfig.baseDN, ldapConfig.filter, Array[Object](), controls).asScala.toSeq
        }

        def getFieldName(name: String, ldapConfig: LdapSyncConfig): Try[String] =
          ldapConfig
            .fieldMap
            .get(name)
            .fold[Try[String]](Failure(BadConfigurationError(s"The LDAP mapping for field $name is missing")))(Success(_))

        def getAttribute(result: SearchResult, name: String, fieldName: String): Try[Attribute] =
          Option(result.getAttributes.get(fieldName))
            .fold[Try[Attribute]](Failure(LdapFieldError(result, name, fieldName)))(Success(_))

        // Any exception from `get` becomes an `LdapFieldError` naming the entry and field.
        def getValue(result: SearchResult, name: String, fieldName: String, attribute: Attribute): Try[AnyRef] =
          Try(attribute.get())
            .recoverWith {
              case _ => Failure(LdapFieldError(result, name, fieldName))
            }

        // Each step stops at the first failure. A field missing from the mapping gives
        // `BadConfigurationError`. An absent or non-string attribute gives `LdapFieldError`, which
        // carries the value when it is not a string.
        def getString(result: SearchResult, name: String, ldapConfig: LdapSyncConfig): Try[String] =
          for {
            fieldName <- getFieldName(name, ldapConfig)
            attribute <- getAttribute(result, name, fieldName)
            value     <- getValue(result, name, fieldName, attribute)
            s <- Try(value.asInstanceOf[String])
              .recoverWith {
                case _ => Failure(LdapFieldError(result, name, fieldName, Some(value)))
              }
          } yield s

        def getStringList(result: SearchResult, name: String, ldapConfig: LdapSyncConfig): Try[Seq[String]] =
          for {
            fieldName <- getFieldName(name, ldapConfig)
            attribute <- getAttribute(result, name, fieldName)
            values <- Try(attribute.getAll.asScala.toSeq)
              .recoverWith {
                case _ => Failure(LdapFieldError(result, name, fieldName))
              }
            s <- Try(values.asInstanceOf[Seq[String]])
              .recoverWith {
                case _ => Failure(LdapFieldError(result, name, fieldName, Some(values)))
              }
          } yield s

        // A real `Boolean` value is used as is; otherwise its text is compared case-insensitively.
        // For example, "Off" gives false, "YES" gives true, and "1" fails with the value attached.
        def getBoolean(result: SearchResult, name: String, ldapConfig: LdapSyncConfig): Try[Boolean] =
          for {
            fieldName <- getFieldName(name, ldapConfig)
            attribute <- getAttribute(result, name, fieldName)
            value     <- getValue(result, name, fieldName, attribute)
            bool <- Try(value.asInstanceOf[Boolean])
              .recoverWith {
                case _ =>
                  value match {
                    case v if v.toString.toLowerCase == "no" || v.toString.toLowerCase == "off" || v.toString.toLowerCase == "false" => Success(false)
                    case v if v.toString.toLowerCase == "yes" || v.toString.toLowerCase == "on" || v.toString.toLowerCase == "true"  => Success(true)
                    case _ => Failure(LdapFieldError(result, name, fieldName, Some(value)))
                  }
              }
          } yield bool

        // Any failure, including an absent attribute, yields no parents, so an unreadable group
        // ends that branch instead of the sync.
        def getGroupsOfGroup(groupDN: String, memberOfAttributeName: String, ctx: InitialLdapContext): Set[String] =
          Try(ctx.getAttributes(groupDN).get(memberOfAttributeName).getAll.asScala.toSet.asInstanceOf[Set[String]])
            .getOrElse(Set.empty[String])

        @tailrec
        def getRecursiveGroupsLoop(
            seenGroups: Set[String],
            currentGroups: Set[String],
            memberOfAttributeName: String,
            ctx: InitialLdapContext
        ): Set[String] =
          // Breadth-first walk that drops already processed groups, so cycles end. Example: user
          // in A, A in B, B in A. Round 1 has current {A}, parents {B} and next {B}. Round 2 has
          // current {B}, parents {A}, processed {A, B} and next {}. The result is {A, B}.
          if (currentGroups.nonEmpty) {
            val newGroups       = currentGroups.flatMap(getGroupsOfGroup(_, memberOfAttributeName, ctx))
            val processedGroups = currentGroups ++ seenGroups
            getRecursiveGroupsLoop(processedGroups, newGroups.diff(processedGroups), memberOfAttributeName, ctx)
          } else seenGroups

        // Unreadable direct groups start the walk empty, so the user simply gets no groups; only a
        // missing memberOf mapping fails.
        def getRecursiveGroups(result: SearchResult, ctx: InitialLdapContext, ldapConfig: LdapSyncConfig): Try[Seq[String]] =
          ldapConfig.fieldMap.get("memberOf") match {
            case Some(attributeName) =>
              Success(
                getRecursiveGroupsLoop(
                  Set.empty,
                  getStringList(result, "memberOf", ldapConfig).fold(_ => Set.empty[String], _.toSet),
                  attributeName,
                  ctx
                ).toSeq
              )
            case None => Failure(BadConfigurationError("The LDAP mapping for field memberOf is missing"))
          }

        // Lazy: after each page the response controls are checked for a non-empty cookie, and the
        // next page is requested only when one is found and the iterator is consumed.
        val results = Iterator(ldapSearch()) ++
          Iterator
            .continually(
              Option(ctx.getResponseControls)
                .getOrElse(Array.empty[Control])
                .collectFirst {
                  case c: PagedResultsResponseControl if c.getCookie != null && c.getCookie.nonEmpty => c.getCookie
                }
                .map(c => ldapSearch(Some(c)))
            )
            .takeWhile(_.isDefined)
            .flatten
        // All the pages are read before their entries are processed: the group lookups below use
        // the same context, and must neither replace the response controls that hold the cookie
        // nor send the paging control.
        val pages = results.toSeq
        // Clears the paging control so the group lookups run as plain requests.
        ctx.setRequestControls(null)
        pages
          .flatten
          .flatMap { result =>
            (for {
              // Keeps the text before the first "@" and appends the directory name, e.g.
              // "jdoe@corp" with name "ldap1" becomes "jdoe@ldap1"; a value without "@" is kept
              // whole.
              login <- getString(result, "login", ldapConfig).map(l => l.split("@", 2)(0) + "@" + ldapConfig.name)
              // Login and name are required; an unreadable one drops the entry through the
              // recovery below.
              name  <- getString(result, "name", ldapConfig)
              email = getString(result, "email", ldapConfig).toOption
              apiKey = getString(result, "apikey", ldapConfig).toOption.filter(_.nonEmpty)
              // When the lock attribute is mapped to PwdAccountLockedTime, any non-boolean value
              // there (a timestamp) means locked; other failures leave `locked` undefined.
              locked = getBoolean(result, "locked", ldapConfig)
                .recover {
                  case LdapFieldError(_, _, "PwdAccountLockedTime", Some(_)) => true
                }
                .toOption
              totpSecret = getString(result, "totpSecret", ldapConfig).toOption.filter(_.nonEmpty)
              // A missing or unrecognised type defaults to `Normal`.
              tpe = getString(result, "type", ldapConfig)
                .map(_.toLowerCase)
                .collect {
                  case "normal"  => UserType.Normal
                  case "service" => UserType.Service
                }
                .getOrElse(UserType.Normal)
              memberOf <- getRecursiveGroups(result, ctx, ldapConfig)
              // Groups with no configured organisation profile contribute nothing.
              orgProfiles = memberOf.flatMap(m => ldapConfig.getOrganisationProfile(m))
            } yield {
              logger.info(
                s"User $login [groups: ${memberOf.mkString(", ")}, organizations and profiles: ${orgProfiles.map(p => s"(${p.organisation}, ${p.profile})").mkString(", ")}]"
              )
              UserFromLdap(login, name, email, apiKey, locked, totpSecret, tpe) -> orgProfiles
            }).map(Seq(_)).recover {
              case e: LdapFieldError =>
                logger.warn(s"Unable to read user: $e")
                Nil
            }.get
          }
          .toSeq
      }
    }

  /**
   * Unknown organisation or profile names are logged and dropped rather than failing the sync.
   */
  private def resolveOrganisationProfiles(login: String, orgProfiles: Seq[OrganisationProfile])(implicit
      graph: Graph
  ): Seq[(Organisation with Entity, Profile with Entity)] =
    orgProfiles.flatMap {
      case OrganisationProfile(o, p) =>
        organisationSrv
          .getByName(o)
          .headOption
          .orElse {
            logger.warn(s"User $login is member of the unknown organisation `$o`")
            None
          }
          .flatMap(organisation =>
            profileSrv
              .getByName(p)
              .headOption
              .orElse {
                logger.warn(s"User $login is member of the organisation `$o` with the unknown profile `$p`")
                None
              }
              .map(organisation -> _)
          )
    }

  private def updateOrgProfiles(user: User with Entity, orgAndProfiles: Seq[OrganisationProfile])(implicit
      graph: Graph,
      authContext: AuthContext
  ): Unit = {
    // Folds over the user's current memberships, starting from the resolved LDAP pairs; each
    // membership consumes the LDAP pairs for its organisation, and what is left is added
    // afterwards. Example: current (X, analyst) and (Y, admin); LDAP (X, analyst) and (Z, read). X
    // is unchanged, Y is removed and Z is added.
    val newOrgs = userSrv
      .getByName(user.login)
      .organisationWithRole
      .head
      .foldLeft(resolveOrganisationProfiles(user.login, orgAndProfiles)) { (ldapOrgProfiles, op) =>
        // `partition` removes every LDAP pair for that organisation, so with duplicates only the
        // first one decides the profile.
        ldapOrgProfiles.partition(_._1.name == op._1.name) match {
          case (Seq(), remainingOrgs) =>
            logger.debug(s"User ${user.login} is not member of organisation ${op._1.name} anymore, remove it")
            userSrv
              .delete(user, Some(op._1.organisation))
              .failed
              .foreach(error => logger.error(s"Unable to remove user ${user.login} from organisation ${op._1.name}", error))
            remainingOrgs
          case ((_, p) +: _, remainingOrgs) if p.name == op._2 =>
            remainingOrgs
          case ((o, p) +: _, remainingOrgs) =>
            logger.debug(s"The profile of user ${user.login} in organisation ${o.name} has changed to ${p.name}")
            userSrv
              .setProfile(user, o, p)
              .failed
              .foreach(error => logger.error(s"Unable to update profile of user ${user.login} in organisation ${op._1.name} to ${p.name}", error))
            remainingOrgs
        }
      }
    newOrgs.foreach {
      case (org, prof) =>
        userSrv
          .addUserToOrganisation(user, org, prof, false)
          .failed
          .foreach(error => logger.error(s"Unable to add user ${user.login} in organisation ${org.name} with profile ${prof.name}", error))
    }
  }

  /**
   * Builds one change per differing field. A missing apikey, locked or totpSecret in the directory
   * never clears the stored value, while name, email and type always overwrite, so a missing email
   * clears it.
   */
  private def updateUser(user: User with Entity, ldapUser: UserFromLdap, orgAndProfiles: Seq[OrganisationProfile])(implicit
      graph: Graph,
      authContext: AuthContext
  ): Unit = {
    // (field name, value shown in logs, update of the user traversal)
    type Change = (String, Any, Traversal.V[User] => Traversal.V[User])
    val changes = Seq
      .empty[Change]
      .when(ldapUser.name != user.name)(
        _ :+ (("name", ldapUser.name, (t: Traversal.V[User]) => t.update(_.name, ldapUser.name)))
      )
      .when(ldapUser.email != user.email)(
        _ :+ (("email", ldapUser.email, (t: Traversal.V[User]) => t.update(_.email, ldapUser.email)))
      )
      .when(ldapUser.apikey.isDefined && ldapUser.apikey != user.apikey)(
        _ :+ (("apikey", "***", (t: Traversal.V[User]) => t.update(_.apikey, ldapUser.apikey)))
      )
      .when(ldapUser.locked.isDefined && ldapUser.locked.get != user.locked)(
        _ :+ (("locked", ldapUser.locked.get, (t: Traversal.V[User]) => t.update(_.locked, ldapUser.locked.get)))
      )
      .when(ldapUser.totpSecret.isDefined && ldapUser.totpSecret != user.totpSecret)(
        _ :+ (("totpSecret", "***", (t: Traversal.V[User]) => t.update(_.totpSecret, ldapUser.totpSecret)))
      )
      .when(ldapUser.`type` != user.`type`)(
        _ :+ (("type", ldapUser.`type`, (t: Traversal.V[User]) => t.update(_.`type`, ldapUser.`type`)))
      )
    if (changes.nonEmpty) {
      logger.debug(s"User ${user.login} has been updated: ${changes.map(c => s"${c._1} -> ${c._2}").mkString(", ")}")
      // All updates are chained on one traversal of the user and run by `getOrFail`; a failure is
      // only logged.
      changes
        .foldLeft(userSrv.getByName(user.login))((t, c) => c._3(t))
        .getOrFail("User")
        .failed
        .foreach(_ => logger.error(s"Unable to update user ${user.login}"))
    } else
      logger.debug(s"User ${user.login} hasn't been updated")
    // Memberships are reconciled even when no field changed.
    updateOrgProfiles(user, orgAndProfiles)
  }

  def sync(ldapConfig: LdapSyncConfig)(implicit graph: Graph, authContext: AuthContext): Try[Unit] =
    listLdapUser(ldapConfig).map { ldapUsers =>
      // Graph filter first, then an exact "@" + name suffix check. For example, with name "ldap1",
      // "x@otherldap1" passes `endsWith` but is excluded here.
      val newUsers = userSrv
        .startTraversal
        .has(_.login, org.cyvetra.scalligraph.models.TextPredicate.endsWith(ldapConfig.name))
        .toIterator
        .filter(_.login.endsWith("@" + ldapConfig.name))
        .foldLeft(ldapUsers) { (remainingLdapUsers, user) =>
          // The LDAP login is lowercased before comparison. Every entry matching the user is
          // removed from the remaining list, and only the first is applied.
          remainingLdapUsers.partition { case (u, _) => u.login.toLowerCase == user.login } match {
            case (Seq(), remainingUsers) =>
              logger.debug(s"User ${user.login} doesn't exist anymore in directory ${ldapConfig.name}, lock it")
              userSrv
                .lock(user)
                .failed
                .foreach(error => logger.error(s"Unable to lock user ${user.login}", error))
              remainingUsers
            case ((u, orgProfiles) +: _, remainingUsers) =>
              updateUser(user, u, orgProfiles)
              remainingUsers
          }
        }
      // Entries left unmatched are created once per resolved membership; an entry with no resolved
      // organisation creates no user.
      newUsers.foreach {
        case (user, orgProfiles) =>
          resolveOrganisationProfiles(user.login, orgProfiles)
            .foreach {
              case (organisation, profile) =>
                logger.debug(s"Add user ${user.login} to organisation ${organisation.name} with profile ${profile.name}")
                userSrv
                  .addOrCreateUser(user.toTheHive, None, organisation, profile)
                  .failed
                  .foreach(
                    error =>
                      logger
                        .error(s"Unable to add user ${user.login} to organisation ${organisation.name} with profile ${profile.name}", error)
                  )
            }
      }
    }

  /**
   * Succeeds as soon as any host accepts the bind; `f` does nothing with the context.
   */
  def testConnection(ldapConfig: LdapSyncConfig): Try[Unit] =
    connect(ldapConfig)(_ => Success(()))
}
