package com.intellij.database.util;

import com.intellij.database.dialects.DatabaseDialectEx;
import com.intellij.database.model.CasingProvider;
import com.intellij.database.psi.DbElement;

/** Writes generated SQL text: how references are qualified, identifiers quoted and names cased. */
public class DdlBuilder implements Appendable {
  private final StringBuilder myText = new StringBuilder();
  private DatabaseDialectEx myDialect;
  private boolean myQualifyReferences;
  private boolean myQuoteIdentifiers;
  private CasingProvider myCasing;

  public DdlBuilder withDialect(DatabaseDialectEx dialect) {
    myDialect = dialect;
    return this;
  }

  public DdlBuilder qualifyReferences(boolean value) {
    myQualifyReferences = value;
    return this;
  }

  public DdlBuilder quoteIdentifiers(boolean value) {
    myQuoteIdentifiers = value;
    return this;
  }

  public DdlBuilder withCasingFor(DbElement element) {
    myCasing = DbImplUtilCore.getCasingProvider(element);
    return this;
  }

  public DatabaseDialectEx getDialect() {
    return myDialect;
  }

  public boolean isQualifyReferences() {
    return myQualifyReferences;
  }

  public boolean isQuoteIdentifiers() {
    return myQuoteIdentifiers;
  }

  public CasingProvider getCasing() {
    return myCasing;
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
