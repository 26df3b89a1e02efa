/*
 * Builds a rule table whose empty-state text is created on first request and reused; it reports
 * that there are no column reference rules and offers a link that asks the owning panel to add
 * one.
 */
package com.intellij.sql.completion.options;

import com.intellij.sql.SqlBundle;
import com.intellij.ui.SimpleTextAttributes;
import com.intellij.ui.table.JBTable;
import com.intellij.util.ui.StatusText;

import org.jetbrains.annotations.NotNull;

class RuleTable extends JBTable {
  final SqlCodeCompletionOptionPanel panel;
  private StatusText emptyText;

  RuleTable(SqlCodeCompletionOptionPanel panel) {
    this.panel = panel;
  }

  @Override
  public @NotNull StatusText getEmptyText() {
    // Cached so the text and link are set up only once.
    if (emptyText != null) {
      return emptyText;
    }
    emptyText = new StatusText(this) {
      @Override
      protected boolean isStatusVisible() {
        // Hides the placeholder while the table is disabled.
        return RuleTable.this.isEnabled();
      }
    };
    emptyText.setText(SqlBundle.message("settings.no.column.reference.rules"));
    emptyText.appendSecondaryText(SqlBundle.message("settings.add.rule"),
                                  SimpleTextAttributes.LINK_ATTRIBUTES,
                                  ev -> panel.addRule());
    return emptyText;
  }
}
