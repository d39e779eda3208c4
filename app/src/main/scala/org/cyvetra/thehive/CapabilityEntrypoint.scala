/*
 * Builds named Play entry points whose actions turn a request away before the parent's handling
 * when the current capabilities do not cover the set gathered through requireCapability. Each
 * Builder is immutable: requireCapability and extract return a new Builder that carries the
 * gathered set forward. asyncAuth and async both put the capability filter in front of
 * actionBuilder and then delegate to the parent entry point's action.
 */
package org.cyvetra.thehive

import org.cyvetra.scalligraph.auth.Scope
import org.cyvetra.scalligraph.controllers._
import org.cyvetra.scalligraph.record.Record
import org.cyvetra.scalligraph.{ActionExecutionContext, AuthorizationError}
import org.cyvetra.thehive.dto.Scopes
import org.cyvetra.thehive.services.CapabilitySrv
import play.api.mvc._
import shapeless.labelled.FieldType
import shapeless.{::, labelled, HList, HNil, Witness}

import scala.concurrent.Future

final class CapabilityEntrypoint(val entrypoint: Entrypoint, actionBuilder: DefaultActionBuilder, capabilitySrv: CapabilitySrv, ec: ActionExecutionContext) {
  ep =>

  def apply(name: String): Builder[HNil] =
    // Starts with an empty field parser and no required capabilities.
    new Builder(name, FieldsParser.good(HNil))

  final class Builder[V <: HList](name: String, fieldsParser: FieldsParser[V], requiredCapabilities: Set[Capability] = Set.empty)
      extends entrypoint.EntryPointBuilder[V](name, fieldsParser, false) { builder =>

    def requireCapability(capabilities: Capability*): Builder[V] =
      // Adds to the existing set with a union, so repeated calls accumulate and duplicate
      // capabilities collapse.
      new Builder(name, fieldsParser, requiredCapabilities ++ capabilities.toSet)

    override def extract[T](fieldName: Witness, fp: FieldsParser[T]): Builder[FieldType[fieldName.T, T] :: V] =
      // The set must be passed on here. Otherwise the default would reset it to empty and drop any
      // requireCapability made before extract.
      new Builder(name, fieldsParser.andThen(fieldName.toString)(fp)(labelled.field[fieldName.T](_) :: _), requiredCapabilities)

    // Rejects the request when the current license lacks one of the required capabilities
    private val capabilityActionFilter: ActionFilter[Request] = new ActionFilter[Request] {
      override protected def filter[A](request: Request[A]): Future[Option[Result]] = {
        // Read on every request rather than when the action is built, so a change in current
        // capabilities applies to the next call.
        val capabilities = capabilitySrv.currentCapabilities()
        val isOk         = requiredCapabilities.isEmpty || requiredCapabilities.subsetOf(capabilities)
        if (isOk) Future.successful(None)
        else
          // Fails the Future instead of returning Some(result), so the wrapped block is never
          // invoked.
          Future.failed(
            AuthorizationError(s"Invalid license for $name. Required capabilities are ${requiredCapabilities.map(_.name).mkString(", ")}")
          )
      }
      override protected def executionContext: ActionExecutionContext = ec
    }

    /**
     * The filter runs before super.asyncAuth, so an unlicensed request is rejected before the
     * parent's authentication and field parsing.
     */
    override def asyncAuth(block: AuthenticatedRequest[Record[V]] => Future[Result], scope: Scope = Scopes.TheHive): Action[AnyContent] =
      actionBuilder
        .andThen(capabilityActionFilter)
        .async { request =>
          super.asyncAuth(block, scope)(request)
        }

    /**
     * Same ordering as asyncAuth, but without authentication.
     */
    override def async(block: Request[Record[V]] => Future[Result]): Action[AnyContent] =
      actionBuilder
        .andThen(capabilityActionFilter)
        .async { request =>
          super.async(block)(request)
        }

  }
}
