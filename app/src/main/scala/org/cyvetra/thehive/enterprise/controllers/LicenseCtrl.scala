/*
 * Exposes the license REST endpoints by wrapping LicenseSrv operations in authenticated graph
 * transactions, with each handler turning a request body or identifier into a service call and an
 * output DTO. Stored licenses keep a raw token that is parsed through licenseReader before
 * anything is rendered or activated. Adding a license and activating it run in one transaction,
 * and expiry and quota failures there become a JSON body instead of an error. A product check is
 * only a message sent to the license actor, and the list endpoint streams licenses as a JSON
 * array.
 */
package org.cyvetra.thehive.enterprise.controllers

import org.apache.pekko.actor.typed
import org.apache.pekko.stream.scaladsl.Source
import org.apache.pekko.util.ByteString
import org.cyvetra.scalligraph.EntityIdOrName
import org.cyvetra.scalligraph.NotFoundError
import org.cyvetra.scalligraph.controllers.{Capability, _}
import org.cyvetra.scalligraph.models.Database
import org.cyvetra.scalligraph.traversal.TraversalOps
import org.cyvetra.thehive.CapabilityEndpoint
import org.cyvetra.thehive.CapabilityEntrypoint
import org.cyvetra.thehive.controllers.v1.Conversion._
import org.cyvetra.thehive.dto.Permissions
import org.cyvetra.thehive.dto.v1.InputLicense
import org.cyvetra.thehive.dto.v1.OutputLicense
import org.cyvetra.thehive.dto.v1.OutputLicenseCurrent
import org.cyvetra.thehive.dto.v1.OutputLicenseCurrentError
import org.cyvetra.thehive.dto.v1.OutputLicenseCurrentNotFound
import org.cyvetra.thehive.dto.v1.OutputLicenseCurrentOk
import org.cyvetra.thehive.endpoints.v1.LicenseEndpoints
import org.cyvetra.thehive.enterprise.controllers.Conversion.{licenseRenderer, simpleLicenseRenderer}
import org.cyvetra.thehive.enterprise.services.LicenseActor
import org.cyvetra.thehive.enterprise.services.LicenseActor.Check
import org.cyvetra.thehive.enterprise.services.LicenseSrv
import org.cyvetra.thehive.licensing.LicenseExpired
import org.cyvetra.thehive.services.LicenseLimitExceeded
import org.cyvetra.thehive.services.QuotaStatus
import play.api.libs.json.Json
import play.api.mvc.{Action, AnyContent, Result, Results}

import java.util.Date
import scala.util.Failure
import scala.util.Success
import scala.util.Try

class LicenseCtrl(
    entrypoint: CapabilityEntrypoint,
    withEndpoint: CapabilityEndpoint,
    licenseActor: typed.ActorRef[LicenseActor.Message],
    db: Database,
    licenseSrv: LicenseSrv
) extends TraversalOps {

  /**
    * Get the current license with its status (ok, not found or error).
    */
  val getCurrent: AuthCallableAction[Unit, OutputLicenseCurrent] = withEndpoint(LicenseEndpoints.current)
    .authTransaction(db) { _ => implicit graph =>
      // current yields the stored license data as a Try together with a license value, and the
      // outer Success means every case, errors included, answers with a typed status object rather
      // than a failed request.
      Success(licenseSrv.current match {
        case (Success(licenseData), license) => OutputLicenseCurrentOk((license, licenseData).toOutput)
        case (Failure(_: NotFoundError), license) => OutputLicenseCurrentNotFound(license.toOutput)
        case (Failure(error), license) =>
          // An error message containing "Expired JWT" is replaced by a readable expiry message,
          // and any other message is passed through unchanged.
          val msg = if (error.getMessage.contains("Expired JWT")) {
            "License has expired"
          } else {
            error.getMessage
          }
          OutputLicenseCurrentError(msg, license.toOutput)
      })
    }

  val get: AuthCallableAction[EntityIdOrName, OutputLicense] = withEndpoint(LicenseEndpoints.get)
    .authTransaction(db) { request => implicit graph =>
      for {
        licenseData <- licenseSrv.getOrFail(request.body)
        // The stored token is parsed again here, so a token that cannot be read fails the request
        // even though the record exists.
        license     <- licenseSrv.licenseReader.read(licenseData.license)
      } yield (license, licenseData).toOutput
    }

  /**
    * Add the license to the database and activate it.
    * Activation errors are reported in the response body.
    */
  val addAndActivate: AuthCallableAction[InputLicense, Unit] = withEndpoint(LicenseEndpoints.addAndActivate)
    .authTransactionWithResultUpdate(db) { request => implicit graph =>
      val token = request.body.license
      // The second element updates the final HTTP response, and on success identity leaves it as
      // it is.
      val result: Try[(Unit, Result => Result)] = for {
        (license, licenseData) <- licenseSrv.add(token)(graph, request)
        _                      <- licenseSrv.activate(license, licenseData)
      } yield ((), identity)

      // Only expiry and quota-limit failures are recovered, so failures from add or any other
      // activation error still fail the request. After recovery the body succeeds and the function
      // replaces the response.
      result.recover {
        case e: LicenseExpired =>
          ((), (result: Result) => withErrorExpired(result, e.validFrom, e.expiresAt))
        case e: LicenseLimitExceeded =>
          ((), (result: Result) => withErrorLimitExceeded(result, e.overquotas))
      }
    }

  val activate: AuthCallableAction[EntityIdOrName, Unit] = withEndpoint(LicenseEndpoints.activate)
    .authTransaction(db) { request => implicit graph =>
      for {
        licenseData <- licenseSrv.getOrFail(request.body)
        license     <- licenseSrv.licenseReader.read(licenseData.license)
        _           <- licenseSrv.activate(license, licenseData)
      } yield ()
    }

  /**
    * Delete the license.
    */
  val delete: AuthCallableAction[EntityIdOrName, Unit] = withEndpoint(LicenseEndpoints.delete)
    .authTransaction(db) { request => implicit graph =>
      for {
        licenseData <- licenseSrv.getOrFail(request.body)
        _           <- licenseSrv.delete(licenseData)
      } yield ()
    }

  /**
    * Deactivate the current license.
    */
  val deactivate: AuthCallableAction[Unit, Unit] = withEndpoint(LicenseEndpoints.deactivate)
    .authTransaction(db) { _ => implicit graph =>
      // Any exception thrown by deactivateLicense is captured as a Failure.
      scala.util.Try(licenseSrv.deactivateLicense)
    }

  /**
    * Ask the license actor to run a license check
    */
  def activateProduct: Action[AnyContent] =
    entrypoint("activate product on license server")
      .authPermitted(Permissions.managePlatform) { _ =>
        // The tell is fire-and-forget, so 204 is returned before the check runs and check failures
        // never reach this response.
        licenseActor ! Check
        Success(Results.NoContent)
      }

  val list: AuthCallableAction[Unit, Source[ByteString, Any]] = withEndpoint(LicenseEndpoints.list).auth { _ =>
    val src = db.source { implicit graph =>
      // Licenses whose token cannot be read are dropped from the listing without any error.
      licenseSrv
        .startTraversal
        .toIterator
        .flatMap(l => licenseSrv.licenseReader.read(l.license).toOption.map(license => (license, l)))
        .map(_.toJson)
    }
    // intersperse adds brackets and commas to build one JSON array, so an empty traversal streams
    // "[]".
    Success(src.map(_.toString).intersperse("[", ",", "]").map(ByteString.apply))
  }

  val getChallenge: AuthCallableAction[Unit, String] = withEndpoint(LicenseEndpoints.getChallenge).authRoTransaction(db) { _ => implicit graph =>
    licenseSrv.getEncryptedChallenge
  }

  /**
   * The incoming result is ignored and replaced with a 200 body that carries the validity dates of
   * the rejected license.
   */
  private def withErrorExpired(result: Result, from: Date, to: Date): Result =
    Results.Ok(
      Json.obj(
        "type"    -> "LicenseExpired",
        "message" -> "License added but activation has failed",
        "date"    -> Json.obj("from" -> from, "to" -> to)
      )
    )

  private def withErrorLimitExceeded(result: Result, limits: Seq[(Capability, QuotaStatus)]): Result =
    Results.Ok(
      Json.obj(
        "type"    -> "LicenseLimitExceeded",
        "message" -> "License added but activation has failed",
        "limits" -> limits.map {
          // Each over-quota capability becomes one entry, for example a quota status with current
          // 12 and quota 10 gives current 12 and limit 10.
          case (capability, qs) => Json.obj("name" -> capability.name, "current" -> qs.current, "limit" -> qs.quota)
        }
      )
    )
}
