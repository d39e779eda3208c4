/*
 * Keeps one report template per analyzer, keyed by workerId. create refuses a second template for
 * the same analyzer, and setContent rewrites the content property. importZip reads the HTML
 * entries of a zip archive and creates or overwrites the template of each analyzer found.
 */
package org.cyvetra.thehive.connector.cortex.services

import org.cyvetra.scalligraph.auth.AuthContext
import org.cyvetra.scalligraph.controllers.FFile
import org.cyvetra.scalligraph.models.Entity
import org.cyvetra.scalligraph.query.PropertyUpdater
import org.cyvetra.scalligraph.services.VertexSrv
import org.cyvetra.scalligraph.traversal.{Graph, Traversal}
import org.cyvetra.scalligraph.CreateError
import org.cyvetra.thehive.connector.cortex.models.AnalyzerTemplate
import play.api.libs.json.Json

import java.util.zip.ZipFile
import scala.jdk.CollectionConverters._
import scala.util.{Failure, Try}

/** The report templates of the analyzers, one per analyzer name (their "name") */
class AnalyzerTemplateSrv extends VertexSrv[AnalyzerTemplate] {
  /**
   * Matches on workerId, so getByName(x) finds the template of analyzer x.
   */
  override def getByName(name: String)(implicit graph: Graph): Traversal.V[AnalyzerTemplate] = startTraversal.has(_.workerId, name)

  def create(template: AnalyzerTemplate)(implicit graph: Graph, authContext: AuthContext): Try[AnalyzerTemplate with Entity] =
    if (getByName(template.workerId).exists()) Failure(CreateError(s"The analyzer ${template.workerId} already has a template"))
    else createEntity(template)

  def setContent(traversal: Traversal.V[AnalyzerTemplate], content: String)(implicit graph: Graph, authContext: AuthContext): Try[AnalyzerTemplate with Entity] =
    // The updater writes the raw content property on the vertex. The traversal is then read back,
    // and the call fails if it matched nothing.
    update(traversal, Seq(PropertyUpdater(Seq("content"), content)((vertex, _, _) => Try { vertex.property("content", content); Json.obj("content" -> content) })))
      .flatMap(_._1.getOrFail("AnalyzerTemplate"))

  /**
   * Imports the templates of a zip archive: `<analyzer>/long.html` (the catalog layout) or
   * `<analyzer>.html`; other entries (such as `short.html`) are skipped. An existing template of the
   * analyzer gets the new content. Gives, per analyzer name, whether its template was stored.
   */
  def importZip(file: FFile)(implicit graph: Graph, authContext: AuthContext): Try[Map[String, Boolean]] =
    Try(new ZipFile(file.filepath.toFile)).map { zip =>
      // The entry iterator is lazy, so toMap must run inside the try so that every entry is read
      // before the zip is closed. When two entries name the same analyzer, the later result wins
      // in the map.
      try zip
        .entries()
        .asScala
        .filterNot(_.isDirectory)
        .flatMap { entry =>
          // For example, a/long.html gives a and x/b.html gives b, while short.html is skipped
          // anywhere.
          entry.getName.split('/').toSeq match {
            case parents :+ "long.html" if parents.nonEmpty => Some(parents.last -> entry)
            case _ :+ name if name.endsWith(".html") && name != "short.html" => Some(name.stripSuffix(".html") -> entry)
            case _                                                            => None
          }
        }
        .map {
          case (analyzer, entry) =>
            val content = new String(zip.getInputStream(entry).readAllBytes(), "UTF-8")
            // An existing template is overwritten rather than refused, and a write that fails
            // yields false instead of failing the whole import.
            val stored = getByName(analyzer).headOption() match {
              case Some(_) => setContent(getByName(analyzer), content)
              case None    => createEntity(AnalyzerTemplate(analyzer, content))
            }
            analyzer -> stored.isSuccess
        }
        .toMap
      finally zip.close()
    }
}
