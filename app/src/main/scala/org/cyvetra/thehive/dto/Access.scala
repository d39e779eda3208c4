/*
 * Describes the four ways a case can be shared, and gives them Play JSON and Tapir schema support.
 * Each case class carries a `_kind` field whose type is a single `AccessKind` object and which
 * defaults to that object. Reading JSON first validates `_kind` as an `AccessKind`, then passes
 * the whole object to the matching subtype format. Writing picks the subtype format from the
 * value's runtime class. The Tapir schema describes the same family as a union keyed on `_kind`.
 */
package org.cyvetra.thehive.dto

import com.gu.ai.x.play.json.Encoders.encoder
import com.gu.ai.x.play.json.Jsonx
import org.cyvetra.thehive.dto.AccessKind.{AllExternalAccessKind, ExternalAccessKind, OrganisationAccessKind, UserAccessKind}
import org.cyvetra.thehive.dto.v1.CustomSchemaImplicits
import play.api.libs.json.{JsValue, OFormat, OWrites, Reads}
import sttp.tapir.Schema.annotations.description
import sttp.tapir.{Schema, SchemaType}

/**
 * Sealed, so the matches in `format` are checked for exhaustiveness; a new subtype needs a branch
 * in reads, writes and the schema.
 */
sealed trait Access {
  val _kind: AccessKind
}

object Access {
  case class OrganisationAccess(
      @description("All internal users of the owner organization can see the case. This is the default access mode.")
      _kind: OrganisationAccessKind.type = OrganisationAccessKind
  ) extends Access
  /**
   * `users` is a `Set`, so a login repeated in the JSON array is kept only once.
   */
  case class UserAccess(
      @description(
        "Logins of the users who can access the case. Must include at least the case assignee and the user making the request. Must be a valid email address. Use `POST /api/v1/query` with `listUser` to retrieve available users and their email addresses."
      )
      users: Set[EmailAddress],
      @description("Only a specific set of internal users can see the case. Platinum or One license required.")
      _kind: UserAccessKind.type = UserAccessKind
  ) extends Access
  case class ExternalAccess(
      @description(
        "Logins of the external users who can access the case. Must be a valid email address. Use `POST /api/v1/query` with `listUser` to retrieve available users and their email addresses."
      )
      users: Set[EmailAddress],
      @description(
        "Only a specific set of external users can access the case through [TheHive Portal](https://docs.vendor.example/thehive/administration/thehive-portal/about-thehive-portal/). Internal users can still access the case through the main TheHive interface. Platinum or One license required."
      )
      _kind: ExternalAccessKind.type = ExternalAccessKind
  ) extends Access
  case class AllExternalAccess(
      @description(
        "All external users of the organization can access the case through [TheHive Portal](https://docs.vendor.example/thehive/administration/thehive-portal/about-thehive-portal/). Internal users can still access the case through the main TheHive interface. Platinum or One license required."
      )
      _kind: AllExternalAccessKind.type = AllExternalAccessKind
  ) extends Access

  implicit val format: OFormat[Access] = {
    // `Reads.pure` ignores the JSON value and always yields the singleton. The outer reads has
    // already validated `_kind`, so the subtype formats never parse it again.
    implicit val organisationAccessKindReads: Reads[OrganisationAccessKind.type] = Reads.pure(OrganisationAccessKind)
    // `formatCaseClassUseDefaults` fills any field missing from the JSON with its declared
    // default, such as the `_kind` singleton.
    implicit val organisationAccessFormat: OFormat[OrganisationAccess]           = Jsonx.formatCaseClassUseDefaults[OrganisationAccess]
    implicit val userAccessKindReads: Reads[UserAccessKind.type]                 = Reads.pure(UserAccessKind)
    implicit val userAccessFormat: OFormat[UserAccess]                           = Jsonx.formatCaseClassUseDefaults[UserAccess]
    implicit val externalAccessKindReads: Reads[ExternalAccessKind.type]         = Reads.pure(ExternalAccessKind)
    implicit val externalAccessFormat: OFormat[ExternalAccess]                   = Jsonx.formatCaseClassUseDefaults[ExternalAccess]
    implicit val allExternalAccessKindReads: Reads[AllExternalAccessKind.type]   = Reads.pure(AllExternalAccessKind)
    implicit val allExternalAccessFormat: OFormat[AllExternalAccess]             = Jsonx.formatCaseClassUseDefaults[AllExternalAccess]
    // The "_kind" field selects the concrete access type
    val reads = Reads[Access]((json: JsValue) =>
      (json \ "_kind").validate[AccessKind].flatMap {
        // For example, `{"_kind": <UserAccessKind>, "users": [...]}` goes to `userAccessFormat`,
        // which still fails if `users` is absent.
        case OrganisationAccessKind => organisationAccessFormat.reads(json)
        case UserAccessKind         => userAccessFormat.reads(json)
        case ExternalAccessKind     => externalAccessFormat.reads(json)
        case AllExternalAccessKind  => allExternalAccessFormat.reads(json)
      }
    )
    // Dispatch is on the runtime class, not on `_kind`. The written discriminator is whatever
    // value the instance holds in that field.
    val writes = OWrites[Access]((access: Access) =>
      access match {
        case x: OrganisationAccess => organisationAccessFormat.writes(x)
        case x: UserAccess         => userAccessFormat.writes(x)
        case x: ExternalAccess     => externalAccessFormat.writes(x)
        case x: AllExternalAccess  => allExternalAccessFormat.writes(x)
      }
    )
    // Combines the tag-driven reads with the class-driven writes into the one implicit used for
    // every `Access`.
    OFormat[Access](reads, writes)
  }
  implicit val schema: Schema[Access] = {
    import CustomSchemaImplicits._
    // The kind singletons are declared as plain strings, so `Schema.derived` can build each
    // subtype schema.
    implicit val organisationAccessKindSchema: Schema[OrganisationAccessKind.type] = Schema(SchemaType.SString())
    implicit val userAccessKindSchema: Schema[UserAccessKind.type]                 = Schema(SchemaType.SString())
    implicit val externalAccessKindSchema: Schema[ExternalAccessKind.type]         = Schema(SchemaType.SString())
    implicit val allExternalAccessKindSchema: Schema[AllExternalAccessKind.type]   = Schema(SchemaType.SString())
    // Each subschema is keyed by `_kind.entryName`. The four pairs must stay aligned with the
    // branches of `reads` above.
    Schema.oneOfUsingField[Access, AccessKind](_._kind, _.entryName)(
      OrganisationAccessKind -> Schema.derived[OrganisationAccess],
      UserAccessKind         -> Schema.derived[UserAccess],
      ExternalAccessKind     -> Schema.derived[ExternalAccess],
      AllExternalAccessKind  -> Schema.derived[AllExternalAccess]
    )
  }
}
