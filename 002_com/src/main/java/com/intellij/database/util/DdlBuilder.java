package com.intellij.database.util;

import com.intellij.database.dialects.DatabaseDialectEx;
import com.intellij.database.psi.DbElement;

/**
 * Writes generated SQL text. The callers write qualified and quoted names themselves, so the
 * dialect, qualification, quoting and casing they pass here change nothing.
 */
public class DdlBuilder implements Appendable {
  private final StringBuilder myText = new StringBuilder();

  public DdlBuilder withDialect(DatabaseDialectEx dialect) {
    return this;
  }

  public DdlBuilder qualifyReferences(boolean value) {
    return this;
  }

  public DdlBuilder quoteIdentifiers(boolean value) {
    return this;
  }

  public DdlBuilder withCasingFor(DbElement element) {
    return this;
  }

  @Override
  public DdlBuilder append(CharSequence text) {
    myText.append(text);
    return this;
  }

  @Override
  public DdlBuilder append(CharSequence text, int start, int end) {
    myText.append(text, start, end);
    return this;
  }

  @Override
  public DdlBuilder append(char c) {
    myText.append(c);
    return this;
  }

  public DdlBuilder newLine() {
    return append('\n');
  }

  /** Ends the current statement with a semicolon; the next text starts a new one. */
  public DdlBuilder newStatement() {
    return append(';');
  }

  /** The text written so far. */
  public String getStatement() {
    return myText.toString();
  }

  @Override
  public String toString() {
    return getStatement();
  }
}
