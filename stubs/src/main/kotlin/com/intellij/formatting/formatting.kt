// Stand-in for the host (IDE platform, formatter): called members only.
package com.intellij.formatting

/** What the formatter is asked for. */
enum class FormattingMode { REFORMAT, ADJUST_INDENT, ADJUST_INDENT_ON_ENTER }
