// Stand-in for the host (database plug-in core, usages of database elements): called members only. In
// Java, so that Kotlin subclasses read myElement as a field.
package com.intellij.database.psi;

import com.intellij.usages.TextChunk;
import com.intellij.usages.Usage;

/** A usage that stands for a database element; navigating it is the subclass's part. */
public abstract class DbElementUsageBase<T extends DbElement> implements Usage {
  private final String myText;
  protected final T myElement;
  private final TextChunk[] myChunks;

  protected DbElementUsageBase(String text, T element, TextChunk[] chunks) {
    myText = text;
    myElement = element;
    myChunks = chunks;
  }

  public T getElement() { return myElement; }

  @Override public String getPlainText() { return myText; }

  @Override public TextChunk[] getText() { return myChunks; }

  @Override
  public void navigate(boolean requestFocus) {
    doNavigate(requestFocus);
  }

  protected abstract void doNavigate(boolean requestFocus);

  @Override
  public String toString() {
    return myText;
  }
}
