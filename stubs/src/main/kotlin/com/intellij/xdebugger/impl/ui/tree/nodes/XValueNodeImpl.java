// Stand-in for the host (IDE platform, debugger): called members only. Java, as the host's is, so
// that Kotlin callers read its getters as properties or call them.
package com.intellij.xdebugger.impl.ui.tree.nodes;

import com.intellij.xdebugger.frame.XValue;

/** A node of the variables tree: its name, its value, whether the value is computed yet, and the value's text. */
public class XValueNodeImpl {
  private final String myName;
  private final XValue myValueContainer;
  private final boolean myComputed;
  private final String myRawValue;

  public XValueNodeImpl(String name, XValue valueContainer, boolean computed, String rawValue) {
    myName = name;
    myValueContainer = valueContainer;
    myComputed = computed;
    myRawValue = rawValue;
  }

  public XValueNodeImpl(String name, XValue valueContainer, boolean computed) {
    this(name, valueContainer, computed, null);
  }

  public String getName() { return myName; }
  public XValue getValueContainer() { return myValueContainer; }
  public boolean isComputed() { return myComputed; }
  public String getRawValue() { return myRawValue; }

  private javax.swing.Icon myIcon;
  /** The icon the value gave the node (an error mark for a failed value). */
  public javax.swing.Icon getIcon() { return myIcon; }
  public void setIcon(javax.swing.Icon icon) { myIcon = icon; }
}
