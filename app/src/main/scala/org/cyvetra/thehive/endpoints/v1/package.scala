/*
 * Catalogue of error values for the v1 API, grouped by feature. Most are ApiErrorCode pairs of a
 * dotted code and a readable message. Within a group, the code is built from a private domain
 * prefix. The view errors are instead ready-made authorization and bad-request errors.
 */
package org.cyvetra.thehive.endpoints

import org.cyvetra.scalligraph.{ApiErrorCode, AuthorizationError, BadRequestError}

package object v1 {
  object GenericError {
    val resourceNotFound     = ApiErrorCode("global.resourceNotFound", "the resource does not exist")
    val internalServerError  = ApiErrorCode("global.internalServerError", "internal server error (all others exceptions not managed)")
    object ConfigurationError {
      private val domain = "configuration"
      /**
       * Its code resolves to configuration.mustBeAdminToUpdate.
       */
      val mustBeAdminToUpdate = ApiErrorCode(s"$domain.mustBeAdminToUpdate", "the user must be admin to update configuration")
    }
    object EmailIntakeError {
      private val domain       = "emailIntake"
      /**
       * Each code in this group is the domain followed by the field name, e.g.
       * emailIntake.alreadyExists.
       */
      val alreadyExists        = ApiErrorCode(s"$domain.alreadyExists", "the config already exists with the same couple email / inbox")
      val badConfiguration     = ApiErrorCode(s"$domain.badConfiguration", "the config is not allowed by the server")
      val badLicense           = ApiErrorCode(s"$domain.badLicense", "the config has not the right license to be processed")
      val connexionFailed      = ApiErrorCode(s"$domain.connexionFailed", "the connexion to the mailbox failed")
      val folderNotFound       = ApiErrorCode(s"$domain.folderNotFound", "the folder no longer exists in the mailbox")
      val foldersMustBeDifferent = ApiErrorCode(
        s"$domain.foldersMustBeDifferent",
        "the inbox and archive folders must be different"
      )
      val organisationLocked   = ApiErrorCode(s"$domain.organisationLocked", "the organisation is locked")
      val organisationNotFound = ApiErrorCode(s"$domain.organisationNotFound", "the organisation does not exist anymore")
      val unableToProcessEmail = ApiErrorCode(s"$domain.unableToProcessEmail", "impossible to process new incoming emails")
    }
    object AlertFeederError {
      private val domain            = "alertFeeder"
      /**
       * All four feeder errors share the code alertFeeder.badConfiguration, so only their messages
       * tell them apart.
       */
      val wrongFunctionType         = ApiErrorCode(s"$domain.badConfiguration", "the function type feeder:alert is mandatory")
      val badInterval               = ApiErrorCode(s"$domain.badConfiguration", "the minimal run interval is 1 hour")
      val badOrganisation           = ApiErrorCode(s"$domain.badConfiguration", "the associated organisations don't match")
      val adminOrganisation         = ApiErrorCode(s"$domain.badConfiguration", "forbidden to create an Alert feeder in admin organisation")
    }

    object ViewError {
      /**
       * The message names the view creation route as fixed text, so every use reports that same
       * route.
       */
      val Forbidden: AuthorizationError =
        AuthorizationError("You are not authorized to [Create View] POST /api/v1/views")
      val BadOrganisation: BadRequestError = BadRequestError("This organisation does not handle views for this kind of entity")
    }
  }
}
