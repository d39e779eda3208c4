/*
 * Product type exposing its tags as a sequence of strings.
 */
package org.cyvetra.thehive.services

trait HasTags extends Product {
  val tags: Seq[String]
}
