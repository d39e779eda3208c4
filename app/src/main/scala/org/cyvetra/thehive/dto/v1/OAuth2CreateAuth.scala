/*
 * OAuth2 creation payload holding client credentials, the token URL and authentication method,
 * plus an optional grant type, scopes and token parameters, with the type tag fixed to oauth2.
 */
package org.cyvetra.thehive.dto.v1

import org.cyvetra.thehive.dto.{String512NonBlank, StringUrl}

case class OAuth2CreateAuth(
    clientId: String512NonBlank,
    clientSecret: String512NonBlank,
    grantType: Option[GrantType],
    tokenUrl: StringUrl,
    scope: Option[Seq[String]],
    clientAuthenticationMethod: ClientAuthenticationMethod,
    tokenParameters: Option[List[TokenParameter]],
    `type`: AuthType.`oauth2`.type = AuthType.oauth2
) extends CreateAuth
