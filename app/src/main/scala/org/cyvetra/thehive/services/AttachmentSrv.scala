/*
 * Manages attachment vertices whose bytes are kept in a binary store under the "attachments"
 * folder, keyed by attachmentId. Creating an attachment saves the bytes first and only then
 * creates the vertex with the size and three hex digests. Duplicating reuses the stored
 * attachmentId, so several vertices can share one content. Deleting removes the stored bytes only
 * once no vertex still uses that id. A mixin moves a user's temporary attachments onto an entity,
 * and a name check either rejects a clashing name or picks the first free numbered name.
 */
package org.cyvetra.thehive.services

import org.apache.pekko.stream.scaladsl.Source
import org.apache.pekko.util.ByteString
import org.cyvetra.scalligraph.models.Entity
import org.cyvetra.scalligraph.services.{EdgeSrv, VertexSrv}
import org.cyvetra.scalligraph.auth.AuthContext
import org.cyvetra.scalligraph.controllers.FFile
import org.cyvetra.scalligraph.{CreateError, EntityId}
import org.cyvetra.scalligraph.traversal.{Graph, Traversal}
import org.cyvetra.scalligraph.RichSeq
import org.cyvetra.thehive.models._

import java.io.InputStream
import java.nio.file.Files
import java.security.MessageDigest
import java.util.UUID
import scala.util.{Failure, Success, Try}

trait HasAttachmentsSrv[HA <: HasAttachments, EAEdge <: Product] extends TheHiveOpsNoDeps {
  val userSrv: UserSrv
  val attachmentSrv: AttachmentSrv

  def addTemporaryAttachments(
      entity: HA with Entity,
      attachmentIds: Set[EntityId],
      attachmentEdge: () => EAEdge,
      attachmentEdgeSrv: EdgeSrv[EAEdge, HA, Attachment],
      markUpdated: () => Unit = () => ()
  )(implicit graph: Graph, authContext: AuthContext): Try[Seq[Attachment with Entity]] = {
    // Only ids found among the current user's temporary attachments are used, so ids that are not
    // found are skipped and the result can be shorter than attachmentIds.
    val attachments = userSrv.current.temporaryAttachments.hasId(attachmentIds.toSeq: _*).toSeq
    for {
      _ <- attachments.toTry { attachment =>
        for {
          _ <- attachmentEdgeSrv.create(attachmentEdge(), entity, attachment)
          // Removing the user's incoming temporary edge after linking means the attachment no
          // longer shows up as temporary for that user.
          _ = attachmentSrv.get(attachment).inE[UserTemporaryAttachment].remove()
        } yield attachment
      }
      // Because this runs inside the for-comprehension, markUpdated is not called when the linking
      // step returns a Failure.
      _ = markUpdated()
    } yield attachments
  }
}

trait HasAttachments extends Product

/**
 * The attachments: their content is in the binary store, under their attachmentId, with its hashes
 * (SHA-256, SHA-1, MD5); several attachments may share one content.
 */
class AttachmentSrv(storageSrv: StorageSrv) extends VertexSrv[Attachment] with TheHiveOpsNoDeps {
  private val folder = "attachments"

  override def getByName(name: String)(implicit graph: Graph): Traversal.V[Attachment] = startTraversal.getByAttachmentId(name)

  /**
   * Digests come in the order SHA-256, SHA-1, MD5, each as lowercase hex with two characters per
   * byte, so a byte of value 10 becomes "0a".
   */
  private def hashes(data: Array[Byte]): Seq[Hash] =
    Seq("SHA-256", "SHA-1", "MD5").map(algorithm => Hash(MessageDigest.getInstance(algorithm).digest(data).map("%02x".format(_)).mkString))

  def create(filename: String, contentType: String, data: Array[Byte], access: Access, accessUsers: Set[String])(implicit
      graph: Graph,
      authContext: AuthContext
  ): Try[Attachment with Entity] = {
    // A fresh random UUID becomes the storage key, and the vertex is created only when saveBinary
    // succeeds.
    val attachmentId = UUID.randomUUID().toString
    storageSrv
      .saveBinary(folder, attachmentId, data)
      .flatMap(_ => createEntity(Attachment(filename, data.length.toLong, contentType, hashes(data), attachmentId, Some(access), accessUsers)))
  }

  def create(file: FFile, access: Access, accessUsers: Set[String])(implicit graph: Graph, authContext: AuthContext): Try[Attachment with Entity] =
    // The whole uploaded file is read into memory, and a read error becomes a Failure before
    // anything is stored.
    Try(Files.readAllBytes(file.filepath)).flatMap(create(file.filename, file.contentType, _, access, accessUsers))

  def create(file: FFile)(implicit graph: Graph, authContext: AuthContext): Try[Attachment with Entity] =
    create(file, HasAccess.defaultAccess, HasAccess.defaultAccessUsers)

  /** A new attachment with the content of another one */
  def duplicate(
      filename: String,
      contentType: String,
      attachmentId: String,
      access: Access = HasAccess.defaultAccess,
      accessUsers: Set[String] = HasAccess.defaultAccessUsers
  )(implicit graph: Graph, authContext: AuthContext): Try[Attachment with Entity] =
    startTraversal.getByAttachmentId(attachmentId).getOrFail("Attachment").flatMap { original =>
      // Copying the found vertex keeps its attachmentId, size and hashes, so nothing new is
      // written to the store, and organisationIds start empty.
      createEntity(original.copy(name = filename, contentType = contentType, access = Some(access), accessUsers = accessUsers, organisationIds = Set.empty))
    }

  /** Whether its content is in the store */
  def exists(attachment: Attachment with Entity): Boolean = storageSrv.exists(folder, attachment.attachmentId)

  def stream(attachment: Attachment): InputStream = storageSrv.loadBinary(folder, attachment.attachmentId)

  def source(attachment: Attachment): Source[ByteString, _] = storageSrv.source(folder, attachment.attachmentId)

  /** The file, renamed `name (1).ext` … when an attachment of the traversal has its name and renaming is allowed */
  def checkNameOrRename(file: FFile, existing: Traversal.V[Attachment], context: String, canRename: Boolean): Try[FFile] = {
    // Only the names of the given traversal count as clashes.
    val names = existing.value(_.name).toSet
    if (!names.contains(file.filename)) Success(file)
    else if (!canRename) Failure(CreateError(s"An attachment named ${file.filename} already exists in $context"))
    else {
      // The extension starts at the last dot, so "a.tar.gz" gives base "a.tar" and extension
      // ".gz". A leading dot (index 0) is not treated as an extension, so ".env" becomes ".env
      // (1)".
      val (base, extension) = file.filename.lastIndexOf('.') match {
        case i if i > 0 => file.filename.take(i) -> file.filename.drop(i)
        case _          => file.filename         -> ""
      }
      // Tries "base (1)ext", "base (2)ext", and so on, and the first name not taken wins; the set
      // of names is finite, so get always finds one.
      Success(file.copy(filename = Iterator.from(1).map(i => s"$base ($i)$extension").find(!names.contains(_)).get))
    }
  }

  /** Removes the attachment, and its content when no other attachment has it */
  override def delete(attachment: Attachment with Entity)(implicit graph: Graph, authContext: AuthContext): Try[Boolean] =
    // The stored bytes are checked whether or not a vertex was removed, and they are deleted only
    // when no remaining vertex has this attachmentId.
    Try(get(attachment).remove() > 0).map { removed =>
      if (!startTraversal.getByAttachmentId(attachment.attachmentId).exists()) storageSrv.delete(folder, attachment.attachmentId)
      removed
    }
}
