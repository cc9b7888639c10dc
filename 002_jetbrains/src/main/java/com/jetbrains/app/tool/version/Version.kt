/*
 * Models a major.minor[.patch][-suffix] version that can be parsed from text, printed and ordered.
 * Parsing uppercases the suffix, so "snapshot" becomes "SNAPSHOT" and is then ranked above every
 * non-snapshot version before any numbers are compared.
 */
package com.jetbrains.app.tool.version

data class Version(val major: Int, val minor: Int, val patch: Int = 0, val suffix: String? = null) : Comparable<Version> {
  fun isSnapshot(): Boolean = suffix == "SNAPSHOT"

  override fun toString(): String = asString(true)
  fun presentableString(): String = asString(false)

  /**
   * For 1.2.0, passing true gives "1.2.0" and passing false gives "1.2"; for 1.2.3, both give
   * "1.2.3".
   */
  private fun asString(showPatchIfZero: Boolean): String = buildString {
    append(major)
    append(".")
    append(minor)
    if (showPatchIfZero || patch != 0) {
      append(".")
      append(patch)
    }
    if (suffix != null) {
      append("-")
      append(suffix)
    }
  }

  /**
   * Suffixes other than SNAPSHOT are never compared with each other, so 1.0-rc1 and 1.0-rc2
   * compare as 0 even though they are not equal.
   */
  override fun compareTo(other: Version): Int {
    return when {
      isSnapshot() && !other.isSnapshot() -> 1 /* snapshot is always greater */
      !isSnapshot() && other.isSnapshot() -> -1 /* snapshot is always greater */
      major != other.major -> major.compareTo(other.major)
      minor != other.minor -> minor.compareTo(other.minor)
      patch != other.patch -> patch.compareTo(other.patch)

      // 1.0.0 > 1.0.0-rc
      suffix == null && other.suffix != null -> 1
      suffix != null && other.suffix == null -> -1

      else -> 0
    }
  }

  companion object {
    fun parseOrNull(version: String): Version? {
      // The text splits once, at its first whitespace or hyphen: " 1.2-rc " yields ("1.2", "RC"),
      // while "1.2-" returns null because its suffix is empty.
      val (mainVersion, suffix) = version.trim().split("""[\s-]""".toRegex(), limit = 2).let {
        it[0] to it.getOrNull(1)?.let { s -> s.ifEmpty { return null }.uppercase() }
      }

      val (major, minor, patch) = mainVersion.split(".").let {
        if (it.size !in 2..3) return null

        Triple(
          it[0].toIntOrNull() ?: return null,
          it[1].toIntOrNull() ?: return null,
          if (it.size == 3) it[2].toIntOrNull() ?: return null else 0
        )
      }

      return Version(major, minor, patch, suffix)
    }
  }
}
