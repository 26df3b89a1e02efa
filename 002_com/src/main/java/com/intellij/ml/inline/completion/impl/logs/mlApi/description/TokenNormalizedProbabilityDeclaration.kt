/*
 * Maps a name prefix to a double feature declaration ending in "_normalized_probability", so "t"
 * yields "t_normalized_probability".
 */
package com.intellij.ml.inline.completion.impl.logs.mlApi.description

import com.intellij.platform.ml.feature.FeatureDeclaration

internal object TokenNormalizedProbabilityDeclaration : Function1<String, FeatureDeclaration<Double>> {
	override fun invoke(prefix: String): FeatureDeclaration<Double> = FeatureDeclaration.double("${prefix}_normalized_probability")
}
