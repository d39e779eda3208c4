package org.cyvetra.thehive.migration.th4

import org.apache.pekko.actor.ActorSystem
import org.cyvetra.scalligraph.janus.JanusDatabase
import org.cyvetra.scalligraph.models.{Database, UpdatableSchema}
import play.api.Configuration

/**
 * The database of the program for the commands that work on it outside the program: JanusGraph opened
 * with the settings of `db.janusgraph`, its schema brought up to the given schemas as the program does
 * at start. Opened at the first `get`.
 */
class JanusDatabaseProvider(configuration: Configuration, system: ActorSystem, schemas: Set[UpdatableSchema]) {
  lazy val get: Database = {
    val db = JanusDatabase(configuration)
    db.updateSchema(schemas.toSeq).failed.foreach { error =>
      db.close()
      throw error
    }
    db
  }
}
