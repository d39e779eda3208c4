/*
 * Holds the OAuth2 client settings used to authenticate an output: client id, token URL and
 * authentication method, plus optional grant type, scope and token parameters.
 */
package org.cyvetra.thehive.dto.v1

import org.cyvetra.thehive.dto.{String512NonBlank, StringUrl}

/**
 * The `type` field's singleton type admits only AuthType.oauth2, so this variant always carries
 * that tag and callers may omit it.
 */
case class OAuth2OutputAuth(
    clientId: String512NonBlank,
    grantType: Option[GrantType],
    tokenUrl: StringUrl,
    scope: Option[Seq[String]],
    clientAuthenticationMethod: ClientAuthenticationMethod,
    tokenParameters: Option[List[TokenParameter]],
    `type`: AuthType.oauth2.type = AuthType.oauth2
) extends OutputAuth
