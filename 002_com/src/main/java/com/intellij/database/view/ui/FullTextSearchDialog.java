/*
 * Shows the full-text search form in a dialog and turns its choices into a search. The constructor
 * builds the form and hooks listeners on the search text and hit-count fields, so each edit
 * re-evaluates whether OK is enabled. It then loads the given options into the form. Confirming
 * stores the form's options and starts the search for the project. Cancelling stores them too, so
 * edits made in the dialog persist either way.
 */
package com.intellij.database.view.ui;

import com.intellij.database.actions.FullTextSearchAction;
import com.intellij.database.fulltextsearch.FullTextSearchOptions;
import com.intellij.database.fulltextsearch.FullTextSearchOptionsStorage;
import com.intellij.openapi.editor.event.DocumentEvent;
import com.intellij.openapi.editor.event.DocumentListener;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class FullTextSearchDialog extends DialogWrapper {
  private static final String HELP_ID = "Full_text_search_for_databases";

  private final Project myProject;
  private final FullTextSearchForm myForm;

  public FullTextSearchDialog(@NotNull Project project, @NotNull FullTextSearchOptions options) {
    super(project);
    myProject = project;
    myForm = new FullTextSearchForm(project);
    // The listeners are attached before apply loads the options, so the text that apply sets also
    // passes through updateOk.
    initListeners();
    myForm.apply(options);
    setTitle("Full-text Search");
    init();
  }

  private void initListeners() {
    myForm.getSearchText().getDocument().addDocumentListener(new DocumentListener() {
      @Override
      public void documentChanged(@NotNull DocumentEvent event) {
        updateOk();
      }
    });
    // The hit-count field is a plain Swing text component, so its listener needs all three
    // document callbacks to catch every edit.
    myForm.getMaximumHitsCount().getDocument().addDocumentListener(new javax.swing.event.DocumentListener() {
      @Override
      public void insertUpdate(javax.swing.event.DocumentEvent e) {
        updateOk();
      }

      @Override
      public void removeUpdate(javax.swing.event.DocumentEvent e) {
        updateOk();
      }

      @Override
      public void changedUpdate(javax.swing.event.DocumentEvent e) {
        updateOk();
      }
    });
  }

  private void updateOk() {
    getOKAction().setEnabled(isOKActionEnabled());
  }

  @Override
  public boolean isOKActionEnabled() {
    // OK requires non-empty search text and a hit count that passes the field's range check (1 to
    // 1000, set in the form's layout code).
    return !myForm.getText().isEmpty() && myForm.isValid();
  }

  @Override
  protected @NotNull String getHelpId() {
    return HELP_ID;
  }

  @Override
  protected @Nullable JComponent createCenterPanel() {
    return myForm.myPanel;
  }

  @Override
  protected void doOKAction() {
    // The enabled state is checked again here, so a search never starts with empty text or an
    // invalid hit count.
    if (!isOKActionEnabled()) return;
    FullTextSearchOptionsStorage.store(myForm.getOptions());
    // A second options object is built from the same form state here, so the stored options and
    // the searched options hold equal values.
    FullTextSearchAction.Companion.search(myProject, myForm.getOptions(), null);
    super.doOKAction();
  }

  @Override
  public void doCancelAction() {
    FullTextSearchOptionsStorage.store(myForm.getOptions());
    super.doCancelAction();
  }

  @Override
  public @Nullable JComponent getPreferredFocusedComponent() {
    return myForm.getSearchText();
  }
}
