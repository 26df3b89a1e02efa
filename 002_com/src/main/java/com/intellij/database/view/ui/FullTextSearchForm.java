/*
 * Builds and drives the full-text search form: search text, match-case flag, location-in-string
 * and scope choices, a per-table hit limit, a filterable list of target elements and a live SQL
 * preview. The constructor lays out the components and installs renderers. apply then loads a
 * FullTextSearchOptions, fills the target list, attaches the preview listeners and selects the
 * first target. From then on every edit calls updateSqlPreview, which rebuilds or refreshes the
 * single preview panel for the selected target. getOptions reads the current state back into a new
 * options object for the dialog.
 */
package com.intellij.database.view.ui;

import com.intellij.database.fulltextsearch.FtsUtilKt;
import com.intellij.database.fulltextsearch.FullTextSearchOptions;
import com.intellij.database.fulltextsearch.FullTextSearchOptions.Location;
import com.intellij.database.fulltextsearch.FullTextSearchOptions.SearchScope;
import com.intellij.database.psi.DbElement;
import com.intellij.openapi.editor.event.DocumentEvent;
import com.intellij.openapi.editor.event.DocumentListener;
import com.intellij.openapi.options.ConfigurationException;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.ComboBox;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.ui.EditorTextField;
import com.intellij.ui.EnumComboBoxModel;
import com.intellij.ui.HideableDecorator;
import com.intellij.ui.ScrollPaneFactory;
import com.intellij.ui.SimpleListCellRenderer;
import com.intellij.ui.components.JBCheckBox;
import com.intellij.ui.components.JBLabel;
import com.intellij.ui.components.JBList;
import com.intellij.ui.components.fields.IntegerField;
import com.intellij.ui.speedSearch.FilteringListModel;
import com.intellij.ui.speedSearch.ListWithFilter;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.util.ObjectUtils;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Collection;

import javax.swing.DefaultListModel;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.jetbrains.annotations.NotNull;

public class FullTextSearchForm {
  private EditorTextField mySearchText;
  private IntegerField myMaximumHitsCount;
  /**
   * Public because the dialog returns this panel as its center component.
   */
  public JPanel myPanel;
  private JBCheckBox myMatchCaseCheckBox;
  private JPanel myTargetsPlaceholder;
  private JPanel myTargetsPanel;
  private JBList<DbElement> myTargetsList;
  private ComboBox<SearchScope> mySearchCombobox;
  private ComboBox<Location> myLocationInStringCombobox;
  /**
   * Holds at most one SqlPreviewPanel, placed at BorderLayout.CENTER; updateSqlPreview relies on
   * this to find the current preview.
   */
  private JPanel mySqlPreviewPanel;
  /**
   * Targets handed in by apply; getOptions passes this same collection into every options object
   * it builds.
   */
  private Collection<DbElement> myTargets;
  /**
   * Set when a panel rebuild was requested while the preview was collapsed, so the next update
   * after expanding rebuilds it instead of reusing the old one.
   */
  private boolean myPreviewPanelStale;
  private final Project myProject;

  public FullTextSearchForm(@NotNull Project project) {
    // Must run first: it creates every component that the rest of the constructor dereferences.
    $$$setupUI$$$();
    myTargets = new ArrayList<>();
    myProject = project;
    // Wraps the targets placeholder in a collapsible section titled Targets, starting expanded,
    // with the targets panel as its content.
    final HideableDecorator targetsDecorator = new HideableDecorator(myTargetsPlaceholder, "Targets", false);
    targetsDecorator.setOn(true);
    targetsDecorator.setContentComponent(myTargetsPanel);

    mySearchCombobox.setModel(new EnumComboBoxModel<>(SearchScope.class));
    mySearchCombobox.setRenderer(SimpleListCellRenderer.create("", SearchScope::getName));
    myLocationInStringCombobox.setModel(new EnumComboBoxModel<>(Location.class));
    myLocationInStringCombobox.setRenderer(SimpleListCellRenderer.create("", Location::getName));

    // Each target shows its data source's icon and its dotted full name, for example
    // db.public.users.
    SimpleListCellRenderer<DbElement> renderer = new SimpleListCellRenderer<DbElement>() {
      @Override
      public void customize(JList list, DbElement value, int index, boolean selected, boolean hasFocus) {
        setIcon(value.getDataSource().getIcon());
        setText(getFullName(value));
      }
    };
    myTargetsList.setCellRenderer(renderer);
    // A default list model is installed here; after the wrap below, apply reaches it through the
    // filtering model's original model.
    myTargetsList.setModel(JBList.createDefaultListModel());
    // the speed search filters targets by their rendered text
    JComponent component = ListWithFilter.wrap(myTargetsList, ScrollPaneFactory.createScrollPane(myTargetsList), o -> ((JBLabel)renderer
      .getListCellRendererComponent(myTargetsList, o, -1, false, false)).getText());
    myTargetsPanel.add(component, BorderLayout.CENTER);
  }

  /**
   * Registered from apply only after the form is filled, so loading the initial values does not
   * rebuild the preview once per field.
   */
  private void addUpdateSqlPreviewListeners() {
    myTargetsList.addListSelectionListener(new ListSelectionListener() {

      @Override
      public void valueChanged(ListSelectionEvent e) {
        // A selection change rebuilds the panel, because each panel is created for the selected
        // element's data source. The other listeners only replace the query.
        updateSqlPreview(true);
      }
    });


    mySearchText.getDocument().addDocumentListener(new DocumentListener() {
      @Override
      public void documentChanged(@NotNull DocumentEvent event) {
        updateSqlPreview();
      }
    });
    // The hit-count field is a Swing text component, so all three document callbacks are needed to
    // catch every edit.
    myMaximumHitsCount.getDocument().addDocumentListener(new javax.swing.event.DocumentListener() {
      @Override
      public void insertUpdate(@NotNull javax.swing.event.DocumentEvent e) {
        updateSqlPreview();
      }

      @Override
      public void removeUpdate(@NotNull javax.swing.event.DocumentEvent e) {
        updateSqlPreview();
      }

      @Override
      public void changedUpdate(javax.swing.event.DocumentEvent e) {
        updateSqlPreview();
      }
    });

    ItemListener itemListener = new ItemListener() {
      @Override
      public void itemStateChanged(ItemEvent e) {
        updateSqlPreview();
      }
    };

    myLocationInStringCombobox.addItemListener(itemListener);
    mySearchCombobox.addItemListener(itemListener);

    myMatchCaseCheckBox.addChangeListener(new ChangeListener() {
      @Override
      public void stateChanged(ChangeEvent e) {
        updateSqlPreview();
      }
    });
  }

  public void updateSqlPreview() {
    updateSqlPreview(false);
  }

  /**
   * Rebuilds the SQL preview for the selected target. The panel is replaced when recreatePanel is
   * true, when a replacement was deferred while collapsed, or when none exists yet. Otherwise only
   * its query changes.
   */
  public void updateSqlPreview(boolean recreatePanel) {
    // Only the selected target is previewed, even when several targets are listed.
    DbElement selectedElement = myTargetsList.getSelectedValue();
    // Nothing selected (e.g. the speed search hides every target): no preview to show.
    if (selectedElement == null) return;
    SqlPreviewPanel oldPanel = null;
    // Only a component that really is a SqlPreviewPanel counts as an existing preview; anything
    // else leaves oldPanel null and forces a rebuild below.
    if (mySqlPreviewPanel.getComponentCount() == 1) {
      oldPanel = ObjectUtils.tryCast(mySqlPreviewPanel.getComponent(0), SqlPreviewPanel.class);
      // nothing to update while the preview is collapsed; a requested panel rebuild is remembered
      if (oldPanel != null && !oldPanel.getHideableDecorator().isExpanded()) {
        // The flag is OR-ed so that a pending rebuild survives later non-rebuild updates. For
        // example, a selection change (true) followed by a text edit (false) still leaves the flag
        // true.
        myPreviewPanelStale |= recreatePanel;
        return;
      }
    }
    SqlPreviewPanel preview = oldPanel;

    if (recreatePanel || myPreviewPanelStale || preview == null) {
      // The flag is cleared here because this rebuild satisfies any deferred request.
      myPreviewPanelStale = false;
      mySqlPreviewPanel.removeAll();
      // The new panel is bound to the selected target's data source; the trailing lambda is an
      // empty callback.
      preview = new SqlPreviewPanel(myProject, selectedElement.getDataSource(), null, "", getClass().getName(), true, () -> {
      });
      mySqlPreviewPanel.add(preview, BorderLayout.CENTER);
    }

    // The preview query is built with N = 100 and the form's current options, including the hit
    // count the user typed.
    String query = FtsUtilKt.getQueryForFirstNElements(selectedElement, 100, getOptions());
    preview.setQuery(query);
  }


  /**
   * Only the hit-count field is checked. Its validateContent throws when the content fails the
   * field's integer and 1-to-1000 range check, and that case returns false.
   */
  public boolean isValid() {
    try {
      myMaximumHitsCount.validateContent();
    }
    catch (ConfigurationException ignored) {
      return false;
    }
    return true;
  }

  public EditorTextField getSearchText() {
    return mySearchText;
  }

  public IntegerField getMaximumHitsCount() {
    return myMaximumHitsCount;
  }

  public @NotNull Location getLocation() {
    // The selected item is read from the model and cast to Location. The combo's model is the
    // EnumComboBoxModel installed in the constructor.
    return (Location)myLocationInStringCombobox.getModel().getSelectedItem();
  }

  public void apply(@NotNull FullTextSearchOptions options) {
    int maxNumOfFetchedRows = options.getMaxNumOfFetchedRows();
    // An out-of-range stored value is ignored and the field keeps its current value. For example,
    // 5000 is skipped because the layout code caps the field at 1000, while 250 is set.
    if (maxNumOfFetchedRows >= myMaximumHitsCount.getMinValue() && maxNumOfFetchedRows <= myMaximumHitsCount.getMaxValue()) {
      myMaximumHitsCount.setValue(maxNumOfFetchedRows);
    }
    mySearchText.setText(options.getText());
    // Selecting the loaded text lets the user type straight over it.
    mySearchText.selectAll();
    ((EnumComboBoxModel<Location>)myLocationInStringCombobox.getModel()).setSelectedItem(options.getLocation());
    ((EnumComboBoxModel<SearchScope>)mySearchCombobox.getModel()).setSelectedItem(options.getSearchScope());
    myMatchCaseCheckBox.setSelected(options.isMatchCase());
    myTargets = options.getTargets();
    // After ListWithFilter wraps the list, its model is a FilteringListModel. Targets go into the
    // underlying default model so that the filter sees them. Each call appends to that model, and
    // the dialog calls apply once, from its constructor.
    final DefaultListModel model = (DefaultListModel)((FilteringListModel)myTargetsList.getModel()).getOriginalModel();
    for (DbElement target : myTargets) {
      model.addElement(target);
    }
    // Each call adds another set of listeners, so a second apply would trigger every preview
    // update twice.
    addUpdateSqlPreviewListeners();
    // Selecting index 0 fires the selection listener, which builds the first preview. With no
    // targets, JList ignores the index and no preview appears.
    myTargetsList.setSelectedIndex(0);
  }

  private static String getFullName(@NotNull DbElement target) {
    // Builds the name by prepending each ancestor's name and a dot, walking up until getParent
    // returns null. For example, users under public under db gives db.public.users.
    StringBuilder sb = new StringBuilder(target.getName());
    DbElement parent = target.getParent();
    while (parent != null) {
      sb.insert(0, ".").insert(0, parent.getName());
      parent = parent.getParent();
    }
    return sb.toString();
  }

  public @NotNull String getText() {
    return StringUtil.notNullize(mySearchText.getText());
  }

  public @NotNull FullTextSearchOptions getOptions() {
    // A missing scope or location selection falls back to the options' defaults. The max-hits
    // value is taken from the field as it stands.
    return new FullTextSearchOptions(myTargets, getText(), myMatchCaseCheckBox.isSelected(),
                                     ObjectUtils.notNull((SearchScope)mySearchCombobox.getSelectedItem(), FullTextSearchOptions.DEFAULT_SEARCH_SCOPE),
                                     ObjectUtils.notNull((Location)myLocationInStringCombobox.getSelectedItem(), FullTextSearchOptions.DEFAULT_LOCATION),
                                     myMaximumHitsCount.getValue());
  }

  /**
   * @noinspection ALL
   */
  private void $$$setupUI$$$() {
    myPanel = new JPanel();
    // Grid of 5 rows and 3 columns. Column 0 holds the targets section across all rows. Rows 0 to
    // 2 of columns 1 and 2 hold the search line, the scope choice and the hit limit. Row 4 holds
    // the SQL preview, and row 3 stays empty.
    myPanel.setLayout(new GridLayoutManager(5, 3, new Insets(0, 0, 0, 0), -1, -1, false, false));
    final JPanel panel1 = new JPanel();
    panel1.setLayout(new GridLayoutManager(1, 3, new Insets(0, 0, 0, 0), -1, -1, false, false));
    myPanel.add(panel1, new GridConstraints(0, 1, 1, 2, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH,
                                            GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK,
                                            GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null));
    mySearchText = new EditorTextField();
    panel1.add(mySearchText,
               new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL,
                                   GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK,
                                   GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(300, -1), null));
    myMatchCaseCheckBox = new JBCheckBox();
    myMatchCaseCheckBox.setText("Match case");
    panel1.add(myMatchCaseCheckBox,
               new GridConstraints(0, 2, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED,
                                   GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    // Location choice sits left of the search text in the same row, with match case to its right.
    myLocationInStringCombobox = new ComboBox();
    panel1.add(myLocationInStringCombobox,
               new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED,
                                   GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(20, -1), null));
    final JPanel panel2 = new JPanel();
    panel2.setLayout(new GridLayoutManager(1, 3, new Insets(0, 0, 0, 0), -1, -1, false, false));
    myPanel.add(panel2, new GridConstraints(2, 1, 1, 2, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_VERTICAL,
                                            GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK,
                                            GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null));
    final JLabel label1 = new JBLabel();
    label1.setHorizontalAlignment(2);
    label1.setHorizontalTextPosition(2);
    label1.setText("Show first");
    panel2.add(label1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED,
                                           GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    myMaximumHitsCount = new IntegerField();
    // Right-aligned (SwingConstants value 4), like the labels above use value 2 for left.
    myMaximumHitsCount.setHorizontalAlignment(4);
    // This 1-to-1000 range is what apply checks stored values against and what isValid enforces.
    myMaximumHitsCount.setMaxValue(1000);
    myMaximumHitsCount.setMinValue(1);
    panel2.add(myMaximumHitsCount, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE,
                                                       GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, new Dimension(50, -1),
                                                       new Dimension(50, 30), new Dimension(50, -1)));
    final JLabel label2 = new JBLabel();
    label2.setText("matches per table/view");
    panel2.add(label2, new GridConstraints(0, 2, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED,
                                           GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    final JLabel label3 = new JBLabel();
    label3.setText("Search in:");
    myPanel.add(label3, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE,
                                            GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    mySearchCombobox = new ComboBox();
    mySearchCombobox.setEditable(false);
    myPanel.add(mySearchCombobox, new GridConstraints(1, 2, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE,
                                                      GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    mySqlPreviewPanel = new JPanel();
    mySqlPreviewPanel.setLayout(new BorderLayout(0, 0));
    // The preview cell is the only one that wants to grow, so extra dialog space goes to the SQL
    // preview, with a preferred size of 400 by 200.
    myPanel.add(mySqlPreviewPanel, new GridConstraints(4, 1, 1, 2, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH,
                                                       GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK,
                                                       GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK |
                                                       GridConstraints.SIZEPOLICY_WANT_GROW,
                                                       null, new Dimension(400, 200), null));
    myTargetsPlaceholder = new JPanel();
    myTargetsPlaceholder.setLayout(new BorderLayout(0, 0));
    myPanel
      .add(myTargetsPlaceholder, new GridConstraints(0, 0, 5, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH,
                                                     GridConstraints.SIZEPOLICY_FIXED,
                                                     GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, null,
                                                     new Dimension(200, -1), null));
    myTargetsPanel = new JPanel();
    myTargetsPanel.setLayout(new BorderLayout(0, 0));
    myTargetsPlaceholder.add(myTargetsPanel, BorderLayout.CENTER);
    myTargetsList = new JBList();
    // The bare list is placed here first; the constructor later puts it in a scroll pane and adds
    // the filter-wrapped component to this panel's center.
    myTargetsPanel.add(myTargetsList, BorderLayout.CENTER);
  }

  /**
   * @noinspection ALL
   */
  public JComponent $$$getRootComponent$$$() {
    return myPanel;
  }
}
