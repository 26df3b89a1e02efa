// Stand-in for the host's annotations (org.intellij.lang.annotations): marks only, read by no code.
package org.intellij.lang.annotations

import kotlin.annotation.AnnotationTarget.*

/** The text is in the named language. */
@Target(FUNCTION, VALUE_PARAMETER, FIELD, PROPERTY, LOCAL_VARIABLE, ANNOTATION_CLASS)
annotation class Language(val value: String, val prefix: String = "", val suffix: String = "")

/** The text is a regular expression. */
@Target(FUNCTION, VALUE_PARAMETER, FIELD, PROPERTY, LOCAL_VARIABLE, ANNOTATION_CLASS)
annotation class RegExp(val prefix: String = "", val suffix: String = "")
