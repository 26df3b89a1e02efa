// Stand-in for the host (IDE platform): called members only. In Java, so that Kotlin callers may
// write both `presentation.isEnabled = x` and `presentation.setEnabled(x)`.
package com.intellij.openapi.actionSystem;

import com.intellij.openapi.util.Key;

import javax.swing.Icon;
import java.util.HashMap;
import java.util.Map;

/**
 * This stub keeps no property-change listeners, so no setter here notifies anyone, unlike the
 * platform's Presentation, which fires an event when a property changes.
 */
public final class Presentation {
  private String text;
  private String description;
  private Icon icon;
  private Icon disabledIcon;
  private boolean enabled = true;
  private boolean visible = true;
  private boolean popupGroup;
  private boolean disableGroupIfEmpty = true;
  private boolean hideGroupIfEmpty;
  private final Map<Key<?>, Object> clientProperties = new HashMap<>();

  public Presentation() {
  }

  public Presentation(String text) {
    this.text = text;
  }

  public String getText() { return text; }
  /**
   * The text is stored as given; the platform's Presentation can also take a mnemonic marked in
   * the text, and this stub reads none.
   */
  public void setText(String text) { this.text = text; }
  public String getDescription() { return description; }
  public void setDescription(String description) { this.description = description; }
  public Icon getIcon() { return icon; }
  public void setIcon(Icon icon) { this.icon = icon; }
  public Icon getDisabledIcon() { return disabledIcon; }
  public void setDisabledIcon(Icon icon) { disabledIcon = icon; }
  public boolean isEnabled() { return enabled; }
  public void setEnabled(boolean enabled) { this.enabled = enabled; }
  public boolean isVisible() { return visible; }
  public void setVisible(boolean visible) { this.visible = visible; }
  public boolean isEnabledAndVisible() { return enabled && visible; }
  public void setEnabledAndVisible(boolean value) { enabled = value; visible = value; }
  public boolean isPopupGroup() { return popupGroup; }
  public void setPopupGroup(boolean value) { popupGroup = value; }
  public boolean isDisableGroupIfEmpty() { return disableGroupIfEmpty; }
  public void setDisableGroupIfEmpty(boolean value) { disableGroupIfEmpty = value; }
  public boolean isHideGroupIfEmpty() { return hideGroupIfEmpty; }
  public void setHideGroupIfEmpty(boolean value) { hideGroupIfEmpty = value; }

  public <T> void putClientProperty(Key<T> key, T value) { clientProperties.put(key, value); }

  @SuppressWarnings("unchecked")
  public <T> T getClientProperty(Key<T> key) { return (T)clientProperties.get(key); }

  @Override
  public Presentation clone() {
    Presentation copy = new Presentation(text);
    copy.description = description;
    copy.icon = icon;
    copy.disabledIcon = disabledIcon;
    copy.enabled = enabled;
    copy.visible = visible;
    copy.popupGroup = popupGroup;
    copy.disableGroupIfEmpty = disableGroupIfEmpty;
    copy.hideGroupIfEmpty = hideGroupIfEmpty;
    copy.clientProperties.putAll(clientProperties);
    return copy;
  }
}
