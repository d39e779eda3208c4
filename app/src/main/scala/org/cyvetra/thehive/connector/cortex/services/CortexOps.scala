/*
 * Combine the Cortex operation traits into two mixins; CortexOps adds ActionOps and JobOps.
 */
package org.cyvetra.thehive.connector.cortex.services

trait CortexOps
    extends CortexOpsNoDeps
    with ActionOps
    with TraversalOps
    with JobOps

trait CortexOpsNoDeps
    extends ActionOpsNoDeps
    with TraversalOps
    with JobOpsNoDeps
    with AnalyzerTemplateOps
