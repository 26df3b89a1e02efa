/*
 * Checks that each token declaration, called with a prefix, names its feature as the prefix, an
 * underscore, then its own snake_case suffix. The two lists are compared by position, so a new
 * declaration needs its expected name at the same index.
 */
package com.intellij.ml.inline.completion.impl.logs.mlApi.description

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class TokenDeclarationsTest {
  @Test
  fun `each declaration names its feature after the prefix`() {
    val names = listOf(
      TokenEntropyDeclaration, TokenHasDigitDeclaration, TokenHasDotDeclaration, TokenHasLetterDeclaration,
      TokenHasSpaceDeclaration, TokenLengthDeclaration, TokenNormalizedProbabilityDeclaration,
      TokenNormalizedScoreDeclaration, TokenPrefixMatchedRatioDeclaration, TokenProbabilityDeclaration, TokenScoreDeclaration,
    ).map { it("tok").name }
    assertEquals(listOf("tok_entropy", "tok_has_digit", "tok_has_dot", "tok_has_letter", "tok_has_space", "tok_length",
                        "tok_normalized_probability", "tok_normalized_score", "tok_prefix_matched_ratio", "tok_probability",
                        "tok_score"), names)
  }
}
