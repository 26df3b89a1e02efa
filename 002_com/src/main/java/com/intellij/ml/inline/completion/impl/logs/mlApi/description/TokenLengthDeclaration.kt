/*
 * Maps a name prefix to an int feature declaration ending in "_length", e.g. "t" gives "t_length".
 */
package com.intellij.ml.inline.completion.impl.logs.mlApi.description

import com.intellij.platform.ml.feature.FeatureDeclaration

internal object TokenLengthDeclaration : Function1<String, FeatureDeclaration<Int>> {
	override fun invoke(prefix: String): FeatureDeclaration<Int> = FeatureDeclaration.int("${prefix}_length")
}
