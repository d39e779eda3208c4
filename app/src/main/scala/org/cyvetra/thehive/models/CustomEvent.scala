/*
 * Defines a CustomEvent vertex with a required start date and title, plus an optional end date and
 * an optional description.
 */
package org.cyvetra.thehive.models

import org.cyvetra.scalligraph.models._

import java.util.Date

@BuildVertexEntity
case class CustomEvent(
    date: Date,
    endDate: Option[Date],
    @FullTextIndex title: String,
    @FullTextOnlyIndex description: Option[String]
)
