package org.cyvetra.thehive.flow.providers

import cats.implicits._
import org.cyvetra.scalligraph.auth.AuthContext
import org.cyvetra.scalligraph.services.VertexSrv
import org.cyvetra.scalligraph.traversal.Graph
import org.cyvetra.thehive.dto.String512NonBlank
import org.cyvetra.thehive.models.LlmProviderModel

import scala.util.Try

class JanusGraphLlmProviders extends VertexSrv[LlmProviderModel] with LlmProviders {

  /**
   * sequence folds the per-vertex results into one Try, so a single invalid vertex fails the whole
   * listing.
   */
  override def all(implicit graph: Graph): Try[List[LlmProvider]]                        = startTraversal.toList.map(toDomain).sequence
  override def save(provider: LlmProvider)(implicit graph: Graph, authContext: AuthContext): Try[Unit] =
    createEntity(toModel(provider)).void

  private def toModel(provider: LlmProvider): LlmProviderModel = LlmProviderModel(
    provider.providerId,
    provider.providerName.value,
    provider.description.value,
    provider.baseUrl.value,
    provider.apiKey.map(_.value)
  )

  private def toDomain(model: LlmProviderModel): Try[LlmProvider] =
    (
      Try(String512NonBlank("providerName", model.providerName)),
      Try(String512NonBlank("description", model.description)),
      Try(org.cyvetra.thehive.dto.HttpUrl("baseUrl", model.baseUrl)),
      model.apiKey.map(key => org.cyvetra.thehive.dto.StringBetween32And2048("apiKey", key)).sequence
    ).mapN {
      case (providerName, description, baseUrl, apiKey) =>
        LlmProvider(
          model.providerId,
          providerName,
          description,
          baseUrl,
          apiKey
        )
    }

  override def get(providerId: String)(implicit graph: Graph, authContext: AuthContext): Try[Option[LlmProvider]] =
    // Only the first matching vertex is read, and no match gives Success(None).
    startTraversal.hasEq(_.providerId, providerId).headOption.map(toDomain).sequence

  override def update(provider: LlmProvider)(implicit graph: Graph, authContext: AuthContext): Try[Unit] = {
    val model = toModel(provider)
    // All four stored fields are rewritten from the provider, and Try turns a traversal exception
    // into a Failure.
    Try(
      startTraversal
        .hasEq(_.providerId, model.providerId)
        .update(_.providerName, model.providerName)
        .update(_.description, model.description)
        .update(_.baseUrl, model.baseUrl)
        .update(_.apiKey, model.apiKey)
        .markUpdated
        .iterate()
    )
  }

  override def delete(providerId: String)(implicit graph: Graph, authContext: AuthContext): Try[Unit] =
    Try(startTraversal.hasEq(_.providerId, providerId).remove()).void
}
