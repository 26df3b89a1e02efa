// Stand-in for the host's annotations (org.intellij.lang.annotations): marks only, read by no code.
package org.intellij.lang.annotations

import kotlin.annotation.AnnotationTarget.*

@Target(FUNCTION, VALUE_PARAMETER, FIELD, PROPERTY, LOCAL_VARIABLE, TYPE, ANNOTATION_CLASS)
annotation class Language(val value: String)

@Target(FUNCTION, VALUE_PARAMETER, FIELD, PROPERTY, LOCAL_VARIABLE, TYPE, ANNOTATION_CLASS)
annotation class RegExp
