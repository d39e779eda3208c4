/*
 * Product type exposing an optional assignee as a string.
 */
package org.cyvetra.thehive.services

trait HasAssignee extends Product {
  val assignee: Option[String]
}
