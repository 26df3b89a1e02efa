// Stand-in for the host (ML API of the platform): called members only.
package com.intellij.platform.ml.feature

/** A named, typed feature that a model reads. */
class FeatureDeclaration<T>(val name: String, val type: Class<T>) {
  companion object {
    fun double(name: String): FeatureDeclaration<Double> = FeatureDeclaration(name, Double::class.javaObjectType)
    fun boolean(name: String): FeatureDeclaration<Boolean> = FeatureDeclaration(name, Boolean::class.javaObjectType)
    fun int(name: String): FeatureDeclaration<Int> = FeatureDeclaration(name, Int::class.javaObjectType)
  }
}
