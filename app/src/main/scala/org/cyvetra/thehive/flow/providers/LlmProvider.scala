/*
 * Plain data shapes for an LLM provider: a create request without an id, an update request and a
 * stored record that both carry one, and a delete request holding only the id.
 */
package org.cyvetra.thehive.flow.providers

import org.cyvetra.thehive.dto.{HttpUrl, String512NonBlank, StringBetween32And2048}

/**
 * apiKey is an Option, so a provider can be created without any key.
 */
case class CreateLlmProvider(providerName: String512NonBlank, description: String512NonBlank, baseUrl: HttpUrl, apiKey: Option[StringBetween32And2048])

case class UpdateLlmProvider(
    providerId: String,
    providerName: String512NonBlank,
    description: String512NonBlank,
    baseUrl: HttpUrl,
    apiKey: Option[StringBetween32And2048]
)

case class LlmProvider(
    providerId: String,
    providerName: String512NonBlank,
    description: String512NonBlank,
    baseUrl: HttpUrl,
    apiKey: Option[StringBetween32And2048]
)

case class DeleteLlmProvider(providerId: String)
