/*
 * Exposes HTTP actions for managing third-party LLM provider records. Create, update and delete
 * run in a write transaction and fail with an AuthorizationError unless the caller's current
 * organisation is admin. Listing providers runs in a read-only transaction with no admin check.
 * Each provider action turns the request DTO into a service command with Chimney, hands it to
 * LlmProvidersSrv, and maps the returned provider into OutputLlmProvider. The model listing uses
 * no database at all.
 */
package org.cyvetra.thehive.flow.providers

import io.scalaland.chimney.dsl.TransformerOps
import io.scalaland.chimney.inlined.TransformationOps
import org.cyvetra.scalligraph.AuthorizationError
import org.cyvetra.scalligraph.controllers.{ActionWrapper, AuthCallableAction, AuthenticatedRequest, BaseCtrl}
import org.cyvetra.scalligraph.models.Database
import org.cyvetra.scalligraph.traversal.Graph
import org.cyvetra.thehive.CapabilityEndpoint
import org.cyvetra.thehive.dto.v1.llm.{InputCreateLlmProvider, InputUpdateLlmProvider, OutputLlmProvider, OutputThirdPartyLLMProviderModel}
import org.cyvetra.thehive.endpoints.v1.ThirdPartyProviderEndpoints

import cats.implicits.catsSyntaxApplicativeErrorId
import org.cyvetra.thehive.services.{OrganisationSrv, TheHiveOpsNoDeps}

import scala.util.{Success, Try}

class LlmProvidersCtrl(
    withEndpoint: CapabilityEndpoint,
    db: Database,
    service: LlmProvidersSrv,
    organisationSrv: OrganisationSrv
) extends BaseCtrl
    with TheHiveOpsNoDeps {

  private val createLLMProvider: AuthCallableAction[InputCreateLlmProvider, OutputLlmProvider] = withEndpoint(ThirdPartyProviderEndpoints.createLlmProvider)
    .authTransaction(db) { implicit request: AuthenticatedRequest[InputCreateLlmProvider] => implicit graph: Graph =>
      // The admin check comes before any service call, so a non-admin caller gets the error
      // without anything being written.
      if (organisationSrv.current.isAdmin) {
        val command = request.body.transformInto[CreateLlmProvider]
        service
          .create(command)
          .map { createdProvider =>
            // Reports only whether an API key is stored, as a boolean, so the key itself never
            // appears in the response.
            OutputLlmProvider(
              createdProvider.providerId,
              createdProvider.providerName.value,
              createdProvider.description.value,
              createdProvider.baseUrl.value,
              createdProvider.apiKey.isDefined
            )
          }
      } else AuthorizationError("You must be in `admin` organisation to create an LLM provider").raiseError[Try, OutputLlmProvider]

    }

  /**
   * The body is a tuple: the provider id taken from the path, then the update payload.
   */
  private val updateLLMProvider: AuthCallableAction[(String, InputUpdateLlmProvider), OutputLlmProvider] =
    withEndpoint(ThirdPartyProviderEndpoints.updateLlmProvider)
      .authTransaction(db) { implicit request: AuthenticatedRequest[(String, InputUpdateLlmProvider)] => implicit graph: Graph =>
        if (organisationSrv.current.isAdmin) {
          val (id, payload) = request.body
          // withFieldConst puts the path id into the command's providerId, so the update targets
          // the provider named in the URL.
          val command = payload.into[UpdateLlmProvider].withFieldConst(_.providerId, id).transform
          service
            .update(command)
            .map { updatedProvider =>
              OutputLlmProvider(
                updatedProvider.providerId,
                updatedProvider.providerName.value,
                updatedProvider.description.value,
                updatedProvider.baseUrl.value,
                updatedProvider.apiKey.isDefined
              )
            }
        } else AuthorizationError("You must be in `admin` organisation to update an LLM provider").raiseError[Try, OutputLlmProvider]
      }

  private val deleteLLMProvider: AuthCallableAction[String, Unit] =
    withEndpoint(ThirdPartyProviderEndpoints.deleteLlmProvider)
      .authTransaction(db) { implicit request: AuthenticatedRequest[String] => implicit graph: Graph =>
        if (organisationSrv.current.isAdmin) {
          // The body is just the provider id; the result is the service's Try[Unit], so a failed
          // delete also fails the action.
          service.delete(DeleteLlmProvider(request.body))
        } else AuthorizationError("You must be in `admin` organisation to update an LLM provider").raiseError[Try, Unit]
      }

  private val listLLMProviders: AuthCallableAction[Unit, Seq[OutputLlmProvider]] =
    withEndpoint(ThirdPartyProviderEndpoints.listLlmProviders)
      .authRoTransaction(db) { _ => implicit graph =>
        service
          .getLLMProviders
          .map(_.map { provider =>
            OutputLlmProvider(
              provider.providerId,
              provider.providerName.value,
              provider.description.value,
              provider.baseUrl.value,
              provider.apiKey.isDefined
            )
          })

      }

  /**
   * Always returns a one-element list pairing the given provider id with the same two model names.
   * Any string works as the id, even one that matches no stored provider.
   */
  private val listLLMModels: AuthCallableAction[String, Seq[OutputThirdPartyLLMProviderModel]] =
    withEndpoint(ThirdPartyProviderEndpoints.listLlmModels)
      .auth { request =>
        val providerId = request.body
        // Returns a fixed list of models, the provider itself is not queried
        Success(
          List(
            OutputThirdPartyLLMProviderModel(
              providerId = providerId,
              models = List(
                "gemini-3.5-flash",
                "gpt-4o-mini"
              )
            )
          )
        )
      }

  /**
   * Gathers the five actions defined above into the controller's action list. Being lazy, it is
   * built on first access, after the action vals have been initialised.
   */
  override lazy val actions: Seq[ActionWrapper[_, _]] = List(
    listLLMProviders,
    listLLMModels,
    createLLMProvider,
    updateLLMProvider,
    deleteLLMProvider
  )
}
