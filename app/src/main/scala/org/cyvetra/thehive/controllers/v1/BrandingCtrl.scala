/*
 * Exposes the platform's branding settings (title, login logo, menu logo and favicon) through four
 * endpoints. Setting a branding and deleting an attachment run in authenticated write
 * transactions. Reading the branding or one attachment runs as an anonymous action inside a
 * read-only transaction. The two attachment actions first turn the incoming kind string into a
 * BrandingAttachmentKind through withAttachmentKind, so an unknown kind fails before the database
 * is touched.
 */
package org.cyvetra.thehive.controllers.v1

import org.cyvetra.scalligraph.BadRequestError
import org.cyvetra.scalligraph.NotFoundError
import org.cyvetra.scalligraph.controllers._
import org.cyvetra.scalligraph.models.Database
import org.cyvetra.thehive.CapabilityEndpoint
import org.cyvetra.thehive.controllers.TapirUtils.PartOps
import org.cyvetra.thehive.controllers.v1.Conversion._
import org.cyvetra.thehive.dto.v1.InputBranding
import org.cyvetra.thehive.dto.v1.OutputAttachmentContent
import org.cyvetra.thehive.dto.v1.OutputBranding
import org.cyvetra.thehive.endpoints.v1.BrandingEndpoints
import org.cyvetra.thehive.models.BrandingAttachmentKind
import org.cyvetra.thehive.models.BrandingAttachmentKind.loginLogo
import org.cyvetra.thehive.models.BrandingAttachmentKind.menuLogo
import org.cyvetra.thehive.services.BrandingOps
import org.cyvetra.thehive.services.BrandingSrv
import org.cyvetra.thehive.services.TheHiveOpsNoDeps

import scala.util.Failure
import scala.util.Success
import scala.util.Try

class BrandingCtrl(
    withEndpoint: CapabilityEndpoint,
    brandingSrv: BrandingSrv,
    attachmentUtils: AttachmentUtils,
    implicit val db: Database
) extends BaseCtrl
    with TheHiveOpsNoDeps
    with BrandingOps {

  val setBranding: AuthCallableAction[InputBranding, OutputBranding] =
    withEndpoint(BrandingEndpoints.set).authTransaction(db) { implicit request => implicit graph =>
      val branding: InputBranding = request.body
      // Only the logos present in the input become entries, keyed by their kind; each kind appears
      // at most once, so toMap cannot drop any of them.
      val attachments: Map[BrandingAttachmentKind, FFile] = List(
        branding.loginLogo.map(loginLogo      -> _.toFFile),
        branding.menuLogo.map(menuLogo        -> _.toFFile),
        branding.favicon.map(BrandingAttachmentKind.favicon -> _.toFFile)
      ).flatten.toMap
      // A request with no usable logo and an empty title is rejected before anything is written.
      if (attachments.isEmpty && branding.title.isEmpty)
        Failure(BadRequestError("Title is empty and logos are invalid."))
      else
        for {
          _ <- brandingSrv.set(branding.toBranding, attachments)
          // Reads the branding back in the same transaction so the response shows the stored
          // state, including attachments that were kept from before.
          richBranding <- brandingSrv
            .startTraversal
            .richBranding
            .getOrFail("Branding")
        } yield richBranding.toOutput
    }

  val deleteAttachment: AuthCallableAction[String, Unit] =
    withEndpoint(BrandingEndpoints.deleteAttachment).authTransaction(db) { implicit request => implicit graph =>
      // The deletion result is discarded; the caller gets Unit or the failure.
      withAttachmentKind(request.body)(brandingSrv.deleteAttachment(_).map(_ => ()))
    }

  val getBranding: AnonymousAction[Unit, OutputBranding] =
    withEndpoint(BrandingEndpoints.get).apply { _ =>
      db.roTransaction(implicit graph =>
          brandingSrv
            .startTraversal
            .richBranding
            .getOrFail("Branding")
        )
        .map(_.toOutput)
    }

  val getBrandingAttachment: AnonymousAction[(String, Option[String]), OutputAttachmentContent] =
    withEndpoint(BrandingEndpoints.getAttachment)
      .apply { request =>
        val (kindStr, eTagOpt) = request.body
        withAttachmentKind(kindStr) { kind =>
          db.roTransaction { implicit graph =>
              brandingSrv
                .startTraversal
                .attachment(kind)
                .getOrFail("Branding")
            }
            .flatMap {
              // The content-type check ignores case, so "IMAGE/PNG" passes, while "image/gif"
              // yields BadRequestError even though the attachment exists.
              case attachment if attachment.contentType.toLowerCase == "image/png" || attachment.contentType.toLowerCase == "image/jpeg" ||
                  attachment.contentType.toLowerCase() == "image/jpg" =>
                Success(attachmentUtils.toOutputContent(attachment, eTagOpt))
              case _ => Failure(BadRequestError("Branding attachment is not a png or jpeg image"))
            }
        }
      }

  /**
   * Compares value with each kind's toString exactly and case-sensitively; when nothing matches,
   * body is not run and a NotFoundError names the value.
   */
  private def withAttachmentKind[A](value: String)(body: BrandingAttachmentKind => Try[A]): Try[A] =
    BrandingAttachmentKind
      .values
      .find(_.toString == value)
      .map(body)
      .getOrElse(Failure(NotFoundError(s"Attachment $value not found")))

  /**
   * Only the actions listed here are returned by this controller's actions.
   */
  override def actions: Seq[ActionWrapper[_, _]] = Seq(
    setBranding,
    deleteAttachment,
    getBranding,
    getBrandingAttachment
  )

}
