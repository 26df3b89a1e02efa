// Stand-in for the host (Python plug-in): called members only.
package com.jetbrains.python.psi

/** A Python language version. */
enum class LanguageLevel(val major: Int, val minor: Int) {
  PYTHON27(2, 7), PYTHON36(3, 6), PYTHON37(3, 7), PYTHON38(3, 8), PYTHON39(3, 9), PYTHON310(3, 10), PYTHON311(3, 11),
  PYTHON312(3, 12), PYTHON313(3, 13);

  fun isAtLeast(other: LanguageLevel): Boolean = compareTo(other) >= 0
  fun toPythonVersion(): String = "$major.$minor"

  companion object {
    /** The level of a "3.11"-like version; an unknown one is the newest. */
    @JvmStatic
    fun fromPythonVersion(version: String): LanguageLevel =
      entries.firstOrNull { it.toPythonVersion() == version } ?: entries.last()
  }
}
