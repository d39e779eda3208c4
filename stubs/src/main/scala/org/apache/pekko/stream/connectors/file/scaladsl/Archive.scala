// Stands in for pekko-connectors-file (Archive.zipReader), which no registry serves: the entries of
// a zip file, each with its content.
package org.apache.pekko.stream.connectors.file.scaladsl

import org.apache.pekko.NotUsed
import org.apache.pekko.stream.connectors.file.ZipArchiveMetadata
import org.apache.pekko.stream.scaladsl.Source
import org.apache.pekko.util.ByteString

import java.io.File
import java.util.zip.ZipFile
import scala.jdk.CollectionConverters._

object Archive {
  def zipReader(file: File): Source[(ZipArchiveMetadata, Source[ByteString, NotUsed]), NotUsed] =
    Source.lazySource { () =>
      val zip = new ZipFile(file)
      val entries = zip.entries().asScala.filterNot(_.isDirectory).map { entry =>
        ZipArchiveMetadata(entry.getName) -> Source.single(ByteString(zip.getInputStream(entry).readAllBytes()))
      }.toList
      zip.close()
      Source(entries)
    }.mapMaterializedValue(_ => NotUsed)
}
