// Stand-in for the host's annotations (org.jetbrains.annotations): marks only, read by no code.
package org.jetbrains.annotations

import kotlin.annotation.AnnotationTarget.*

@Target(CLASS, FUNCTION, VALUE_PARAMETER, FIELD, PROPERTY, LOCAL_VARIABLE, TYPE, CONSTRUCTOR, PROPERTY_GETTER, PROPERTY_SETTER)
@MustBeDocumented
annotation class NotNull

@Target(CLASS, FUNCTION, VALUE_PARAMETER, FIELD, PROPERTY, LOCAL_VARIABLE, TYPE, CONSTRUCTOR, PROPERTY_GETTER, PROPERTY_SETTER)
@MustBeDocumented
annotation class Nullable(val value: String = "")

@Target(CLASS, FUNCTION, VALUE_PARAMETER, FIELD, PROPERTY, LOCAL_VARIABLE, TYPE, CONSTRUCTOR, PROPERTY_GETTER, PROPERTY_SETTER)
annotation class Nls(val capitalization: Capitalization = Capitalization.NotSpecified) {
  enum class Capitalization { NotSpecified, Title, Sentence }
}

@Target(CLASS, FUNCTION, VALUE_PARAMETER, FIELD, PROPERTY, LOCAL_VARIABLE, TYPE, CONSTRUCTOR, PROPERTY_GETTER, PROPERTY_SETTER)
annotation class NonNls

@Target(VALUE_PARAMETER, FIELD, PROPERTY, LOCAL_VARIABLE, TYPE)
annotation class PropertyKey(val resourceBundle: String)

/**
 * This stub's Contract takes only value, while the library's Contract also has a pure flag, so
 * code that sets pure = true won't compile against it.
 */
@Target(FUNCTION, CONSTRUCTOR)
annotation class Contract(val value: String = "")

@Target(CLASS, FUNCTION, FIELD, PROPERTY, CONSTRUCTOR, PROPERTY_GETTER, PROPERTY_SETTER)
annotation class TestOnly

@Target(CLASS, FUNCTION, FIELD, PROPERTY, CONSTRUCTOR, PROPERTY_GETTER, PROPERTY_SETTER)
annotation class VisibleForTesting

class ApiStatus private constructor() {
  @Target(CLASS, FUNCTION, FIELD, PROPERTY, CONSTRUCTOR, PROPERTY_GETTER, PROPERTY_SETTER, TYPEALIAS)
  annotation class Internal
}
