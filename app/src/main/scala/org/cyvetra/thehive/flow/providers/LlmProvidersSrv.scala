/*
 * Manages stored LLM provider records: it lists them, and it creates, updates or deletes them
 * after trimming and re-checking the fields the user supplied. Each successful write adds a
 * listener to the current graph transaction, so the registered change callback runs only when that
 * transaction commits. Update and delete first load the existing record and fail with
 * NotFoundError when it is absent. Update keeps the stored API key when the command gives none.
 */
package org.cyvetra.thehive.flow.providers

import eu.timepit.refined.api.RefType
import org.apache.tinkerpop.gremlin.structure.Transaction
import org.cyvetra.scalligraph.auth.AuthContext
import org.cyvetra.scalligraph.traversal.Graph
import org.cyvetra.thehive.dto._
import org.cyvetra.scalligraph.NotFoundError

import java.util.UUID
import java.util.concurrent.atomic.AtomicReference
import scala.util.{Failure, Success, Try}

class LlmProvidersSrv(repository: LlmProviders) {

  /** Callback invoked when a create/update/delete transaction commits. */
  private val providersChangeListener = new AtomicReference[() => Unit](() => ())

  /**
   * Replaces any earlier callback, so only the most recent one is ever invoked.
   */
  def onProvidersChange(callback: () => Unit): Unit = providersChangeListener.set(callback)

  def getLLMProviders(implicit graph: Graph): Try[List[LlmProvider]] = repository.all

  def create(command: CreateLlmProvider)(implicit
    graph: Graph,
    authContext: AuthContext
  ): Try[LlmProvider] =
    for {
      normalized <- normalize(
        command.providerName,
        command.description,
        command.baseUrl,
        command.apiKey
      )
      provider = LlmProvider(
        providerId = UUID.randomUUID().toString,
        providerName = normalized.providerName,
        description = normalized.description,
        baseUrl = normalized.baseUrl,
        apiKey = normalized.apiKey
      )
      _ <- repository.save(provider)
      // Runs only after save succeeds. Because the callback waits for commit, a transaction that
      // rolls back after the save never fires it.
      _ = notifyProvidersChangeOnCommit()
    } yield provider

  def update(command: UpdateLlmProvider)(implicit
    graph: Graph,
    authContext: AuthContext
  ): Try[LlmProvider] =
    for {
      existing <- repository.get(command.providerId).flatMap {
        case Some(provider) => Success(provider)
        case None           => Failure(NotFoundError(s"LLM provider ${command.providerId} not found"))
      }
      normalized <- normalize(
        command.providerName,
        command.description,
        command.baseUrl,
        command.apiKey
      )
      provider = LlmProvider(
        providerId = command.providerId,
        providerName = normalized.providerName,
        description = normalized.description,
        baseUrl = normalized.baseUrl,
        // When apiKey is omitted, keep the existing secret.
        apiKey = normalized.apiKey.orElse(existing.apiKey)
      )
      _ <- repository.update(provider)
      _ = notifyProvidersChangeOnCommit()
    } yield provider

  def delete(command: DeleteLlmProvider)(implicit
    graph: Graph,
    authContext: AuthContext
  ): Try[Unit] =
    for {
      provider <- repository.get(command.providerId).flatMap {
        case Some(existing) => Success(existing)
        case None           => Failure(NotFoundError(s"LLM provider ${command.providerId} not found"))
      }
      _ <- repository.delete(provider.providerId)
      _ = notifyProvidersChangeOnCommit()
    } yield ()

  /**
   * Each call adds a separate listener, so two writes in one transaction fire the callback twice
   * on commit. The listener reads the reference at commit time and uses whichever callback is
   * current then.
   */
  private def notifyProvidersChangeOnCommit()(implicit graph: Graph): Unit =
    graph.addTransactionListener { (status: Transaction.Status) =>
      if (status == Transaction.Status.COMMIT) providersChangeListener.get().apply()
    }

  private def normalize(
    providerName: String512NonBlank,
    description: String512NonBlank,
    baseUrl: HttpUrl,
    apiKey: Option[StringBetween32And2048]
  ): Try[NormalizedLlmProviderFields] = {
    // unsafeFrom re-checks each trimmed value against its refined type and throws if the value
    // fails.
    val normalizedProviderName = RefType.applyRef[String512NonBlank].unsafeFrom(providerName.value.trim)
    val normalizedDescription  = RefType.applyRef[String512NonBlank].unsafeFrom(description.value.trim)
    val normalizedBaseUrl      = RefType.applyRef[HttpUrl].unsafeFrom(baseUrl.value.trim)

    val normalizedApiKey: Try[Option[StringBetween32And2048]] =
      // An absent key gives Success(None). A present key is trimmed and validated, and a failure
      // there fails the whole create or update.
      apiKey.fold(Success(None): Try[Option[StringBetween32And2048]]) { key =>
        StringBetween32And2048("apiKey", key.value.trim).map(Some(_))
      }

    normalizedApiKey.map(optApiKey =>
      NormalizedLlmProviderFields(
        normalizedProviderName,
        normalizedDescription,
        normalizedBaseUrl,
        optApiKey
      )
    )
  }
}

/**
 * Carries the trimmed, validated fields from normalize into the construction of LlmProvider.
 */
private case class NormalizedLlmProviderFields(
  providerName: String512NonBlank,
  description: String512NonBlank,
  baseUrl: HttpUrl,
  apiKey: Option[StringBetween32And2048]
)
