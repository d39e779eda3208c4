package org.cyvetra.thehive.enterprise.services

import javax.naming.directory.SearchResult

/**
  * Exception raised when LDAP entry doesn't contain a required field or has an invalid value for it
  */
case class LdapFieldError(result: SearchResult, fieldName: String, mappedTo: String, value: Option[Any] = None)
    extends Exception(
      value.fold(s"The LDAP entry ${result.getNameInNamespace} doesn't contain the required field $mappedTo ($fieldName)")(v =>
        s"The LDAP entry ${result.getNameInNamespace} has an invalid value ($v) for the field $mappedTo ($fieldName)"
      )
    )
