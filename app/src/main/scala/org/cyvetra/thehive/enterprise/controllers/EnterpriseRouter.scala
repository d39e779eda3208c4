/*
 * Maps HTTP method and path pairs to actions on six injected controllers: import/export, license,
 * configuration, session, LDAP sync and function. As a Play SimpleRouter, its routes partial
 * function is tried case by case in source order. Each $name in the sird path interpolator
 * captures exactly one path segment as a String. Some captures are passed to the controller and
 * others only make the route match. Because the first matching case wins, fixed segments such as
 * challenge or _test must stay above wildcard segments in the same position.
 */
package org.cyvetra.thehive.enterprise.controllers

import play.api.routing.Router.Routes
import play.api.routing.SimpleRouter
import play.api.routing.sird._

// $COVERAGE-OFF$
class EnterpriseRouter(
    importExportCtrl: ImportExportCtrl,
    licenseCtrl: LicenseCtrl,
    configurationCtrl: ConfigurationCtrl,
    sessionCtrl: SessionCtrl,
    ldapSyncCtrl: LdapSyncCtrl,
    functionCtrl: FunctionCtrl
) extends SimpleRouter {

  /**
   * When no case matches a request, this partial function is undefined for it, so this router does
   * not handle that request.
   */
  override def routes: Routes = {

    // Import/Export
    case GET(p"/case/$caseIdOrNumber/export") => importExportCtrl.export
    case POST(p"/case/import")                => importExportCtrl.importCase

    // License
    case GET(p"/license/challenge") => licenseCtrl.getChallenge
    case GET(p"/license/current")   => licenseCtrl.getCurrent
    // This wildcard would also match GET /license/challenge and GET /license/current, so it must
    // stay below those two cases.
    case GET(p"/license/$licenseId")             => licenseCtrl.get
    case PUT(p"/license/$licenseId/activate")    => licenseCtrl.activate
    case POST(p"/license")                       => licenseCtrl.addAndActivate
    case GET(p"/license")                        => licenseCtrl.list
    case POST(p"/license/activate")              => licenseCtrl.activateProduct
    case POST(p"/license/deactivate")            => licenseCtrl.deactivate
    case DELETE(p"/license/$licenseId")          => licenseCtrl.delete

    // Configuration
    case GET(p"/admin/config/mailer")         => configurationCtrl.getMailerConfig
    case PUT(p"/admin/config/mailer")         => configurationCtrl.setMailerConfig
    case POST(p"/admin/config/mailer/test")   => configurationCtrl.testMailerServer
    case GET(p"/admin/config/misp")           => configurationCtrl.getMispConfig
    case PUT(p"/admin/config/misp")           => configurationCtrl.setMispConfig
    case POST(p"/admin/config/misp/test")     => configurationCtrl.testMispServer
    case GET(p"/admin/config/cortex")         => configurationCtrl.getCortexConfig
    case PUT(p"/admin/config/cortex")         => configurationCtrl.setCortexConfig
    // The nb segment is captured as a String, so PATCH .../nbOfConcurrentSubmissions/4 hands the
    // string 4 to the controller, and any parsing is left to it.
    case PATCH(p"/admin/config/cortex/nbOfConcurrentSubmissions/$nb")=> configurationCtrl.setCortexNbOfSubmissions(nb)
    case POST(p"/admin/config/cortex/test")   => configurationCtrl.testCortexServer
    case GET(p"/admin/config/endpoint")       => configurationCtrl.listEndpoints
    case PUT(p"/admin/config/global/endpoint") => configurationCtrl.addGlobalEndpoint
    case DELETE(p"/admin/config/global/endpoint/$endpointName") => configurationCtrl.removeGlobalEndpoint(endpointName)
    case PUT(p"/admin/config/organisation/endpoint") => configurationCtrl.addOrganisationEndpoint
    case DELETE(p"/admin/config/organisation/endpoint/$endpointName") => configurationCtrl.removeOrganisationEndpoint(endpointName)
    case GET(p"/admin/config/forgotPassword")         => configurationCtrl.getForgotPasswordConfig
    case PUT(p"/admin/config/forgotPassword")         => configurationCtrl.setForgotPasswordConfig

    case GET(p"/notification/organisation")         => configurationCtrl.listOrganisationNotifications
    case PUT(p"/notification/organisation")         => configurationCtrl.addOrganisationNotification
    case DELETE(p"/notification/organisation/$notificationName") => configurationCtrl.removeOrganisationNotification(notificationName)

    case GET(p"/notification/user")         => configurationCtrl.listUserNotifications
    case PUT(p"/notification/user")         => configurationCtrl.addUserNotification
    case DELETE(p"/notification/user/$notificationName") => configurationCtrl.removeUserNotification(notificationName)

    // Sessions
    case GET(p"/admin/session")            => sessionCtrl.getSessions
    // This route has the same path shape as the DELETE below, so only the HTTP method tells a user
    // apart from a session id.
    case GET(p"/admin/session/$user")      => sessionCtrl.getSessions(user)
    case DELETE(p"/admin/session/$sessionId") => sessionCtrl.revokeSession(sessionId)

    // Ldap Sync
    case POST(p"/userSync/ldap/sync") => ldapSyncCtrl.triggerLdapSync
    case POST(p"/userSync/ldap/test") => ldapSyncCtrl.testLdapConnection

    // Function
    case POST(p"/function")                        => functionCtrl.create
    // This must stay above the POST /function/$functionId case, which would otherwise capture
    // _test as a function id.
    case POST(p"/function/_test")                  => functionCtrl.test
    case GET(p"/function/_context/documentation")  => functionCtrl.contextDocumentation
    case GET(p"/function/$functionId")                  => functionCtrl.get
    case PATCH(p"/function/$functionId")                => functionCtrl.update
    case DELETE(p"/function/$functionId")               => functionCtrl.delete
    // With three captured segments this route cannot clash with the single-segment invoke route
    // below, so the order of these two does not matter.
    case POST(p"/function/$functionId/$objectType/$objectId") => functionCtrl.invokeOnObject
    case POST(p"/function/$functionId")            => functionCtrl.invoke

    // Function Execution
    case GET(p"/function-execution/$scope/$scopeId/count")  => functionCtrl.countExecutions
    case GET(p"/function-execution/$scope/$scopeId")        => functionCtrl.searchExecutions
  }
}

// $COVERAGE-ON$
