/*
 * Holds OAuth2 client credentials and token endpoint settings as an UpdateAuth variant whose type
 * is always the oauth2 tag.
 */
package org.cyvetra.thehive.dto.v1

import org.cyvetra.thehive.dto._

/**
 * Only clientId, tokenUrl and clientAuthenticationMethod are required; clientSecret, grantType,
 * scope and tokenParameters may be absent.
 */
case class OAuth2UpdateAuth(
    clientId: String512NonBlank,
    clientSecret: Option[String512NonBlank],
    grantType: Option[GrantType],
    tokenUrl: StringUrl,
    scope: Option[Seq[String]],
    clientAuthenticationMethod: ClientAuthenticationMethod,
    tokenParameters: Option[List[TokenParameter]],
    `type`: AuthType.oauth2.type = AuthType.oauth2
) extends UpdateAuth
