/*
 * Maps HTTP method and path pairs for email intake onto actions of two controllers: one for
 * provider configuration, one for folder listing, sync and Google Workspace authorization. Any
 * request matching no route raises NotFoundError.
 */
package org.cyvetra.thehive.connector.emailintake.controllers

import org.cyvetra.scalligraph.NotFoundError
import play.api.routing.Router.Routes
import play.api.routing.SimpleRouter
import play.api.routing.sird._

class EmailIntakeRouter(
    emailIntakeConfigCtrl: EmailIntakeConfigCtrl,
    emailIntakeCtrl: EmailIntakeCtrl
) extends SimpleRouter {

  /**
   * Cases are tried top to bottom, and $configName binds a single path segment, so GET
   * /config/test reaches getConfig with configName "test", while POST /config/test reaches
   * testConfig.
   */
  override val routes: Routes = {
    // Email Intake Config
    case GET(p"/providers")                 => emailIntakeConfigCtrl.getAvailableProviders
    case GET(p"/configs")                   => emailIntakeConfigCtrl.getConfigs
    case PUT(p"/configs")                   => emailIntakeConfigCtrl.updateConfigs
    case GET(p"/config/$configName")        => emailIntakeConfigCtrl.getConfig
    case POST(p"/config")                   => emailIntakeConfigCtrl.addConfig
    case PUT(p"/config/$configName")        => emailIntakeConfigCtrl.updateConfig
    case DELETE(p"/config/$configName")     => emailIntakeConfigCtrl.deleteConfig
    case POST(p"/config/authorizationCode") => emailIntakeConfigCtrl.setAuthorizationCode
    case POST(p"/config/test")              => emailIntakeConfigCtrl.testConfig

    // Email Intake
    case POST(p"/folders") => emailIntakeCtrl.getFolders
    case POST(p"/sync")    => emailIntakeCtrl.sync

    // Google Workspace API
    case POST(p"/google-workspace/authorize")              => emailIntakeCtrl.authorizeGoogleWorkspaceAccess
    case GET(p"/google-workspace/authorised-redirect-uri") => emailIntakeCtrl.googleWorkspaceConsentAuthorizedRedirectUri

    // Because this case matches every request, the partial function is defined everywhere, so a
    // parent router never sees an unhandled path here and gets NotFoundError instead.
    case unmatchedRequest => throw NotFoundError(s"${unmatchedRequest.uri} not found")
  }
}
