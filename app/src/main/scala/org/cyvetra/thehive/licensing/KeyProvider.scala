/*
 * Loads JWK keys from PEM text, given paths or streams, putting every key that parses into a
 * JWKSet and returning the failures alongside instead of stopping at the first one.
 */
package org.cyvetra.thehive.licensing

import com.nimbusds.jose.jwk.{JWK, JWKSet}

import java.io.{BufferedInputStream, FileNotFoundException, InputStream}
import java.nio.file.{Files, Path}
import scala.io.Source
import scala.jdk.CollectionConverters._
import scala.util.{Failure, Try}

object KeyProvider {
  def fromFiles(keyFiles: Path*): (JWKSet, Seq[(Path, Throwable)]) = {
    val keys = keyFiles.map(k => k -> parsePEMFile(k))
    new JWKSet(keys.flatMap(_._2.toOption).asJava) -> keys.collect { case (path, Failure(ex)) => path -> ex }
  }

  /**
   * Streams are read to the end but not closed here; the caller keeps ownership of them.
   */
  def fromStream(keyStream: InputStream*): (JWKSet, Seq[Throwable]) = {
    val keys = keyStream.map(parsePEMInput)
    new JWKSet(keys.flatMap(_.toOption).asJava) -> keys.collect { case Failure(ex) => ex }
  }

  private def parsePEMFile(file: Path): Try[JWK] =
    // A missing path becomes a FileNotFoundException failure instead of an exception.
    if (!Files.exists(file))
      Failure(new FileNotFoundException(s"$file does not exists"))
    else {
      val is = new BufferedInputStream(Files.newInputStream(file))
      try parsePEMInput(is)
      finally is.close()
    }

  private def parsePEMInput(inputStream: InputStream): Try[JWK] =
    Try {
      val fileContent = Source.fromInputStream(inputStream).mkString
      JWK.parseFromPEMEncodedObjects(fileContent)
    }
}
