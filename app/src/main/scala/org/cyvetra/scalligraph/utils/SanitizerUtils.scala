package org.cyvetra.scalligraph.utils

import java.text.Normalizer

object SanitizerUtils {

  /**
   * Text from outside (mail subjects and bodies) made safe to show in markdown: control and
   * invisible formatting characters (bidirectional overrides, zero-width) are removed, and code
   * fences are broken so that the text cannot close the block it is shown in.
   */
  def sanitize(s: String): String =
    s.filter(c => c == '\n' || c == '\t' || !(Character.isISOControl(c) || Character.getType(c) == Character.FORMAT))
      .replace("```", "'''")

  /** Lower case ASCII letters and digits, other characters turned to single dashes: "Été 2024!" gives "ete-2024" */
  def slugify(s: String): String =
    Normalizer
      .normalize(s, Normalizer.Form.NFD)
      .replaceAll("\\p{M}", "")
      .toLowerCase
      .replaceAll("[^a-z0-9]+", "-")
      .stripPrefix("-")
      .stripSuffix("-")
}
