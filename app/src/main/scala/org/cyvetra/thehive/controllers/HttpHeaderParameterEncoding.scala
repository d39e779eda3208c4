package org.cyvetra.thehive.controllers

import java.nio.charset.StandardCharsets

/**
 * The parameters of the HTTP headers, such as the file name of Content-Disposition: a quoted value
 * of plain characters, and for any other value also its UTF-8 form (RFC 5987, `name*=utf-8''…`).
 */
object HttpHeaderParameterEncoding {
  private def isPlain(c: Char): Boolean = c >= 0x20 && c < 0x7f && c != '"' && c != '\\'
  private def isAttrChar(b: Byte): Boolean =
    (b >= 'a' && b <= 'z') || (b >= 'A' && b <= 'Z') || (b >= '0' && b <= '9') || "!#$&+-.^_`|~".contains(b.toChar)

  def encode(name: String, value: String): String =
    if (value.forall(isPlain)) s"""$name="$value""""
    else {
      val extended = value.getBytes(StandardCharsets.UTF_8).map(b => if (isAttrChar(b)) b.toChar.toString else f"%%${b & 0xff}%02X").mkString
      s"""$name="${value.map(c => if (isPlain(c)) c else '?')}"; $name*=utf-8''$extended"""
    }
}
