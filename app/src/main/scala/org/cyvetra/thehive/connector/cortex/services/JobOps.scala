/*
 * Traversal steps for analyzer jobs. They move between a job, the observable it analysed and the
 * observables its report produced, and they build RichJob values. JobOps adds the visibility
 * filter and the step from an observable to its jobs.
 */
package org.cyvetra.thehive.connector.cortex.services

import org.cyvetra.scalligraph.auth.AuthContext
import org.cyvetra.scalligraph.traversal.{Converter, Traversal}
import org.cyvetra.thehive.connector.cortex.models.{Job, ObservableJob, ReportObservable, RichJob}
import org.cyvetra.thehive.models.Observable
import org.cyvetra.thehive.services.{TheHiveOps, TheHiveOpsNoDeps}

import java.util.{Map => JMap}

/**
 * Re-exports the library TraversalOps under this package and adds nothing to it.
 */
trait TraversalOps extends org.cyvetra.scalligraph.traversal.TraversalOps

trait JobOpsNoDeps extends TheHiveOpsNoDeps {

  implicit class JobOpsNoDepsDefs(traversal: Traversal.V[Job]) {

    /** The analysed observable */
    def observable: Traversal.V[Observable] = traversal.in[ObservableJob].v[Observable]

    /** The observables found by the analyzer */
    def reportObservables: Traversal.V[Observable] = traversal.out[ReportObservable].v[Observable]

    def richJob: Traversal[RichJob, JMap[String, Any], Converter[RichJob, JMap[String, Any]]] =
      // The report observables are folded into one list per job, so a job without any still yields
      // a RichJob with an empty Seq.
      traversal.project(_.by.by(_.reportObservables.richObservable.fold)).domainMap { case (job, observables) => RichJob(job, observables) }

    def richJobWithCustomRenderer[D, G, C <: Converter[D, G]](f: Traversal.V[Job] => Traversal[D, G, C]): Traversal[(RichJob, D), JMap[String, Any], Converter[(RichJob, D), JMap[String, Any]]] =
      traversal
        .project(_.by.by(_.reportObservables.richObservable.fold).by(f))
        .domainMap { case (job, observables, d) => RichJob(job, observables) -> d }
  }
}

/** Needs the services of TheHiveOps (organisationSrv, customFieldSrv) */
trait JobOps extends JobOpsNoDeps with TheHiveOps {

  implicit class JobOpsDefs(traversal: Traversal.V[Job]) {

    /** The jobs of the observables that the user sees */
    def visible(implicit authContext: AuthContext): Traversal.V[Job] = traversal.filter(_.observable.visible)
  }

  implicit class CortexObservableOpsDefs(traversal: Traversal.V[Observable]) {
    def jobs: Traversal.V[Job] = traversal.out[ObservableJob].v[Job]
  }
}

/** The operations on the report templates of the analyzers come with their controller */
trait AnalyzerTemplateOps
