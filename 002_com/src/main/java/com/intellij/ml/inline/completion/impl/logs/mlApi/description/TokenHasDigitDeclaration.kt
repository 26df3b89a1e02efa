/*
 * Maps a name prefix to a boolean feature declaration ending in "_has_digit", e.g. "t" gives
 * "t_has_digit".
 */
package com.intellij.ml.inline.completion.impl.logs.mlApi.description

import com.intellij.platform.ml.feature.FeatureDeclaration

internal object TokenHasDigitDeclaration : Function1<String, FeatureDeclaration<Boolean>> {
	override fun invoke(prefix: String): FeatureDeclaration<Boolean> = FeatureDeclaration.boolean("${prefix}_has_digit")
}
