/*
 * Maps a name prefix to a double feature declaration ending in "_prefix_matched_ratio", so "t"
 * yields "t_prefix_matched_ratio".
 */
package com.intellij.ml.inline.completion.impl.logs.mlApi.description

import com.intellij.platform.ml.feature.FeatureDeclaration

internal object TokenPrefixMatchedRatioDeclaration : Function1<String, FeatureDeclaration<Double>> {
	override fun invoke(prefix: String): FeatureDeclaration<Double> = FeatureDeclaration.double("${prefix}_prefix_matched_ratio")
}
