/*
 * Shows generated SQL in a read-only text area inside a collapsible section whose expansion calls
 * back to the owner; setQuery replaces the whole text.
 */
package com.intellij.database.view.ui;

import com.intellij.database.psi.DbDataSource;
import com.intellij.openapi.project.Project;
import com.intellij.ui.HideableDecorator;

import java.awt.BorderLayout;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** A collapsible, read-only view of generated SQL for one data source. */
public class SqlPreviewPanel extends JPanel {
  private final JTextArea myText = new JTextArea();
  private final HideableDecorator myDecorator;

  /**
   * @param title        the header of the collapsible section
   * @param expanded     whether the preview starts expanded
   */
  public SqlPreviewPanel(@NotNull Project project, @Nullable DbDataSource dataSource, @Nullable Object context, @NotNull String title,
                         @NotNull String id, boolean expanded, @NotNull Runnable onExpand) {
    super(new BorderLayout());
    myText.setEditable(false);
    JPanel content = new JPanel(new BorderLayout());
    content.add(new JScrollPane(myText), BorderLayout.CENTER);
    // An empty title falls back to "SQL Preview", and the decorator is attached to this panel.
    myDecorator = new HideableDecorator(this, title.isEmpty() ? "SQL Preview" : title, false) {
      @Override
      protected void on() {
        // The decorator's own expanding runs first, then onExpand, and this happens on each
        // expansion, not only the first.
        super.on();
        onExpand.run();
      }
    };
    myDecorator.setContentComponent(content);
    // Set last, once the content is attached, so the section starts open or closed with the text
    // area already in place.
    myDecorator.setOn(expanded);
  }

  public @NotNull HideableDecorator getHideableDecorator() {
    return myDecorator;
  }

  public void setQuery(@NotNull String query) {
    myText.setText(query);
  }
}
