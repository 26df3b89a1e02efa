// Stand-in for the host (IDE platform): called members only. Java, as the host's is, so that Kotlin
// callers may use its getters and setters as properties (component).
package com.intellij.ui.content;

import com.intellij.openapi.Disposable;
import kotlin.jvm.functions.Function0;

import javax.swing.JComponent;

/** One tab of a tool window: its component and title. */
public final class Content implements Disposable {
  private JComponent component;
  private String displayName;
  private boolean closeable = true;
  private boolean shouldDisposeContent;
  private Function0<JComponent> focusable;

  public Content(JComponent component, String displayName, boolean isLockable) {
    this.component = component;
    this.displayName = displayName;
  }

  public JComponent getComponent() { return component; }
  public void setComponent(JComponent component) { this.component = component; }
  public String getDisplayName() { return displayName; }
  public void setDisplayName(String displayName) { this.displayName = displayName; }
  public boolean isCloseable() { return closeable; }
  public void setCloseable(boolean closeable) { this.closeable = closeable; }
  /** Whether removing the tab disposes its component too. */
  public boolean getShouldDisposeContent() { return shouldDisposeContent; }
  public void setShouldDisposeContent(boolean value) { shouldDisposeContent = value; }
  public void setPreferredFocusedComponent(Function0<JComponent> computable) { focusable = computable; }
  public JComponent getPreferredFocusableComponent() { return focusable == null ? null : focusable.invoke(); }

  private final java.util.List<Function0<kotlin.Unit>> closeListeners = new java.util.concurrent.CopyOnWriteArrayList<>();

  /** [listener] runs when the tab is removed. */
  public void addCloseListener(Function0<kotlin.Unit> listener) { closeListeners.add(listener); }

  /** Tells the close listeners that the tab was removed. */
  public void closed() { for (Function0<kotlin.Unit> listener : closeListeners) listener.invoke(); }

  @Override
  public void dispose() {}
}
