/*
 * Product type with both access settings and organisation ids.
 */
package org.cyvetra.thehive.services

import org.cyvetra.thehive.models.HasOrganisationIds

trait HasAccessWithAudit extends Product with HasAccess with HasOrganisationIds
