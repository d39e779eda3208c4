package org.cyvetra.scalligraph.models

import org.cyvetra.scalligraph.EntityId

import java.util.Date

/** What the database adds to every model: its id, its label, and who created and updated it when. */
trait Entity {
  def _id: EntityId
  def _label: String
  def _createdBy: String
  def _updatedBy: Option[String]
  def _createdAt: Date
  def _updatedAt: Option[Date]
}
