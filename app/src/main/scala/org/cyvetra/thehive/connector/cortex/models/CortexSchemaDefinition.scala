package org.cyvetra.thehive.connector.cortex.models

import org.cyvetra.scalligraph.auth.AuthContext
import org.cyvetra.scalligraph.models.{Model, Operations, Schema, UpdatableSchema}
import org.cyvetra.thehive.services.LocalUserSrv

import scala.util.Try

/** The models of the Cortex connector: the jobs of the analyzers and the actions of the responders */
object CortexSchemaDefinition extends Schema with UpdatableSchema {
  val name: String = "cortex"

  override lazy val modelList: Seq[Model] = Seq(Job.model, ObservableJob.model, ReportObservable.model, Action.model, ActionContext.model, AnalyzerTemplate.model)

  val operations: Operations = Operations(this)

  override def withAuthContext[A](body: AuthContext => Try[A]): Try[A] = LocalUserSrv.systemAuthContext(body)
}
