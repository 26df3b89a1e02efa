/*
 * Checks the empty state of the completion-options rule table. It shows a message and an "Add
 * rule" link whose action adds one rule, and the empty text is no longer shown once the table is
 * disabled.
 */
package com.intellij.sql.completion.options

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class RuleTableTest {
  @Test
  fun `empty rule table offers a link that adds a rule, while enabled`() {
    val panel = SqlCodeCompletionOptionPanel()
    val empty = panel.table.getEmptyText()
    assertEquals("No column reference rules", empty.getText())
    assertTrue(empty.isShowing)
    val (link, action) = empty.secondaryFragments.single()
    assertEquals("Add rule", link)
    // The link's action is called with a null event and still adds the rule.
    action!!.actionPerformed(null)
    assertEquals(1, panel.ruleCount)

    panel.table.isEnabled = false
    assertFalse(panel.table.getEmptyText().isShowing)
  }
}
