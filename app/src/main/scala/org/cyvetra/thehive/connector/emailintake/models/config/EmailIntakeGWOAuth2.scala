package org.cyvetra.thehive.connector.emailintake.models.config

import org.cyvetra.scalligraph.traversal.Graph
import play.api.libs.json.{Json, OFormat}

import java.util.Date
import scala.jdk.OptionConverters.RichOptional

/**
  * This class contains fields related to OAuth2 Authorization flow via Google Workspace
  * @param configId the configuration ID
  * @param authorizationCode the authorization code that was exchanged for an access token
  * @param token access token
  * @param refreshToken the refresh token
  * @param expirationToken the expiration date for the access token
  */
case class EmailIntakeGWOAuth2(
    configId: String,
    authorizationCode: String,
    token: Option[String] = None,
    refreshToken: Option[String] = None,
    expirationToken: Option[Date] = None
)

object EmailIntakeGWOAuth2 {
  /**
   * Every record is kept together as one JSON array string in a single graph variable.
   */
  val emailIntakeGW0Auth2Key                               = s"${EmailIntakeConfig.domain}.gw.oauth2"
  implicit val format: OFormat[EmailIntakeGWOAuth2]        = Json.format
  /**
   * JSON that is not an array of records yields an empty list, but text that is not valid JSON
   * still makes Json.parse throw.
   */
  private def parse(value: String): Seq[EmailIntakeGWOAuth2] = Json.parse(value).asOpt[Seq[EmailIntakeGWOAuth2]].getOrElse(Nil)
  def get(implicit graph: Graph): Seq[EmailIntakeGWOAuth2]   = graph.variables.get[String](emailIntakeGW0Auth2Key).toScala.map(parse).getOrElse(Seq.empty)

  def update(value: EmailIntakeGWOAuth2)(implicit graph: Graph): Unit =
    // Drops any record with the same configId and appends the new one, so each config keeps at
    // most one entry.
    graph.variables.set(emailIntakeGW0Auth2Key, (get.filterNot(_.configId == value.configId) :+ value).asJson)

  def remove(configId: String)(implicit graph: Graph): Unit =
    // Removing an unknown configId writes the list back unchanged.
    graph.variables.set(emailIntakeGW0Auth2Key, get.filterNot(_.configId == configId).asJson)

  implicit class EmailIntakeGWOAuth2ConfigOps(values: Seq[EmailIntakeGWOAuth2]) {
    def asJson: String = Json.toJson(values).toString
  }
}
