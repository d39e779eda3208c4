/*
 * Resolves display labels for case reports from a per-language JSON object of strings, falling
 * back to English text or to the key itself when an entry is missing. The companion object loads
 * `<lang>.json` from the classpath, merges it over English and caches the result per language,
 * while the class methods build lookup keys for entities, common terms and widget kinds.
 */
package org.cyvetra.thehive.services.reports

import org.cyvetra.scalligraph.RichTry
import org.cyvetra.thehive.dto.v1.CaseReportWidget.Kind
import play.api.cache.SyncCacheApi
import play.api.libs.json.{JsObject, Json}
import play.api.Logger

import scala.concurrent.duration.DurationInt
import scala.util.Using

case class Translations(js: JsObject) {

  def translate(key: String, default: String): String = translateOpt(key).getOrElse(default)

  /**
   * The key is read as one top-level field name rather than a path, so dotted keys must exist
   * literally in the JSON; a missing or non-string value gives None.
   */
  private def translateOpt(key: String): Option[String] = (js \ key).asOpt[String]

  def alert: String => String       = entityField("alert")
  def observable: String => String  = entityField("observable")
  def task: String => String        = entityField("task")
  def ttp: String => String         = entityField("ttp")
  def log: String => String         = entityField("log")
  /**
   * For example, `alert("title")` tries `report-template.intl.alert.title`, then
   * `report-template.intl.title`, and otherwise returns `title`.
   */
  private def entityField(entityName: String)(fieldName: String): String =
    translateOpt(s"report-template.intl.$entityName.$fieldName")
      .getOrElse(translate(s"report-template.intl.$fieldName", fieldName))

  def common(key: String): String = translate(s"common.$key", key)

  /**
   * An untranslated widget label falls back to the kind's `entryName`.
   */
  def widget(kind: Kind): String =
    translate(
      s"report-template.widgets.${kind match {
        case Kind.Text             => "text"
        case Kind.Image            => "image"
        case Kind.CustomFields     => "custom-fields"
        case Kind.CustomFieldsList => "custom-fields-list"
        case Kind.AlertTable       => "alert-table"
        case Kind.AlertList        => "alert-list"
        case Kind.ObservableTable  => "observable-table"
        case Kind.ObservableList   => "observable-list"
        case Kind.TaskTable        => "task-table"
        case Kind.TaskList         => "task-list"
        case Kind.TTPTable         => "ttp-table"
        case Kind.TTPList          => "ttp-list"
        case Kind.Timeline         => "timeline"
        case Kind.Comments         => "comments"
        case Kind.Pages            => "pages"
      }}",
      kind.entryName
    )
}

object Translations {

  // English translations are the base; other languages are merged over them
  def getTranslations(lang: String, cache: SyncCacheApi, logger: Logger): Translations =
    // Changes to resource files show up only after an entry expires, one hour after loading.
    cache.getOrElseUpdate(s"i18n-$lang", 1.hour) {
      val enJs = getTranslationsJs("en", logger)
      if (lang == "en") Translations(enJs)
      else {
        val langJs = getTranslationsJs(lang, logger)
        // On conflicting keys the language's value wins, and keys it lacks keep their English
        // text.
        Translations(enJs.deepMerge(langJs))
      }
    }

  /**
   * Any failure to open or parse the file is logged and gives an empty object, so lookups fall
   * back to their defaults.
   */
  private def getTranslationsJs(lang: String, logger: Logger): JsObject =
    Using(getClass.getClassLoader.getResourceAsStream(s"$lang.json")) { langFile =>
      Json.parse(langFile).as[JsObject]
    }.recoverTotal { error =>
      logger.warn(s"Could not load translations for language [$lang]", error)
      Json.obj()
    }
}
