/*
 * Checks that a ModelUpdater built for ProviderPatch turns a patch into field changes: a None
 * option changes nothing, a present value sets the mapped model field, and UpdateOrDelete.Delete
 * clears that field. It runs on the shared database and providerSrv from JanusDatabaseTest.
 */
package org.cyvetra.scalligraph.controllers

import org.cyvetra.scalligraph.janus.JanusDatabaseTest._
import org.cyvetra.scalligraph.models.UpdateOrDelete
import org.cyvetra.thehive.models.LlmProviderModel
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import play.api.libs.json.Json

case class ProviderPatch(name: Option[String], apiKey: Option[UpdateOrDelete[String]])

class ModelUpdaterTest {
  /**
   * Each withUpdateField pairs a patch accessor with a model field, so the patch's name is written
   * to providerName.
   */
  private val updater = ModelUpdaterBuilder[LlmProviderModel, ProviderPatch](LlmProviderModel.model)
    .withUpdateField(_.name, _.providerName)
    .withUpdateField(_.apiKey, _.apiKey)
    .build

  @Test def patchSetsPresentFieldsAndDeletesNulls(): Unit = {
    assertEquals(Nil, updater.fromPatch(ProviderPatch(None, None)))
    val created = db.tryTransaction(implicit graph => providerSrv.createEntity(LlmProviderModel("u1", "Old", "d", "http://127.0.0.1", Some("key")))).get
    val (_, changes) = db
      .tryTransaction(implicit graph => providerSrv.update(providerSrv.get(created), updater.fromPatch(ProviderPatch(Some("New"), Some(UpdateOrDelete.Delete)))))
      .get
    // Delete shows up as null in the returned change JSON, keyed by the model field name, and the
    // stored apiKey reads back as None.
    assertEquals(Json.obj("providerName" -> "New", "apiKey" -> null), changes)
    db.roTransaction { implicit graph =>
      val updated = providerSrv.get(created).head
      assertEquals(("New", None), (updated.providerName, updated.apiKey))
    }
  }
}
