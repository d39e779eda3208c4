// Stands in for pekko-connectors-file (ZipArchiveMetadata), which no registry serves: the name of
// an entry of a zip file.
package org.apache.pekko.stream.connectors.file

final class ZipArchiveMetadata(entryName: String) {
  def name(): String    = entryName
  def getName(): String = entryName
}

object ZipArchiveMetadata {
  def apply(name: String): ZipArchiveMetadata = new ZipArchiveMetadata(name)
}
