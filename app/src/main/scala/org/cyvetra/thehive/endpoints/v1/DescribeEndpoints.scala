/*
 * Declares the two authenticated read endpoints that describe the data models, both under the
 * Describe tag.
 */
package org.cyvetra.thehive.endpoints.v1

import org.cyvetra.thehive.dto.v1.EntityDescription

object DescribeEndpoints extends V1Endpoints {
  val tag = "Describe"

  val describe: AuthenticatedEndpoint[String, EntityDescription] = secureEndpoint
    .tag(tag)
    .name("Describe a model")
    .summary("Describe a model")
    .description("Returns the properties of a model, with their type, cardinality, index type and, for an enumeration, the allowed values.")
    .in("describe" / path[String]("model").description("Name of the model, such as `case`, `alert` or `observable`."))
    .get
    .out(jsonBody[EntityDescription].description("Success"))

  /**
   * The fixed segment _all sits where describe takes its model parameter, so the path
   * /describe/_all fits both endpoint shapes. Which of the two answers depends on the order in
   * which the server tries them.
   */
  val describeAll: AuthenticatedEndpoint[Unit, Map[String, EntityDescription]] = secureEndpoint
    .tag(tag)
    .name("Describe all models")
    .summary("Describe all models")
    .description("Returns the description of every model, keyed by model name.")
    .in("describe" / "_all")
    .get
    .out(jsonBody[Map[String, EntityDescription]].description("Success"))
}
